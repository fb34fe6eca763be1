/*
 * Toggles a geotracking session from a tracking button. When the view reports it is not running,
 * it validates the enclosing form and checks location availability. It then saves a new session
 * row in the button's data source on a background thread, starts TrackingService with a START
 * action and optionally submits the form. When the view reports it is running, it sends a STOP
 * action with the data source id. The saved row and the TrackingSession given to the service share
 * one generated session id, one start time and the form values computed from the button's data
 * mappings.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.TrackingDataMapping;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceGeotrackingDynamoDbSettings;
import com.solrafen.snappii.database.DataSourceGeotrackingSettings;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.service.geotracking.TrackingService;
import com.solrafen.snappii.service.geotracking.TrackingSession;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.ui.view.STrackingButtonViewContract;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class TrackingButtonListener implements Executor {
    private Context context;
    private TrackingButton button;
    /**
     * This is the container of the button; validation, value mapping and form submission happen
     * only when it is a FormView.
     */
    private View parentView;
    /**
     * Reports whether tracking is running, and is disabled during a quiet start so it cannot be
     * tapped twice.
     */
    private STrackingButtonViewContract view;

    public TrackingButtonListener(Context context, View parentView, STrackingButtonViewContract view, TrackingButton button) {
        this.context = context;
        this.parentView = parentView;
        this.view = view;
        this.button = button;
    }

    @Override
    public void execute() {
        // The running state comes from the view, so the same tap either starts or stops tracking.
        if (!view.isRunning()) {
            ValidationResult vr = validateForm();
            // Status 0 means the form passed validation; any other status shows the result's
            // message instead of starting.
            if (vr.getStatus() == 0) {
                startServices(false);
            } else {
                showValidationError(vr);
            }
        } else {
            stopServices();
        }
    }

    private void showValidationError(ValidationResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The result message is a localization key, resolved here before display.
        builder.setMessage(Utils.getLocalString(result.getMessage()))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog v = builder.create();
        v.show();
    }

    private ValidationResult validateForm() {
        // Without a FormView there is nothing to validate, so the start proceeds as if validation
        // passed.
        if (parentView instanceof FormView) {
            FormView formView = (FormView) parentView;
            return formView.formValidate();
        }
        return ValidationResult.OK;
    }

    private void stopServices() {
        // The id is sent as a string, the same form that start passes into TrackingSession.
        String datasourceId = String.valueOf(button.getDatasourceId());

        Intent intent = new Intent(context, TrackingService.class);
        intent.setAction("com.solrafen.snappii.ACTION.STOP");
        intent.putExtra("DATA_SOURCE_ID", datasourceId);

        context.startService(intent);
    }

    /**
     * When quiet is true, the progress dialog is replaced by disabling the view; execute always
     * passes false.
     */
    private void startServices(final boolean quiet) {
        // checkLocation emits a Boolean. Only true continues to start, and errors are only logged,
        // so the user sees nothing on failure.
        LocationProvider.getStrategy().checkLocation((RxPermissionDispatcherActivity) context).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                // nothing to do
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "checkLocation: " + e.getMessage());
            }

            @Override
            public void onNext(Boolean started) {
                if (started) {
                    start(quiet);
                }
            }
        });
    }

    private void start(final boolean quiet) {
        final int datasourceId = button.getDatasourceId();
        final String datasourceIdStr = String.valueOf(datasourceId);
        // The table name is resolved on the UI thread before any background work; if any link in
        // the config chain is missing, the start stops with a toast.
        final String dynamoTableName = getDynamoDbTableName(datasourceId);
        if (dynamoTableName == null) {
            Toast.makeText(context, "The tracking has no datasource settings", Toast.LENGTH_SHORT).show();
            return;
        }
        // The start time is captured once, as the current time formatted as a UTC DATETIME string,
        // and reused for both the session row and the service session.
        final String startTime = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime());

        // The network write runs in doInBackground; the dialog, view state, toast and service
        // start run in onPreExecute and onPostExecute on the main thread.
        new AsyncTask<Void, Void, String>() {
            private CustomProgressDialog progressDialog;
            // Remembers the view's enabled state so a quiet start restores it instead of forcing
            // it on.
            private boolean oldViewEnabled = false;
            private HashMap<String, String> mappedValues;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (!quiet) {
                    progressDialog = CustomProgressDialog.show((Activity) context, Utils.getLocalString("waitPlease", "Wait please"), true);
                } else {
                    oldViewEnabled = view.isEnabled();
                    view.setEnabled(false);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String sessionId = null;
                // This shadows the outer datasourceId with the same value read from the button
                // again.
                int datasourceId = button.getDatasourceId();
                try {
                    mappedValues = getMappedValues();
                    sessionId = openNewSession(startTime, datasourceId, mappedValues);
                } catch (Exception ex) {
                    Timber.e(ex, "on Start geotracking");
                }
                return sessionId;
            }

            @Override
            protected void onPostExecute(String sessionId) {
                if (!quiet) {
                    progressDialog.dismiss();
                } else {
                    view.setEnabled(oldViewEnabled);
                }
                // Null means mapping or saving the session row failed, so neither the service nor
                // the form submission starts.
                if (sessionId == null) {
                    Toast.makeText(context, "Error while starting geotracking", Toast.LENGTH_SHORT).show();
                } else {
                    // The service is started only after the session row has been saved, and the
                    // form is submitted after that.
                    startTrackingServices(mappedValues, startTime, sessionId, datasourceIdStr, dynamoTableName);
                    submitForm();
                }
            }
        }.execute();
    }

    private String openNewSession(String startTime, int datasourceId, Map<String, String> mappedValues) throws Exception {
        // A fresh id is generated on every start, so each start creates a separate session row.
        String sessionId = Utils.guid();

        // Copying keeps sessionId and startTime out of the map later passed to the service. These
        // two keys overwrite any mapped field with the same name; for example, a mapping for field
        // "startTime" is replaced by the captured start time.
        Map<String, String> newValues = new HashMap<>(mappedValues);
        newValues.put("sessionId", sessionId);
        newValues.put("startTime", startTime);

        final AddDataQuery query = new AddDataQuery();
        query.setDataSourceId(datasourceId);
        query.setValues(newValues);

        // A non-success result becomes an IOException, which the background task catches and turns
        // into a null session id.
        if (!DataSourceManager.getInstance().add(query).isSuccess()) {
            throw new IOException("Cannot access remote server");
        }
        return sessionId;
    }

    /**
     * Builds one CalculatedField per data mapping. Its control id is the mapped data-source field
     * id, its type comes from that field's type, its name is a random guid and its formula is the
     * mapping's formula. This lets the formula manager compute mapping values together with the
     * form's controls.
     */
    private List<Control> getFakeCalculatedFieldsForMapping() {
        List<Control> result = new ArrayList<>();
        int dataSourceId = button.getDatasourceId();
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        for (TrackingDataMapping dataMapping : button.getDataMapping()) {
            String controlId = dataMapping.getFieldId();
            DataType dataType = DataType.resolveType(dataSource.getFieldById(controlId).getFieldType());
            CalculatedField calculatedField = new CalculatedField(controlId);
            calculatedField.setTypeCalculatedField(dataType);
            calculatedField.setName(Utils.guid());
            calculatedField.setFormula(dataMapping.getFormula());
            result.add(calculatedField);
        }
        return result;
    }

    /**
     * The returned map is empty when the button has no mappings, the parent is not a FormView, or
     * the form has no controls.
     */
    private HashMap<String, String> getMappedValues() {
        final HashMap<String, String> result = new HashMap<>();
        if (!button.getDataMapping().isEmpty() && parentView instanceof FormView) {
            FormView formView = (FormView) parentView;
            List<Control> controls = formView.getControl().getControls();
            if (controls != null && !controls.isEmpty()) {
                // Copying the list keeps the extra calculated fields out of the form's own control
                // list.
                List<Control> controlList = new ArrayList<>(controls);
                controlList.addAll(getFakeCalculatedFieldsForMapping());
                ControlValueFormulasManager manager = new ControlValueFormulasManager(controlList, formView.getValue());
                // The listener keeps only non-null values whose control id equals a mapped field
                // id and stores their text form. A form control whose id equals a mapped field id
                // would also match, and the later put wins.
                manager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
                    @Override
                    public void valueRecalculated(String controlId, SValue value) {
                        for (TrackingDataMapping dataMapping : button.getDataMapping()) {
                            if (dataMapping.getFieldId().equals(controlId) && value != null) {
                                result.put(controlId, value.getTextValue());
                            }
                        }
                    }
                });
                manager.recalculateAll();
            }
        }
        return result;
    }

    private void submitForm() {
        // The form is submitted only when the button's flag asks for it and the parent is a
        // FormView.
        if (button.isNeedSubmitForm() && parentView instanceof FormView) {
            ((FormView) parentView).formSubmit();
        }
    }

    /**
     * Follows the chain config, tracking data source, geotracking settings, linked DynamoDB data
     * source, DynamoDB settings, table name; a null at any link returns null.
     */
    private String getDynamoDbTableName(int datasourceId) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return null;
        }
        DataSource dataSource = config.getDataSourceById(datasourceId);
        if (dataSource == null) {
            return null;
        }
        DataSourceGeotrackingSettings geotrackingSettings = dataSource.getGeotrackingSettings();
        if (geotrackingSettings == null) {
            return null;
        }
        DataSource dynamoDataSource = config.getDataSourceById(geotrackingSettings.getDynamoDataSourceId());
        if (dynamoDataSource == null) {
            return null;
        }
        DataSourceGeotrackingDynamoDbSettings dynamoDbSettings = dynamoDataSource.getGeotrackingDynamoDbSettings();
        if (dynamoDbSettings == null) {
            return null;
        }
        return dynamoDbSettings.getTableName();
    }

    private void startTrackingServices(final HashMap<String, String> mappedValues, final String startTime, String sessionId, String datasourceId, String dynamoTableName) {
        String controlId = button.getControlId();
        // Button times are in seconds and are converted to milliseconds with a long multiply, so
        // 30 becomes 30000 without int overflow.
        long synchTimeMs = button.getSynchTime() * 1000L;
        long collectionTimeMs = button.getCollectionTime() * 1000L;
        boolean isShowNotification = button.isShowNotification();
        String userId = String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID());

        Intent intent = new Intent(context, TrackingService.class);
        intent.setAction("com.solrafen.snappii.ACTION.START");
        // The whole session, including the mapped values, is packed into the intent's extras for
        // the service.
        TrackingSession.putExtra(intent, new TrackingSession(sessionId, controlId, collectionTimeMs, synchTimeMs, dynamoTableName, datasourceId, userId, startTime, isShowNotification, mappedValues));

        context.startService(intent);
    }

}
