/*
 * Builds and shows the advanced search dialog for one control on each click, passing the control
 * id as the "guid" argument and handing over the refreshable that the dialog updates. The view's
 * context must be an Activity, because the dialog is shown through that activity's fragment
 * manager.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.fragments.AdvancedSearchFragment;

/**
 * Opens the advanced search dialog of an advanced control; the control's view is refreshed with the search.
 */
public class AdvancedSearchClickListener implements View.OnClickListener {
    private final AdvancedControl control;
    private final Refreshable refreshable;

    public AdvancedSearchClickListener(AdvancedControl control, Refreshable refreshable) {
        this.control = control;
        this.refreshable = refreshable;
    }

    @Override
    public void onClick(View v) {
        Bundle arguments = new Bundle();
        arguments.putString("guid", control.getControlId());
        AdvancedSearchFragment fragment = new AdvancedSearchFragment();
        fragment.setArguments(arguments);
        fragment.setRefreshable(refreshable);
        fragment.show(((Activity) v.getContext()).getFragmentManager(), "advanced_search");
    }
}
