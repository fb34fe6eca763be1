/*
 * Opens the chosen row as a separate form pushed over the list, instead of showing detail inside
 * it. Each opening first counts one more ad bound, but only when interstitial settings exist and
 * ask for ads on detail views. It then wraps the row in an SFormValue for the target control and
 * pushes it with this list's id in the bundle.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.values.SFormValue;

/**
 * Shows the row picked in its own detail form, opened over the list; the list itself holds no detail.
 */
public class FullscreenDetailView extends NoDetailView {

    /**
     * Its control id is the target whenever a row is shown through its parent item.
     */
    private final UniversalForm detailForm;
    private final String parentControlId;

    public FullscreenDetailView(UniversalForm detailForm, String parentControlId) {
        this.detailForm = detailForm;
        this.parentControlId = parentControlId;
    }

    @Override
    public void show(DatasourceItem item, DatasourceItem parentItem) {
        // The parent item is dropped here; only the row and the detail form's control id travel
        // on.
        show(item, detailForm.getControlId());
    }

    @Override
    public void show(DatasourceItem item, String controlId) {
        SnappiiApplication application = SnappiiApplication.getInstance();
        InterstitialAdSettings settings = SnappiiApplication.getConfig().getInterstitialAdSettings();
        // Settings may be missing from the config, so both the null check and the flag gate the
        // counter.
        if (settings != null && settings.isShowAdsOnDetailViews()) {
            application.setAdBoundsCount(application.getAdBoundsCount() + 1);
        }
        SFormValue formValue = new SFormValue(controlId);
        formValue.setDatasourceItem(item);
        Bundle data = new Bundle();
        // Under "parentControlId", the pushed form learns which list opened it.
        data.putString("parentControlId", parentControlId);
        // The detail form is entered with the advanced control's detail navigation action.
        SnappiiApplication.getFormManager().pushForm(formValue, NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, data);
    }
}
