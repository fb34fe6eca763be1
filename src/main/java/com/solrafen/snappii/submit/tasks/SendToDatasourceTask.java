/*
 * Submits a form's collected values to configured data sources, either as a server-side custom
 * list command or as record adds and updates through DataSourceManager. run() picks the path from
 * the FormAction; relational paths find the relationship between the form's data source and its
 * parent item's data source and go through callSubmit, which fills the linking key (and for
 * many-to-many writes a junction row) before the core sendToDatasource writes the record. After a
 * successful write, rows of table-input and table-selection values are submitted to child data
 * sources, table-input children first having their existing rows removed. Key values not found in
 * controls, items or relation maps fall back to a generated GUID.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.CustomListOperationCommand;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This is the FormSubmitTask responsible for sending the form's data to a data source.
 */
class SendToDatasourceTask extends FormSubmitTask {
    /**
     * Source of every data source and control lookup by id; all submit paths resolve ids through
     * it.
     */
    private Config config;
    /**
     * Lets run() submit while Utils.isConnected() is false, leaving the queries to be handled as
     * pending.
     */
    private boolean pendingQueriesAllowed;
    /**
     * Taken from getRequestor() at construction; only the custom command path uses it.
     */
    private NewSnappiiRequestor requestor = getRequestor();
    /**
     * Read by run() only when there is no action; the public constructor always sets it to 0.
     */
    private int datasourceId;

    /**
     * Fixes datasourceId at 0, so an action-less task built here submits to whatever config
     * returns for id 0.
     */
    public SendToDatasourceTask(Config config, FormAction action, SFormValue formValue, boolean pendingQueriesAllowed) {
        this(config, formValue, action, 0, pendingQueriesAllowed);
    }


    private SendToDatasourceTask(Config config, SFormValue formValue, FormAction action, int datasourceId, boolean pendingQueriesAllowed) {
        super(action, formValue);
        this.config = config;
        this.pendingQueriesAllowed = pendingQueriesAllowed;
        this.datasourceId = datasourceId;
    }

    @Override
    public void run() {
        FormAction action = getAction();
        ActionResult result;

        // When offline and pending queries are not allowed, nothing is submitted and neither the
        // success flag nor the action result is set.
        if (Utils.isConnected() || pendingQueriesAllowed) {

            if (action != null) {
                // Command mode is checked first, so an action that also has multiple adding set
                // still goes out as a custom command.
                if (action.isUseCommandMode()) {
                    result = sendCustomCommand(action, getFormValue());
                } else if(action.isMultipleAdding()) {
                    result = sendMultipleToDatasource(action.getDataSourceId(), action);
                }
                else
                    result = sendToDatasource(action.getDataSourceId(), action);
            } else {
                // With no action there is no submission type filter, and child data sources are
                // always submitted after a successful write.
                result = sendToDatasource(datasourceId, null);
            }
            // A failed submission still finishes the task; the failure is carried in the result
            // rather than thrown.
            setSuccessfullyFinished(result.isSuccess());
            setActionResult(result);
        }
    }

    /**
     * Runs the action's command on the server rather than writing records locally; the form's
     * values become the input clause and the linked record's raw values become the set clause.
     */
    private ActionResult sendCustomCommand(FormAction action, SFormValue formValue) {
        ActionResult actionResult = new ActionResult();
        // Input values are derived from the control values with config's field bindings,
        // independent of the linked item.
        Map<String, String> inputValues = DataSourceUtils.getValuesForCustomCommand(config, formValue.getValues());
        HashMap<String,String> setValues = new HashMap<>();
        actionResult.setSuccess(true);

        // Set values come from the linked item, or from its parent when the item itself is empty;
        // if neither holds values the set clause is an empty JSON object.
        DatasourceItem item = formValue.getDatasourceItem();
        if (item!=null) {
            if (!item.isEmpty()) {
                setValues.putAll(item.getRawValues());
            } else if (item.getParentItem()!= null && !item.getParentItem().isEmpty()) {
                setValues.putAll(item.getParentItem().getRawValues());
            }
        }
        try {
            CustomListOperationCommand command = createCustomListOperationCommand(action.getCommand(), action.getDataSourceId(), setValues, inputValues);
            DataSourceCustomCommandResult operationResult = requestor.executeCustomListOperation(command);
            actionResult.setSuccess(operationResult.isSuccess());
            // Only the custom error code carries a message back to the caller; any other failure
            // returns success false with no result text.
            if (!actionResult.isSuccess()
                    && operationResult.getErrorCode() == DataSourceUtils.ERROR_CUSTOM) {
                actionResult.setResult(operationResult.getErrorMessage());
            }
        } catch (IOException e) {
            actionResult.setSuccess(false);
            Timber.e(e, "on sendCustomCommand");
        }
        return actionResult;
    }

