/*
 * Stops location tracking for the button's datasource by sending a stop action to TrackingService,
 * then submits the enclosing form if the button asks for it and its parent is a FormView. The stop
 * request is always sent before any submit.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.service.geotracking.TrackingService;
import com.solrafen.snappii.ui.view.form.FormView;

public class StopTrackingButtonListener implements Executor {

    private StopTrackingButton button;
    private Context context;
    private View parentView;

    public StopTrackingButtonListener(StopTrackingButton button, Context context, View parentView) {
        this.button = button;
        this.context = context;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        stopTracking();
        doSubmit();
    }

    private void stopTracking() {

        // The numeric datasource id travels as a string; for example, 12 becomes "12".
        String dataSourceId = String.valueOf(getButton().getDatasourceId());

        final Intent intent = new Intent(context, TrackingService.class);
        intent.setAction("com.solrafen.snappii.ACTION.STOP");
        intent.putExtra("DATA_SOURCE_ID", dataSourceId);
        // The service receives the stop action and the datasource id through this intent.
        context.startService(intent);
    }

    /**
     * Does nothing when the button does not ask for a submit or when the parent is not a FormView.
     */
    protected void doSubmit(){
        if (getButton().isNeedSubmitForm() && parentView instanceof FormView){
            FormView formView = (FormView) parentView;
            formView.formSubmit();
        }
    }

    protected StopTrackingButton getButton() {
        return button;
    }
}
