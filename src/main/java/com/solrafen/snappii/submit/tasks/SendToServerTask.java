/*
 * Sends a form's values to the external URL set on the form action and records the raw response.
 * The values are encoded one of two ways. In "JSON" format, every value's toJson goes into a
 * single JSON array in the "data" parameter. Otherwise, each value whose control is a FormInput
 * becomes a named parameter, and location and code inputs add extra parameters. A non-null
 * response means success, and the result carries that response with the action's response type.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

import timber.log.Timber;

class SendToServerTask extends FormSubmitTask {
    /**
     * Used only to look up the control for each value in the per-parameter format.
     */
    private UniversalForm formControl;

    public SendToServerTask(FormAction formAction, SFormValue formValue, UniversalForm formControl) {
        super(formAction, formValue);
        this.formControl = formControl;
    }

    @Override
    public void run() {
        ActionResult actionResult = null;
        FormAction formAction = getAction();
        // When offline, neither the success flag nor the action result is set.
        if (Utils.isConnected()) {
            actionResult = sendToServer(formAction, getFormValue());
            setSuccessfullyFinished(actionResult.isSuccess());
            setActionResult(actionResult);
        }
    }

    private ActionResult sendToServer(FormAction formAction, SFormValue formValue) {
        ActionResult actionResult = new ActionResult();
        actionResult.setActionType("serverRequest");
        String url = formAction.getUrl();
        String responseType = formAction.getResponseType();
        String parametersFormat = formAction.getParametersFormat();
        // A HashMap, so when two entries share a name the one put later replaces the earlier.
        Map<String, String> parameters = new HashMap<>();
        // Only the exact string "JSON" picks this branch. Any other format, null included, uses
        // the per-control parameters.
        if ("JSON".equals(parametersFormat)) {
            Collection<SValue> values = formValue.getValues();
            JSONArray jsonArray = new JSONArray();
            for (SValue value : values) {
                // A value whose toJson throws is logged and left out, and the rest are still sent.
                try {
                    jsonArray.put(value.toJson());
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            parameters.put("data", jsonArray.toString());
        } else {
            for (SValue value : formValue.getValues()) {
                try {
                    // Values whose control is not a FormInput add nothing. An exception on one
                    // value skips only that value.
                    Control control = formControl.getControlByControlId(value.getControlId());
                    if (control instanceof FormInput) {
                        if (control instanceof LocationInput) {
                            if (value instanceof SLocationValue) {
                                SLocationValue locationValue = (SLocationValue) value;
                                LocationInput locationInput = (LocationInput) control;
                                String addressParameterName = locationInput.getAddressParameterName();
                                if (StringUtils.isNotBlank(addressParameterName)) {
                                    // If turning the coordinates into an address fails, only the
                                    // address parameter is dropped, and latitude and longitude are
                                    // still added.
                                    try {
                                        String address = LocationUtils.addressToString(
                                                LocationUtils.getAddressByLocation(
                                                        locationValue.getLatitude(),
                                                        locationValue.getLongitude()));
                                        parameters.put(addressParameterName, address);
                                    } catch (Exception e) {
                                        Timber.e(e);
                                    }
                                }
                                String latitudeParameterName = locationInput.getLatitudeParameterName();
                                if (StringUtils.isNotBlank(latitudeParameterName)) {
                                    parameters.put(latitudeParameterName, String.valueOf(locationValue.getLatitude()));
                                }
                                String longitudeParameterName = locationInput.getLongitudeParameterName();
                                if (StringUtils.isNotBlank(longitudeParameterName)) {
                                    parameters.put(longitudeParameterName, String.valueOf(locationValue.getLongitude()));
                                }
                                // The map image path is sent only when the include flag is set and
                                // the parameter name is not blank.
                                if (locationInput.isIncludeMapImage()) {
                                    String mapImageParameterName = locationInput.getMapImageParameterName();
                                    if (StringUtils.isNotBlank(mapImageParameterName)) {
                                        parameters.put(mapImageParameterName, locationValue.getPath());
                                    }
                                }
                            }
                        } else if (control instanceof CodeInput && value instanceof SCodeValue) {
                            CodeInput codeInput = (CodeInput) control;
                            SCodeValue codeValue = (SCodeValue) value;
                            String parameterImageName = codeInput.getParameterImageName();
                            if (StringUtils.isNotBlank(parameterImageName)) {
                                parameters.put(parameterImageName, codeValue.getPath());
                            }
                        }
                        // Every FormInput also adds its own parameter with value.toString(), after
                        // any location or code parameters. If the names match, this one wins. For
                        // example, with both the parameter name and the latitude name set to
                        // "loc", "loc" ends up holding the toString text.
                        String responseParameterName = ((FormInput) control).getParameterName();
                        String paramValue = value.toString();
                        if (StringUtils.isNotBlank(responseParameterName) && paramValue != null) {
                            parameters.put(responseParameterName, paramValue);
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
        // If the request throws, response stays null, so the result is a failure with a null
        // result.
        String response = null;
        String methodType = formAction.getMethodType();
        try {
            response = getRequestor().executeExternalServerRequest(url, parameters, methodType, null);
        } catch (Exception e) {
            Timber.e(e, "on sendToServer");
        }
        actionResult.setResult(response);
        actionResult.setResponseType(responseType);
        actionResult.setSuccess(response != null);
        return actionResult;
    }
}