    /**
     * Relational submit: finds the relationship between the target data source and the data source
     * of the form's parent item (or of the form's own item when it has no parent) and writes
     * through callSubmit.
     */
    private ActionResult sendToDatasource(int dataSourceId, FormAction action) {
        ActionResult result;
        SFormValue formValue = getFormValue();
        try {
            DataSource currentDataSource = config.getDataSourceById(dataSourceId);
            DataSource parentDataSource;

            // A missing form item, a missing relationship (callSubmit reads its type) or any
            // failure in callSubmit lands in the catch below.
            DatasourceItem parent = formValue.getDatasourceItem().getParentItem();
            Integer parentDataSourceId;
            if (parent != null)
                parentDataSourceId = parent.getDataSourceId();
            else
                parentDataSourceId = formValue.getDatasourceItem().getDataSourceId();

            parentDataSource = config.getDataSourceById(parentDataSourceId);
            Relationship relationship = RelationshipUtils.getCommonRelationship(currentDataSource, parentDataSource);
            result = callSubmit(relationship, currentDataSource, formValue, action);

        } catch (Exception e) {
            Timber.e("unable submit to child. Start submit without parent");
            // Fallback writes the record with no child key and no relation values, so it is not
            // linked to a parent record.
            result = sendToDatasource(dataSourceId, formValue, null,null, null, action);
        }
        return result;
    }

