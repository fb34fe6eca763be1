/*
 * Holds the settings for one form submission (action type, HTTP method, response type, URL,
 * parameter format, data source, command and related options) as a serializable bean. Callers fill
 * it through the setters. They then query it through three derived checks: command mode,
 * data-source action, and child data-source submission. `equals` and `hashCode` compare the same
 * set of fields, so instances can serve as map keys or set members as long as those fields are not
 * changed while stored.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums.FillFormFrom;
import com.solrafen.snappii.utils.DataSourceEnums.SubmissionType;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class FormAction implements Serializable {
    public static final String METHOD_TYPE_GET = "GET";
    public static final String METHOD_TYPE_POST = "POST";

    public static final String ACTION_TYPE_SERVER = "serverRequest";
    public static final String ACTION_TYPE_EMAIL = "email";
    public static final String ACTION_TYPE_SECOND_DATA_SOURCE = "submitToSecondaryDatasource";
    public static final String ACTION_TYPE_LOGIN = "submitLogin";
    public static final String ACTION_TYPE_SIGN_UP = "submitSignUp";
    public static final String ACTION_TYPE_PAYMENT = "submitPayment";
    public static final String ACTION_TYPE_NETWORK_DRIVERS = "networkDrivers";
    public static final String ACTION_TYPE_ADD_CARD = "submitAddCard";
    public static final String ACTION_TYPE_EDIT_CARD = "submitEditCard";
    public static final String ACTION_TYPE_DATA_SOURCE = "submitByDatasource";

    public static final String RESPONSE_TYPE_HTML = "html";
    public static final String RESPONSE_TYPE_MESSAGE = "message";
    public static final String RESPONSE_TYPE_STATUS = "status";
    public static final String RESPONSE_TYPE_URL = "url";

    /**
     * Values for `parametersFormat`: either name/value pairs or a JSON body; new instances start
     * with name/value pairs.
     */
    public static final String REQUEST_PARAMETER_TYPE_DICTIONARY = "Name/value pairs";
    public static final String REQUEST_PARAMETER_TYPE_JSON = "JSON";    

    private static final long serialVersionUID = 8797516982990765303L;
    private String actionType;
    private String methodType;
    private String responseType;
    private String url;
    private String parametersFormat;
    /**
     * Defaults to 0 until set, since no constructor assigns it.
     */
    private int dataSourceId;
    private boolean multipleAdding;
    private String command;
    private String guid;
    private SubmissionType submissionType;
    private FillFormFrom fillFormFrom;
    private AggregateFunction aggregateFunction;

    /**
     * String fields start as empty strings rather than null, so getters return "" until set.
     * `command`, `guid` and the three enum-typed fields stay null, and `multipleAdding` stays
     * false.
     */
    public FormAction() {
        actionType = "";
        methodType = "";
        responseType = "";
        url = "";
        parametersFormat = REQUEST_PARAMETER_TYPE_DICTIONARY;
    }

    /**
     * `this()` runs first so every default above is applied before `actionType` is overwritten
     * with the given value.
     */
    public FormAction(String actionType) {
        this();
        this.actionType = actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public String getMethodType() {
        return methodType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isMultipleAdding() {
        return multipleAdding;
    }

    public void setMultipleAdding(boolean multipleAdding) {
        this.multipleAdding = multipleAdding;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getParametersFormat() {
        return parametersFormat;
    }

    public void setParametersFormat(String parametersFormat) {
        this.parametersFormat = parametersFormat;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public SubmissionType getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(SubmissionType submissionType) {
        this.submissionType = submissionType;
    }

    public FillFormFrom getFillFormFrom() {
        return fillFormFrom;
    }

    public void setFillFormFrom(FillFormFrom fillFormFrom) {
        this.fillFormFrom = fillFormFrom;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    /**
     * Command mode is on only when `command` is non-null and non-empty: null or "" gives false,
     * and " " gives true because whitespace is not trimmed.
     */
    public boolean isUseCommandMode() {
        return StringUtils.isNotEmpty(command);
    }

    /**
     * True for both data-source action types, "submitByDatasource" and
     * "submitToSecondaryDatasource". Any other action type, including the default "", gives false.
     */
    public boolean isDataSourceAction() {
        return ACTION_TYPE_DATA_SOURCE.equals(actionType) || ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
    }

    /**
     * Narrows `isDataSourceAction` to the primary data-source type. For example,
     * "submitByDatasource" gives true, "submitToSecondaryDatasource" passes the first check but
     * fails the second and gives false, and "email" gives false.
     */
    public boolean shouldSubmitToChildDataSources() {
        return isDataSourceAction() && !ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
    }

    /**
     * Two actions are equal when `dataSourceId`, `actionType`, `methodType`, `responseType`,
     * `url`, `parametersFormat`, `command`, `submissionType` and `aggregateFunction` match.
     * `guid`, `multipleAdding` and `fillFormFrom` are not compared, so actions differing only in
     * those count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final FormAction action = (FormAction) o;

        if (dataSourceId != action.dataSourceId) return false;
        if (!actionType.equals(action.actionType)) return false;
        if (methodType != null ? !methodType.equals(action.methodType) : action.methodType != null) return false;
        if (responseType != null ? !responseType.equals(action.responseType) : action.responseType != null)
            return false;
        if (url != null ? !url.equals(action.url) : action.url != null) return false;
        if (parametersFormat != null ? !parametersFormat.equals(action.parametersFormat) : action.parametersFormat != null)
            return false;
        if (command != null ? !command.equals(action.command) : action.command != null) return false;
        // Compared by reference rather than with `equals`.
        if (submissionType != action.submissionType) return false;
        // Null-safe check: equal when both are null, or when the non-null value `equals` the
        // other's.
        return !(
            aggregateFunction != null ? !aggregateFunction.equals(action.aggregateFunction) : action.aggregateFunction != null);

    }

    /**
     * Folds the same fields that `equals` compares into the result, multiplying by 31 at each
     * step, with null fields adding 0, so equal actions always hash alike. A field added to
     * `equals` must be added here too.
     */
    @Override
    public int hashCode() {
        int result = actionType.hashCode();
        result = 31 * result + (methodType != null ? methodType.hashCode() : 0);
        result = 31 * result + (responseType != null ? responseType.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (parametersFormat != null ? parametersFormat.hashCode() : 0);
        result = 31 * result + dataSourceId;
        result = 31 * result + (command != null ? command.hashCode() : 0);
        result = 31 * result + (submissionType != null ? submissionType.hashCode() : 0);
        result = 31 * result + (aggregateFunction != null ? aggregateFunction.hashCode() : 0);
        return result;
    }
}
