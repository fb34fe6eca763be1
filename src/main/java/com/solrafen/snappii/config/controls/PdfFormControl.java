/*
 * Holds the settings of a control that shows a PDF form, read from its JSON by the constructor
 * through parse. The PDF-to-data-source field mappings are stored in a map keyed by PDF input
 * field id. matchDataSourceTypes must run after parse and with the app Config, because it
 * overwrites each mapping's field type with the type of the real data-source field. The static
 * helpers find the PDF control behind a control in three ways: the control itself, the control it
 * wraps, or a fullscreen PDF control on the first page of a UniversalForm. getActions hides email
 * actions.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.HelpMessageMode;
import com.solrafen.snappii.database.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfFormControl extends UniversalFormControl {

    private String pdfFormTemplate;
    private String pdfUrlFieldId;
    private boolean importFormAnotherApp = false;
    private HelpMessageMode helpMessageMode;
    private String helpMessageUrl;
    private boolean showDefaultControlAction = true;
    /**
     * Keyed by PDF input field id, so a later JSON mapping with the same id replaces an earlier
     * one, and parse never stores mappings marked as unused.
     */
    private Map<String, PdfFormDataMapping> pdfFormDataMappings = new HashMap<>();
    private boolean isControlForEdit = false;

    public PdfFormControl() {

    }

    public PdfFormControl(SnappiiButton button, JsonObject formJson) {
        super(button);
        parse(formJson);
    }

    /**
     * Every key is optional, and a missing key leaves the field default in place; when helpMode is
     * present, helpMessageUrl is read as well and must be present with it.
     */
    private void parse(JsonObject json) {
        if (json.has("pdfFormTemplate")) {
            setPdfFormTemplate(json.get("pdfFormTemplate").getAsString());
        }
        if (json.has("pdfUrlFieldId")) {
            // Angle brackets are removed, so "<field7>" is stored as "field7".
            setPdfUrlFieldId(json.get("pdfUrlFieldId").getAsString().replace("<", "").replace(">", ""));
        }
        if (json.has("allowToUploadOwnPdf")) {
            // Only the number 1 turns this on; 0 or 2 both give false.
            setImportFormAnotherApp(json.get("allowToUploadOwnPdf").getAsInt() == 1);
        }
        if (json.has("helpMode")) {
            setHelpMessageMode(HelpMessageMode.fromInt(json.get("helpMode").getAsInt()));
            setHelpMessageUrl(json.get("helpMessageUrl").getAsString());
        }

        if (json.has("dataSourceSubmitMapping")) {
            // A fresh map replaces the default one, so only this JSON's mappings remain.
            pdfFormDataMappings = new HashMap<>();
            JsonArray array = json.getAsJsonArray("dataSourceSubmitMapping");
            for (int i = 0; i < array.size(); i++) {
                PdfFormDataMapping pdfFormDataMapping = PdfFormDataMapping.fromJson(array.get(i).getAsJsonObject());
                if (!pdfFormDataMapping.dontUse()) {
                    pdfFormDataMappings.put(pdfFormDataMapping.getInputFieldId(), pdfFormDataMapping);
                }
            }
        }
    }

    public String getPdfFormTemplate() {
        return pdfFormTemplate;
    }

    public void setPdfFormTemplate(String pdfFormTemplate) {
        this.pdfFormTemplate = pdfFormTemplate;
    }

    public String getPdfUrlFieldId() {
        return pdfUrlFieldId;
    }

    public void setPdfUrlFieldId(String pdfUrlFieldId) {
        this.pdfUrlFieldId = pdfUrlFieldId;
    }

    /**
     * The null check comes first because getPdfControl calls getWrappedControl on its argument
     * without checking it.
     */
    public static boolean isPdfFormControl(Control control) {
        return control != null && getPdfControl(control) != null;
    }

    /**
     * Works on a copy of the parent's list, so removing entries here leaves the parent's list as
     * it was; only actions whose type is exactly "email" (case-sensitive) are dropped.
     */
    @Override
    public List<FormAction> getActions() {
        List<FormAction> actions = new ArrayList<>(super.getActions());
        Iterator<FormAction> iterator = actions.iterator();
        while (iterator.hasNext()) {
            FormAction action = iterator.next();
            if (action.getActionType().equals("email")) {
                iterator.remove();
            }
        }
        return actions;
    }

    /**
     * Checks are tried in order: the control itself, then the one control it wraps (one level
     * only), then, for a UniversalForm, its first page; null when none match, and control must not
     * be null.
     */
    public static PdfFormControl getPdfControl(Control control) {
        if (control instanceof PdfFormControl) {
            return (PdfFormControl) control;
        }
        Control wrappedControl = control.getWrappedControl();
        if (wrappedControl instanceof PdfFormControl) {
            return (PdfFormControl) wrappedControl;
        }
        if (control instanceof UniversalForm) {
            return getFullscreenPdfForm((UniversalForm) control);
        }
        return null;
    }

    /**
     * Only the first page is searched, and the first PdfFormControl with a FULLSCREEN_VIEW frame
     * type wins; PDF controls with other frame types are skipped, and a form with no pages gives
     * null.
     */
    private static PdfFormControl getFullscreenPdfForm(UniversalForm universalForm) {
        if (universalForm.getPages().isEmpty()) {
            return null;
        }
        SnappiiPage page = universalForm.getPages().get(0);
        for (Control control : page.getControls()) {
            if (control instanceof PdfFormControl) {
                PdfFormControl pdfFormControl = (PdfFormControl) control;
                if (pdfFormControl.getFrameType() == UniversalForm.FrameType.FULLSCREEN_VIEW) {
                    return pdfFormControl;
                }
            }
        }
        return null;
    }


    public boolean isControlForEdit() {
        return isControlForEdit;
    }

    public void setControlForEdit(boolean controlForEdit) {
        isControlForEdit = controlForEdit;
    }

    public boolean isImportFormAnotherApp() {
        return importFormAnotherApp;
    }

    public void setImportFormAnotherApp(boolean importFormAnotherApp) {
        this.importFormAnotherApp = importFormAnotherApp;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }

    public boolean isShowDefaultControlAction() {
        return showDefaultControlAction;
    }

    public void setShowDefaultControlAction(boolean showDefaultControlAction) {
        this.showDefaultControlAction = showDefaultControlAction;
    }

    public Map<String, PdfFormDataMapping> getPdfFormDataMappings() {
        return pdfFormDataMappings;
    }

    /**
     * Does nothing when there are no mappings or no data-source action; otherwise the data source
     * named by the action must exist in config, and each mapped field id must exist in it.
     */
    public void matchDataSourceTypes(Config config) {
        if (pdfFormDataMappings == null || pdfFormDataMappings.isEmpty() || getDataSourceAction() == null) {
            return;
        }
        DataSource dataSource = config.getDataSourceById(getDataSourceAction().getDataSourceId());
        for (PdfFormDataMapping mapping : pdfFormDataMappings.values()) {
            if (mapping.dontUse()) {
                continue;
            }
            // Replaces the dsFieldType taken from JSON with the type the data source itself
            // reports for that field.
            mapping.setFieldType(dataSource.getFieldById(mapping.getFieldId()).getFieldType());
        }
    }

    /**
     * This control never lets the user choose a format, whatever the parent returns.
     */
    @Override
    public boolean isAllowUserChooseFormat() {
        return false;
    }
}
