/*
 * Adds a bottom navigation bar to the root view, styles it from the decoration provider and turns
 * tab selections into calls to the registered tab listener, passing the tab's position and control
 * id. Tabs are built from menu items, one per control, with the control's name, image and font and
 * its id as the tag. Menu items and back presses are left to other handlers. An empty message
 * shows as centred text filling the content view.
 */
package com.solrafen.snappii.ui.applayouts;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.applayouts.BottomNavigationBar.BottomNavigationBar;
import com.solrafen.snappii.ui.drawable.AsyncDrawable;
import com.solrafen.snappii.utils.StylingUtils;

import java.util.List;

/**
 * The app's tabs in a {@link BottomNavigationBar} below the content of the root layout.
 */
public class BottomNavigationLayout implements NavigationLayout, BottomNavigationBar.OnTabSelectedListener {

    /**
     * Holds the root view that gets the bar and the content view that gets the background and any
     * empty message.
     */
    private final RootViewHolder holder;
    private final DecorationLayoutProvider layoutProvider;
    private final BottomNavigationBar navigationBar;
    /**
     * Null until setTabListener is called; tab events before that are dropped.
     */
    private OnTabChangeListener listener;

    public BottomNavigationLayout(RootViewHolder holder, DecorationLayoutProvider layoutProvider) {
        this.holder = holder;
        this.layoutProvider = layoutProvider;
        navigationBar = new BottomNavigationBar(holder.getRootView().getContext());
        navigationBar.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());
        navigationBar.setTabTextColors(layoutProvider.getItemTextColor());
        navigationBar.setTabIconTintColors(layoutProvider.getItemIconTintList());
        navigationBar.setTabBackground(layoutProvider.getItemBackground());
        navigationBar.setOnTabSelectedListener(this);
        // The bar spans the full width and is as tall as it needs.
        holder.getRootView().addView(navigationBar,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.getContentView().setBackgroundColor(layoutProvider.getBackgroundColor());
    }

    @Override
    public View getView() {
        return holder.getRootView();
    }

    public BottomNavigationBar getNavigationBar() {
        return navigationBar;
    }

    // How many tabs of the bar's least width fit across the screen
    int getMaxTabCount() {
        Resources res = navigationBar.getResources();
        // Integer division rounds down: for example, a 1080-pixel-wide screen with a 168-pixel
        // least tab width fits 6 tabs (6.43 cut to 6).
        return res.getDisplayMetrics().widthPixels / res.getDimensionPixelSize(R.dimen.nav_bottom_fixed_min_width);
    }

    @Override
    public void clear() {
        // Removes the tabs only; the listener stays set.
        navigationBar.removeAllTabs();
    }

    @Override
    public void addTabs(List<NavigationPresenterImpl.SMenuItem> items) {
        for (NavigationPresenterImpl.SMenuItem item : items) {
            Control control = item.control;
            // The control id goes in as the tag so that notifyTabChanged can pass it to the
            // listener; the icon loads from the control's image address as it arrives.
            navigationBar.addTab(navigationBar.newTab()
                    .setTitle(control.getName())
                    .setIcon(new AsyncDrawable(control.getImageUrl()))
                    .setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()))
                    .setTag(control.getControlId()));
        }
    }

    @Override
    public void setCurrentTab(int position) {
        // The position has to name a tab that has already been added.
        navigationBar.getTabAt(position).select();
    }

    @Override
    public void setTabListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        // Returns false so that the menu item goes on to other handlers.
        return false;
    }

    @Override
    public boolean backButtonPressed() {
        // Returns false, leaving the back press to the caller.
        return false;
    }

    @Override
    public void showEmptyMessage(String emptyMessage, float messageTextSize) {
        Context context = holder.getContentView().getContext();
        TextView messageView = new TextView(context);
        // The size is applied in pixels, the unit the parameter carries.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
        messageView.setText(emptyMessage);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(layoutProvider.getTextColor());
        messageView.setTypeface(layoutProvider.getHeaderFont());
        // Added on top of whatever the content view holds, filling it so that the centre gravity
        // puts the text in the middle.
        holder.getContentView().addView(messageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onTabSelected(BottomNavigationBar.Tab tab) {
        notifyTabChanged(tab);
    }

    /**
     * Nothing to do here; only the newly selected tab is reported.
     */
    @Override
    public void onTabUnselected(BottomNavigationBar.Tab tab) {
    }

    @Override
    public void onTabReselected(BottomNavigationBar.Tab tab) {
        // Reselecting a tab notifies as well, so the listener runs again for the tab already
        // shown.
        notifyTabChanged(tab);
    }

    private void notifyTabChanged(BottomNavigationBar.Tab tab) {
        if (listener != null) {
            // The tag is the control id that addTabs set.
            listener.changeTab(tab.getPosition(), (String) tab.getTag());
        }
    }
}
