/*
 * Wraps an inflated root layout and looks up the app bar, toolbar, content container and loader
 * views once in the constructor, so callers reuse these references instead of searching the view
 * tree again. Any id missing from the layout leaves its field null, because findViewById returns
 * null and casting null succeeds.
 */
package com.solrafen.snappii.ui.applayouts;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;

public class RootViewHolderImpl implements RootViewHolder {

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private ViewGroup content;
    private ViewGroup rootView;
    private View progressLayout;
    private TextView progressLabel;
    private ProgressBar progressBar;

    /**
     * Expects a layout that contains the appbar, toolbar, app_content and loader ids; lookups
     * happen only here, so later changes to the hierarchy are not picked up.
     */
    public RootViewHolderImpl(ViewGroup rootView) {
        this.rootView = rootView;
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        content = (ViewGroup) rootView.findViewById(R.id.app_content);
        progressLayout = rootView.findViewById(R.id.loader);
        progressLabel = (TextView) rootView.findViewById(R.id.loader_label);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loader_progress_bar);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public ViewGroup getContentView() {
        return content;
    }

    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Returns the loader container; the label and bar below are looked up separately so callers
     * can change text or progress without searching inside it.
     */
    public View getProgressLayout() {
        return progressLayout;
    }

    public TextView getProgressLabel() {
        return progressLabel;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
