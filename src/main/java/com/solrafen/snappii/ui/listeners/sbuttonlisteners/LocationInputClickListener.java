/*
 * Opens location picking for a location input. After hiding the keyboard and running the provider
 * strategy's location check, an empty input goes straight to the map picker activity, while a
 * filled one first offers a choice between picking again and clearing. The picker is started for a
 * result with a request code from the ActivityResultBus, generated from a bundle that carries the
 * control id, so the result can be routed back. The context must be an Activity that is also an
 * RxPermissionDispatcherActivity.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SLocationInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SLocationValue;

import java.util.LinkedHashMap;

import rx.functions.Action0;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class LocationInputClickListener implements Executor {
    private final Context context;
    private final LocationInput locationInput;
    private final SLocationInputView inputView;

    public LocationInputClickListener(Context context, LocationInput locationInput, SLocationInputView inputView) {
        this.context = context;
        this.locationInput = locationInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        Utils.hideKeyboard(context, inputView);
        // The choice runs only when the location check completes.
        LocationProvider.getStrategy().checkLocation((RxPermissionDispatcherActivity) context)
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // Emptiness is read after the check, so the input's state at that moment
                        // decides the path.
                        if (inputView.isEmpty()) {
                            selectLocation();
                        } else {
                            editLocation();
                        }
                    }
                })
                .subscribe();
    }

    private void selectLocation() {
        SBundle bundle = new SBundle(locationInput.getControlId());
        sendIntent(getIntentChooseLocation(bundle), bundle);
    }

    private void editLocation() {
        // Insertion order keeps the labels aligned with the dialog's item indices, and each
        // localized label maps to a fixed action key.
        final LinkedHashMap<String, String> actionList = new LinkedHashMap<>();
        actionList.put(Utils.getLocalString("getLocation", "Choose location"), "chooseLocation");
        actionList.put(Utils.getLocalString("clearButton"), "clearButton");

        final String[] items = actionList.keySet().toArray(new String[actionList.size()]);

        try {
            DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped index is mapped back to its label, and the label to its action
                    // key.
                    String action = actionList.get(items[which]);
                    onActionClick(action);
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setItems(items, itemClickListener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.cancel();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            // Touching outside the dialog dismisses the menu with no action taken.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void onActionClick(String action) {
        // Unknown keys do nothing.
        switch (action) {
            case "chooseLocation":
                selectLocation();
                break;
            case "clearButton":
                clear();
                break;
        }
    }

    private Intent getIntentChooseLocation(SBundle bundle) {
        Intent intent = new Intent(context, LocationInActivity.class);
        // The current coordinates are sent only when a value exists.
        SLocationValue value = inputView.getValue();
        if (value != null) {
            intent.putExtra("longitude", value.getLongitude());
            intent.putExtra("latitude", value.getLatitude());
        }
        // A map type of -1 is not sent.
        if (inputView.getMapType() != -1) {
            intent.putExtra("mapType", inputView.getMapType());
        }
        // Tags the bundle with the result type "chooseLocation" before it is registered for a
        // request code.
        bundle.getBundle().putString("activityResultType", "chooseLocation");
        return intent;
    }

    private void clear() {
        inputView.onClearInput();
    }

    private void sendIntent(Intent intent, SBundle bundle) {
        // The request code is generated from the bundle, which ties the activity result to this
        // control's id.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
