/*
 * Turns one JSON description of a form action into a FormAction, reading a different set of keys
 * for each action type, and removes repeated actions from a list. Every action gets a fresh guid
 * before anything else is read. All JSON access goes through three private readers that return a
 * fallback ("" for text, false for flags, -1 for numbers) when a key is absent, so a sparse object
 * still parses. Flags count as set only when their integer value is exactly 1.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonObject;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FormActionParser {

    public static FormAction getFromJsonObject(JsonObject jsonObject){
        FormAction formAction = new FormAction();

        formAction.setGuid(Utils.guid());

        formAction.setActionType(getFieldOfJson(jsonObject, "actionType"));
        // Action types that match no case keep only their guid and type.
        switch (formAction.getActionType()) {
            case FormAction.ACTION_TYPE_SERVER:
                formAction.setMethodType(getFieldOfJson(jsonObject, "methodType"));
                formAction.setResponseType(getFieldOfJson(jsonObject, "responseType"));
                formAction.setUrl(getFieldOfJson(jsonObject, "url"));
                // Any value other than the JSON format becomes the dictionary format, so a missing
                // key ("") gives dictionary.
                formAction.setParametersFormat(parsePropertiesFormat(jsonObject));
                break;
            case FormAction.ACTION_TYPE_SECOND_DATA_SOURCE:
            case FormAction.ACTION_TYPE_DATA_SOURCE:
                // The data source id is read only when this flag is 1; otherwise it keeps whatever
                // FormAction holds by default.
                if (getBooleanFieldOfJson(jsonObject, "useDataSources"))
                    formAction.setDataSourceId(getIntegerFieldOfJson(jsonObject, "dataSourceId"));
                // The flag itself is not stored; it only decides whether multipleAdding is read,
                // so without it multipleAdding is never set here.
                if (getBooleanFieldOfJson(jsonObject, "addToDatasource")) {
                    formAction.setMultipleAdding(getBooleanFieldOfJson(jsonObject, "multipleAdding"));
                }
                if (getBooleanFieldOfJson(jsonObject, "useCommandMode")) {
                    String command = getFieldOfJson(jsonObject, "command");
                    formAction.setCommand(command);
                }
                // These three keys are always read, so a missing key passes "" to each fromValue
                // or fromString lookup.
                String submissionType = getFieldOfJson(jsonObject, "submissionType");
                String fillFormFrom = getFieldOfJson(jsonObject, "fillFormFrom");
                String aggregateFunction = getFieldOfJson(jsonObject, "aggregateFunction");
                formAction.setSubmissionType(DataSourceEnums.SubmissionType.fromValue(submissionType));
                formAction.setFillFormFrom(DataSourceEnums.FillFormFrom.fromValue(fillFormFrom));
                formAction.setAggregateFunction(AggregateFunction.fromString(aggregateFunction));
                break;
            case FormAction.ACTION_TYPE_NETWORK_DRIVERS:
                // The type is replaced with the email type, and no other keys are read for it.
                formAction.setActionType(FormAction.ACTION_TYPE_EMAIL);
                break;
        }
        return formAction;
    }

    private static String parsePropertiesFormat(JsonObject jsonObject) {
        String value = getFieldOfJson(jsonObject, "parametersFormat");
        if(FormAction.REQUEST_PARAMETER_TYPE_JSON.equals(value)) {
            return FormAction.REQUEST_PARAMETER_TYPE_JSON;
        } else if(FormAction.REQUEST_PARAMETER_TYPE_DICTIONARY.equals(value)) {
            return FormAction.REQUEST_PARAMETER_TYPE_DICTIONARY;
        } else {
            return FormAction.REQUEST_PARAMETER_TYPE_DICTIONARY;
        }
    }

    /**
     * Returns the element's string form, so a number such as 3 comes back as "3"; a JSON object or
     * array here makes getAsString throw.
     */
    private static String getFieldOfJson(JsonObject json, String fieldName) {
        if (json.get(fieldName) != null) {
            return json.get(fieldName).getAsString();
        } else {
            return "";
        }
    }

    /**
     * Reads the value as an int, so 1 gives true and 0, 2 or a missing key give false; a value
     * that cannot be read as an int makes getAsInt throw.
     */
    private static boolean getBooleanFieldOfJson(JsonObject json, String fieldName) {
        if (json.get(fieldName) != null)
            return json.get(fieldName).getAsInt() == 1;
        return false;
    }

    private static int getIntegerFieldOfJson(JsonObject json, String fieldName) {
        if (json.get(fieldName) != null)
            return json.get(fieldName).getAsInt();
        // -1 marks a missing key.
        return -1;
    }

    /**
     * Works in place through the iterator and keeps the first of each group of equal actions, in
     * list order; equality comes from FormAction's equals and hashCode, and the list must support
     * iterator removal.
     */
    public static void removeDoubleAction(List<FormAction> actions) {
        Set<FormAction> set = new HashSet<>();
        Iterator<FormAction> iterator = actions.iterator();
        while (iterator.hasNext()) {
            FormAction action = iterator.next();
            if (set.contains(action)) {
                iterator.remove();
            } else {
                set.add(action);
            }
        }
    }

}