    /**
     * Turns every row of every table-input value in the form into its own record in the action's
     * data source, linking each row to the form's parent where a relationship exists.
     */
    private ActionResult sendMultipleToDatasource(int datasourceId, FormAction action
    ) {
        ActionResult result = new ActionResult();
        // Starts as a failure, so a form with no table-input rows returns an unsuccessful result.
        result.setSuccess(false);
        SFormValue formValue = getFormValue();
        try {
            // only the add mode (1) supports multiple adding
            if (formValue.getMode() != 1)
                throw new Exception();
            List<SFormValue> formsList = new ArrayList<>();
            DataSource currentDataSource = config.getDataSourceById(datasourceId);
            for(SValue value : formValue.getValues()){
                if (value instanceof STableInputValue)
                    formsList.addAll(((STableInputValue)value).getRows());
            }

            DatasourceItem parent = formValue.getDatasourceItem().getParentItem();
            Integer parentDataSourceId;
            if (parent != null)
                parentDataSourceId = parent.getDataSourceId();
            else
                parentDataSourceId = formValue.getDatasourceItem().getDataSourceId();


            Relationship relationship = null;
            // The parent id is an Integer; when it is null no relationship is looked up and rows
            // are written without linking.
            if (parentDataSourceId != null) {
                DataSource parentDataSource = config.getDataSourceById(parentDataSourceId);
                relationship = RelationshipUtils.getCommonRelationship(currentDataSource, parentDataSource);
            }

            ActionResult failedResult = null;
            for (SFormValue subValue : formsList){
                // Rows with no record of their own get an empty child item under the form's
                // parent, so the update branch in the core submit is skipped and a new record is
                // added.
                if (subValue.getDatasourceItem() == null)
                    subValue.setDatasourceItem(DatasourceItem.createEmptyChild(parent, datasourceId));

                if (relationship!=null){
                    // Rows that already had an item are re-parented here so that callSubmit's key
                    // lookups see the form's parent.
                    subValue.getDatasourceItem().setParentItem(parent);
                    result = callSubmit(relationship, currentDataSource, subValue, action);
                }
                else
                    result = sendToDatasource(datasourceId, subValue,null,null, null, action);
                // Writing continues after a failing row; the last failure replaces the result at
                // the end, so rows written before it stay in the data source while the whole call
                // reports failure.
                if (result == null || !result.isSuccess())
                    failedResult = result;
            }
            if (failedResult != null)
                result = failedResult;

        } catch (Exception e) {
            Timber.e(e);
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * creates or updates datasource record
     * @param action the form action, this data is submit with.
     * @return ActionResult object, containing the result of the datasource submitting.
     */
    private ActionResult sendToDatasource(int dataSourceId, SFormValue startFormValue, String childKeyFieldId, String childKeyValue, Map<String, String> relationValues, FormAction action) {
        // Core writer used by every non-command path; childKeyFieldId/childKeyValue and
        // relationValues carry the linking values chosen by callSubmit.
        Timber.d("Submit to datasource:" + startFormValue.toString());
        ActionResult result = new ActionResult();

        DataSource dataSource = config.getDataSourceById(dataSourceId);

        // Returns early with a message naming the id, before any values are read from the form.
        if (dataSource == null) {
            result.setSuccess(false);
            result.setResult("DataSource not found with id = " + dataSourceId);
            return result;
        }
        // A null submission type (no action) allows the update branch below.
        DataSourceEnums.SubmissionType submissionType = null;
        if (action!=null){
            submissionType = action.getSubmissionType();
        }

        DatasourceItem item = startFormValue.getDatasourceItem();
        DatasourceItem parent = item != null ? item.getParentItem() : null;

        Collection<SValue> values = new LinkedList<>();
        values.addAll(startFormValue.getValues());

        // The control owning the form decides how values are mapped to field ids: table selection,
        // PDF form, address list add/edit form (mapped with the user id), or the default
        // field-binding mapping.
        Control control = config.getControlById(startFormValue.getControlId());
        Map<String, String> datasourceValues;
        if (control instanceof TableSelectionControl) {
            datasourceValues = DataSourceUtils.getDatasourceValuesFromTableSelection((TableSelectionControl) control, values);
        } else if (PdfFormControl.isPdfFormControl(control)) {
            PdfFormControl pdfControl = PdfFormControl.getPdfControl(control);
            SPdfFormValue sPdfFormValue = (SPdfFormValue) startFormValue.getValueByControlId(pdfControl.getControlId(), true);
            datasourceValues = DataSourceUtils.getDatasourceValuesFromPdfForm(config, pdfControl, sPdfFormValue);
            // For a PDF form the record comes from the PDF value, so the update-or-add choice
            // below is made against the PDF's record instead of the form's own item.
            item = ((SPdfFormValue)startFormValue.getValueByControlId(pdfControl.getControlId())).getDataSourceItem();
        } else if (control instanceof ListInputAddEditForm && ((ListInputAddEditForm) control).getListInputControl() instanceof AddressInput) {
            datasourceValues = DataSourceUtils.getDatasourceValuesWithUserId(config,dataSourceId, values);
        } else {
            datasourceValues = DataSourceUtils.getDatasourceValues(config, dataSourceId, values);
        }

        // Relation values overwrite form-derived values of the same field, and the child key set
        // next overwrites both, so the linking key always wins.
        if (relationValues != null) {
            datasourceValues.putAll(relationValues);
        }

        if (dataSource != null && childKeyFieldId != null && childKeyValue != null) {
            datasourceValues.put(childKeyFieldId, childKeyValue);
        }


        // process relations
        List<Relationship> childRelations = RelationshipUtils.getChildRelationships(dataSource);

        // One GUID is shared across all child relations in this call, so two relations whose key
        // fields are both empty receive the same generated value.
        String uuid = Utils.guid();
        for (Relationship childRelation : childRelations) {

            String relatedPKField = childRelation.getParentIdField();
            int datasourceId2 = childRelation.getChildDataSourceId();

            if (config.getDataSourceById(datasourceId2) != null) {
                // A non-blank value already present is kept; only blank or absent parent keys are
                // filled.
                if (StringUtils.isBlank(datasourceValues.get(relatedPKField))) {
                    // Lookup order is form controls, then the form's item, then relation values,
                    // then the shared GUID.
                    String relatedPKValue = getFieldValueForChildDatasourceRelation(datasourceId2, relatedPKField, startFormValue, uuid, relationValues);
                    datasourceValues.put(relatedPKField, relatedPKValue);
                }
            } else {
                Timber.e("Related datasource isn't exists: DS=" + dataSourceId + " Related DS=" + datasourceId2);
            }
        }

        try {
            DataSourceAddResult addRowResults;
            // if control links to exist record and mod = edit
            if (item != null && !item.isEmpty() && item.getDataSourceId() == dataSourceId && !StringUtils.isBlank(item.getPrimaryKey()) && (submissionType == null || submissionType == DataSourceEnums.SubmissionType.UPDATE)) {  // update exist form

                // Updates only when the item is linked, non-empty, belongs to this data source,
                // has a non-blank primary key and the submission type is null or UPDATE; e.g. an
                // existing record with any other submission type is added as a new record instead.
                addRowResults = DataSourceManager.getInstance().update(item.getDataSourceId(), item.getPrimaryKey(), datasourceValues);
                if (addRowResults.isSuccess()) {
                    // On success the linked item is refreshed with every submitted value so later
                    // lookups read the new values.
                    for (Map.Entry<String, String> datasourceValue : datasourceValues.entrySet()) {
                        DataSourceUtils.fillDataSourceItem(dataSource, item, datasourceValue.getKey(), datasourceValue.getValue());
                    }
                }
            } else {  // add new record
                // The link is cleared before the add, so a failed add leaves the form value
                // without a record.
                startFormValue.setDatasourceItem(null);  // remove link on old record
                addRowResults = DataSourceManager.getInstance().add(dataSource.getId(), datasourceValues);
                if (addRowResults.isSuccess()) {
                    // A new item is built from the submitted values, tagged with this data source
                    // and the previous parent, and attached to the form value so key lookups by
                    // later steps find it.
                    item = new DatasourceItem();
                    for (Map.Entry<String, String> datasourceValue : datasourceValues.entrySet()) {
                        DataSourceUtils.fillDataSourceItem(dataSource, item, datasourceValue.getKey(), datasourceValue.getValue());
                    }
                    item.setDataSourceId(dataSource.getId());
                    item.setParentItem(parent);
                    startFormValue.setDatasourceItem(item);
                }
            }

            Timber.d(addRowResults.toString());
            // Child data sources are submitted only after the main write succeeded and when there
            // is no action or the action asks for it.
            if (addRowResults.isSuccess() && (action == null || action.shouldSubmitToChildDataSources())) {
                // Rows are grouped per target data source: table selections by the control's
                // submit data source id, table inputs by the control's own data source id.
                Map<Integer, List<SFormValue>> relatedTableSelectionValues = new HashMap<>();
                Map<Integer, List<SFormValue>> relatedTableInputValues = new HashMap<>();
                for (SValue value : values) {
                    if (value instanceof STableSelectionValue) {
                        TableSelectionControl tableSelectionControl = (TableSelectionControl) config.getControlById(value.getControlId());
                        int submitDatasourceId = tableSelectionControl.getSubmitDataSourceId();
                        STableSelectionValue selectionValue = (STableSelectionValue) value;

                        List<SFormValue> formValueList = relatedTableSelectionValues.get(submitDatasourceId);
                        if (formValueList == null) {
                            formValueList = new ArrayList<>();
                            relatedTableSelectionValues.put(submitDatasourceId, formValueList);
                        }
                        formValueList.addAll(selectionValue.getRows());
                    } else if (value instanceof STableInputValue) {
                        AbstractTableInput sourceTable = (AbstractTableInput) config.getControlById(value.getControlId());
                        STableInputValue tableValue = (STableInputValue) value;

                        int submitDatasourceId = sourceTable.getDataSourceId();
                        List<SFormValue> formValueList = relatedTableInputValues.get(submitDatasourceId);
                        if (formValueList == null) {
                            formValueList = new ArrayList<>();
                            relatedTableInputValues.put(submitDatasourceId, formValueList);
                        }
                        formValueList.addAll(tableValue.getRows());
                    }
                }

                for (Integer relatedDatasourceId : relatedTableInputValues.keySet()) {
                    List<SFormValue> relatedValues = relatedTableInputValues.get(relatedDatasourceId);

                    // The parent's written values are passed so the child can read the parent key;
                    // table-input children replace existing children (removeExisting true).
                    sendToChildDatasource(dataSource.getId(), datasourceValues, relatedDatasourceId, relatedValues, true, startFormValue.getMode());
                }

                for (Integer relatedDatasourceId : relatedTableSelectionValues.keySet()) {
                    List<SFormValue> relatedValues = relatedTableSelectionValues.get(relatedDatasourceId);

                    // Table-selection rows are added without removing existing children.
                    sendToChildDatasource(dataSource.getId(), datasourceValues,relatedDatasourceId, relatedValues, false, startFormValue.getMode());
                }
            } else {
                Timber.e("Can`t add record to datasource: " + dataSourceId + " " + datasourceValues.toString());
            }
            // A child failure throws from sendToChildDatasource into the catch below, so the
            // result is then a failure carrying the exception message even though the main record
            // was written.
            result.setSuccess(addRowResults.isSuccess());

        } catch (Exception e) {
            Timber.e(e);
            result.setSuccess(false);
            result.setResult(e.getMessage());

        }
        return result;
    }

    /**
     * Writes child rows linked to the parent record through their common relationship; when none
     * exists the rows are silently skipped.
     */
    private void sendToChildDatasource(int parentDataSourceId, Map<String, String> datasourceValues, int datasourceId, Collection<SFormValue> values, boolean removeExisting, int parentFormMode) throws Exception {
        DataSource childDatasource = config.getDataSourceById(datasourceId);
        DataSource parentDatasource = config.getDataSourceById(parentDataSourceId);
        Relationship relationship = RelationshipUtils.getCommonRelationship(childDatasource, parentDatasource);
        if (relationship != null) {
            String parentRelatedField = relationship.getParentIdField();
            // The parent key is read from the values just written to the parent, which the child
            // relation loop above made non-blank.
            String idValue = datasourceValues.get(parentRelatedField);

            // Removing existing children first makes an edit replace the full child set instead of
            // duplicating it.
            if (removeExisting)
                removeChildren(relationship, idValue, values);

            boolean childFailed = false;
            for (SFormValue value : values) {
                Map<String, String> oldValues = null;
                // the parent form is in edit mode (2)
                if (removeExisting && 2 == parentFormMode)
                    oldValues = getOldChildValues(value.getDatasourceItem(), value.getValues());

                // An empty item forces the core submit to add each row as a new record.
                value.setDatasourceItem(DatasourceItem.createEmpty());
                // The preserved old values go in as relation values, so fields that no control
                // fills survive the remove-and-re-add.
                ActionResult childResult = callSubmit(relationship, childDatasource, value, idValue, oldValues, null);
                // All rows are attempted even after a failure; a single exception is thrown at the
                // end.
                if (childResult == null || !childResult.isSuccess())
                    childFailed = true;
            }
            if (childFailed)
                throw new Exception("Can`t add record to child datasource: " + datasourceId);
        }
    }

    /**
     * Return a map with the old values of the child data source field that are not filled in by controls
     *
     * @param item          - already existing data source item
     * @param controlValues - actual controls values
     * @return map of old values. each map entry is [field id - old value]
     */
    private Map<String, String> getOldChildValues(DatasourceItem item, List<SValue> controlValues) {
        // Null (not an empty map) tells the caller there is nothing to preserve.
        if (item == null || item.isEmpty()) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        Map<String, String> actualControlValues = DataSourceUtils.getDatasourceValues(config, item.getDataSourceId(), controlValues);
        DataSource childDsWithData = config.getDataSourceById(item.getDataSourceId());
        for (Map.Entry<String, String> entry : item.getRawValues().entrySet()) {
            String fieldId = entry.getKey();
            DataField field = childDsWithData.getFieldById(fieldId);
            // Keeps only visible fields known to the data source that no control supplies; e.g.
            // raw values {a:1, b:2} with a control bound to a and b visible gives {b:2}.
            if (field != null && !field.isHidden() && !actualControlValues.containsKey(fieldId)) {
                result.put(fieldId, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Deletes the children of a parent record before new child rows are written.
     */
    private void removeChildren(Relationship relationship, String parentIdValue, Collection<SFormValue> values) {
        try {
            String datasourceChildKey = relationship.getChildIdField();
            int childDatasourceId = relationship.getChildDataSourceId();

            switch (relationship.getType()) {
                case ONE_TO_ONE:
                case ONE_TO_MANY:
                    // One-to-one and one-to-many children are found by their child id field equal
                    // to the parent key.
                    DataSourceManager.getInstance().removeAll(childDatasourceId, datasourceChildKey, parentIdValue);
                    break;
                case MANY_TO_MANY:
                    int junctionTableId = relationship.getJunctionTableId();
                    DataSourceManager manager = DataSourceManager.getInstance();
                    // Many-to-many: first removes junction rows pointing at the parent, then
                    // removes the child records whose keys match the submitted rows.
                    manager.removeAll(junctionTableId, "currentId", parentIdValue);
                    List<String> childIds = new ArrayList<>();
                    for (SFormValue value : values) {
                        // Reads the rows' current items, which are still the existing records
                        // because this runs before sendToChildDatasource replaces them.
                        childIds.add(value.getDatasourceItem().getRawValues().get(datasourceChildKey));
                    }

                    RemoveDataQuery removeDataQuery = RemoveDataQuery.createForValues(childDatasourceId, datasourceChildKey, childIds);
                    manager.remove(removeDataQuery, null);
                    break;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    /**
     * The parent key is taken from the task's own form value, not from startFormValue, so every
     * table row in multiple adding links to the outer form's parent.
     */
    private ActionResult callSubmit(Relationship relationship, DataSource startDatasource, SFormValue startFormValue, FormAction action) throws Exception {
        String pKField = relationship.getParentIdField();
        String uuid = Utils.guid();
        String pKValue = getFieldValueForParentDatasourceRelation(pKField, getFormValue(), uuid);
        return callSubmit(relationship, startDatasource, startFormValue, pKValue, null, action);
    }

    /**
     * One-to-one and one-to-many write the record with the child id field set to the parent key;
     * many-to-many first adds a junction row (currentId = parent key, relatedId = child key) and
     * writes the record only if that succeeds.
     */
    private ActionResult callSubmit(Relationship relationship, DataSource startDatasource, SFormValue startFormValue, String pKValue, Map<String, String> relationValues, FormAction action) throws Exception {

        ActionResult actionResult = null;

        // Any other relationship type leaves the result null, which callers treat as a failure.
        switch (relationship.getType()) {
            case ONE_TO_ONE:
            case ONE_TO_MANY:
                String pKField = relationship.getParentIdField();
                String fKField = relationship.getChildIdField();
                actionResult = sendToDatasource(startDatasource.getId(), startFormValue, fKField, pKValue, relationValues, action);
                break;
            case MANY_TO_MANY:
                int junctionTableId = relationship.getJunctionTableId();
                pKField = relationship.getParentIdField();
                fKField = relationship.getChildIdField();
                // A fresh GUID per call, so each many-to-many row without a key gets its own
                // generated value.
                String uuid = Utils.guid();
                int childDatasourceId = relationship.getChildDataSourceId();
                String fKValue = getFieldValueForChildDatasourceRelation(childDatasourceId, fKField, startFormValue, uuid, relationValues);
                Map<String, String> datasourceValues = new HashMap<>();
                datasourceValues.put("currentId", pKValue);
                datasourceValues.put("relatedId", fKValue);
                DataSourceManager manager = DataSourceManager.getInstance();
                DataSourceAddResult dataSourceAddResult = manager.add(junctionTableId, datasourceValues);
                if (dataSourceAddResult.isSuccess()) {
                    actionResult = sendToDatasource(startDatasource.getId(), startFormValue, fKField, fKValue, relationValues, action);
                } else {
                    Timber.e("Can`t add record to junction table: " + junctionTableId);
                    actionResult = new ActionResult();
                    actionResult.setSuccess(false);
                }
        }
        return actionResult;
    }

    /**
     * Uses the parent item's value of the field when the form has a parent item; otherwise, or
     * when the parent lacks the field, returns the supplied GUID.
     */
    private String getFieldValueForParentDatasourceRelation(String fieldIdInParent, SFormValue startFormValue, String uuid) {

        String value = null;
        String source = null;

        if (startFormValue.getDatasourceItem() != null && startFormValue.getDatasourceItem().getParentItem() != null) {
            source = "Data source";
            value = findValue(startFormValue.getDatasourceItem().getParentItem(), fieldIdInParent);
        }

        if (value == null) {
            source = "Guid";
            value = uuid;
        }

        // source is only for this log line; it does not affect the returned value.
        Timber.d("Relation: " + source + " : " + fieldIdInParent + " : " + value);
        return value;
    }

    /**
     * find value of child related field. if value don't exists generate uuid.
     *
     * @param datasourceId id of child datasource
     * @param fieldId      related field (foreign key) of found key
     * @param currentValue values of current user input
     * @param uuid         to generate
     * @param relationValues values from relation in parent
     * @return found or generated uuid
     */
    private String getFieldValueForChildDatasourceRelation(int datasourceId, String fieldId, SFormValue currentValue, String uuid, Map<String, String> relationValues) {

        String source = "Form value";
        // Each step is skipped on a blank result, so a whitespace-only control value falls through
        // to the item, the relation map and finally the GUID.
        String value = findValue(datasourceId, currentValue, fieldId);

        if (StringUtils.isBlank(value)) {
            source = "Data source item";
            value = findValue(currentValue.getDatasourceItem(), fieldId);
        }

        if (StringUtils.isBlank(value)) {
            source = "Relation";
            value = findValue(relationValues, fieldId);
        }

        if (StringUtils.isBlank(value)) {
            source = "Guid";
            value = uuid;
        }


        Timber.d("Relation: " + source + " : " + fieldId + " : " + value);
        return value;
    }

    /**
     * Returns the string form of the first value whose control is bound, for the given data
     * source, to the requested field; controls without a field binding are ignored.
     */
    private String findValue(int datasourceId, SFormValue value, String fieldIdDatasourceRelatedField) {
        for (SValue v : value.getValues()) {
            String cid = v.getControlId();
            Control control = config.getControlById(cid);
            if (control instanceof HasFieldId) {
                FieldId fieldId = ((HasFieldId) control).getFieldId();
                if (fieldId != null) {
                    String id = fieldId.getId(datasourceId);
                    //value from control that bind to same datasource and field
                    if (StringUtils.equals(id, fieldIdDatasourceRelatedField)) {
                        return v.toString();
                    }
                } else {
                    // A bound control with no FieldId is logged and skipped rather than ending the
                    // search.
                    Timber.e("Field is NULL for control:" + cid + " parentFieldId:" + fieldIdDatasourceRelatedField + " datasource:" + datasourceId);
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null or empty map or a missing key; a key present with a null value also
     * yields null.
     */
    private String findValue(Map<String, String> values, String fieldId) {
        if (values != null && !values.isEmpty() && values.containsKey(fieldId)) {
            return values.get(fieldId);
        }

        return null;
    }

    /**
     * Reads the item's typed values (not its raw values) and returns the value's string form.
     */
    private String findValue(DatasourceItem item, String fieldId) {
        if (item != null) {
            Map<String, SValue> datasourceValues = item.getValues();
            if (datasourceValues.containsKey(fieldId)) {
                return datasourceValues.get(fieldId).toString();
            }
        }

        return null;
    }

    /**
     * Gathers the app database id, the logged-in user's id and info, and the device id alongside
     * the data source and the two clauses.
     */
    private CustomListOperationCommand createCustomListOperationCommand(String command, int datasourceId, HashMap<String, String> setValues, Map<String, String> inputValues) {
        int appDbId = config.getAppDbId();
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        int userId = userInfo.getID();

        String userInfoString = NewSnappiiRequestor.getUserInfo(userInfo).toString();
        String deviceId = Utils.getDeviceId();

        // Both maps are serialized as JSON object strings; an empty map becomes "{}".
        String setClause = new JSONObject(setValues).toString();
        String inputClause = new JSONObject(inputValues).toString();
        return new CustomListOperationCommand.Builder(command)
                .setUserId(userId)
                .setAppDbId(appDbId)
                .setDataSourceId(datasourceId)
                .setSetClause(setClause)
                .setInputClause(inputClause)
                .setDeviceId(deviceId)
                .setUserInfo(userInfoString)
                .build();

    }

}
