/*
 * A mutable model of a button control that can also hold nested controls, grouped into pages, and
 * can carry a separate frame for PDF output. The no-argument constructor keeps the field defaults,
 * and Gson maps the frame field by its serialized name. The other constructor copies every
 * property from another Control, and also its PDF frame when the source is a PdfControl.
 * setControls and setControl replace the pages with a single page, and setControl also marks the
 * button as a container wrapping one control. Lookups by id walk the pages and recurse into
 * container controls.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SnappiiButton implements Control, PdfControl {
    @SerializedName("frame")
    private SnappiiFrame frame;
    /**
     * title, label and imageUrl start as empty strings, so they stay non-null unless a setter or
     * the copy constructor assigns null.
     */
    private String title = "";
    private String label = "";
    private String imageUrl = "";
    private String controlId;
    private String tableInputId;
    private String customFontName;
    private String customFontStyle;
    private String name;
    private UserTypeSettings allowedUserTypes;
    private ControlType controlType;
    private String controlTypeConfig;
    private AdSettings adSettings;
    private ControlView controlView = ControlView.BUTTON;
    private int controlViewType;
    private Formula viewingFormula;
    private Formula enablingFormula;
    private ButtonTheme buttonTheme;
    /**
     * Only setControl sets this to true. While it is true, isSharingEnabled reports false and
     * getWrappedControl may return the single nested control.
     */
    private boolean isControlContainer = false;
    private boolean isSharingEnabled;
    private boolean isAutoMoveIfHidden = false;
    private String linkedControlId;
    /**
     * Starts as an empty list and is replaced as a whole by setPages and setControls, never edited
     * in place here.
     */
    private List<SnappiiPage> pages = new ArrayList<>();

    /**
     * Kept apart from frame and filled only through setPdfFrame or by copying from a PdfControl
     * source.
     */
    private SnappiiFrame pdfFrame;

    public SnappiiButton() {
    }

    /**
     * The source's returned references are assigned directly, so objects such as the frame,
     * formulas and pages list are shared with whatever the source's getters hand back.
     */
    public SnappiiButton(Control self) {
        frame = self.getFrame();
        title = self.getTitle();
        label = self.getLabel();
        imageUrl = self.getImageUrl();
        controlId = self.getControlId();
        tableInputId = self.getTableInputId();
        customFontName = self.getCustomFontName();
        customFontStyle = self.getCustomFontStyle();
        name = self.getName();
        allowedUserTypes = self.getAllowedUserTypes();
        controlType = self.getControlType();
        controlTypeConfig = self.getControlTypeConfig();
        adSettings = self.getAdSettings();
        controlView = self.getControlView();
        viewingFormula = self.getViewingFormula();
        enablingFormula = self.getEnablingFormula();
        controlId = self.getControlId();
        tableInputId = self.getTableInputId();
        buttonTheme = self.getTheme();
        isSharingEnabled = self.isSharingEnabled();
        isAutoMoveIfHidden = self.isAutoMoveIfHidden();
        linkedControlId = self.getLinkedControlId();
        isControlContainer = self.isControlContainer();

        controlViewType = self.getControlViewType();
        pages = self.getPages();

        // A source that is not a PdfControl has no PDF frame, so pdfFrame stays null.
        if (self instanceof PdfControl) {
            setPdfFrame(((PdfControl) self).getPdfFrame());
        }
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public SnappiiFrame getPdfFrame() {
        return pdfFrame;
    }

    public void setPdfFrame(SnappiiFrame pdfFrame) {
        this.pdfFrame = pdfFrame;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getControlId() {
        // A missing id is reported as an empty string, so callers comparing ids never receive null
        // from this getter.
        return controlId != null ? controlId : "";
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * The JSON id is kept only when it is present and not blank; otherwise Utils.guid() supplies a
     * new one. For example, an element holding "   " counts as blank and yields a generated id.
     */
    public void setControlIdFromJson(JsonElement controlIdElement) {
        if (controlIdElement != null && StringUtils.isNotBlank(controlIdElement.getAsString())) {
            controlId = controlIdElement.getAsString();
        } else {
            controlId = Utils.guid();
        }
    }

    public void setCustomFontName(String customFontName) {
        this.customFontName = customFontName;
    }

    @Override
    public String getCustomFontName() {
        return customFontName;
    }

    @Override
    public String getCustomFontStyle() {
        return customFontStyle;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return allowedUserTypes;
    }

    public void setAllowedUserTypes(UserTypeSettings allowedUserTypes) {
        this.allowedUserTypes = allowedUserTypes;
    }

    @Override
    public ControlType getControlType() {
        return controlType;
    }

    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    @Override
    @Deprecated
    public List<Control> getControls() {
        // Flattens the controls of every page, in page order, into one Guava immutable list. Only
        // each page's top-level controls are included, not those inside container controls.
        return FluentIterable
                .from(pages)
                .transformAndConcat(new Function<SnappiiPage, Iterable<Control>>() {
                    @Override
                    public Iterable<Control> apply(SnappiiPage input) {
                        return input.getControls();
                    }
                }).toList();
    }

    public void setControls(List<Control> controls) {
        // The new page gets the given list, and Collections.singletonList makes the resulting
        // pages list fixed-size, so pages cannot be added to it afterwards.
        SnappiiPage page = new SnappiiPage();
        page.setControls(controls);
        setPages(Collections.singletonList(page));
    }

    public void setControl(Control control) {
        List<Control> controls = new ArrayList<>();
        controls.add(control);
        setControls(controls);
        // The container flag is set only here, after the single-control page is built; calling
        // setControls alone leaves the flag unchanged.
        isControlContainer = true;
    }

    @Override
    public List<SnappiiPage> getPages() {
        return pages;
    }

    public void setPages(List<SnappiiPage> pages) {
        this.pages = pages;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": controlType=" + controlType + ", name='" + name + "'";
    }

    @Override
    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setAdSettings(AdSettings adSettings) {
        this.adSettings = adSettings;
    }

    @Override
    public String getControlTypeConfig() {
        return controlTypeConfig;
    }

    public void setControlTypeConfig(String controlTypeConfig) {
        this.controlTypeConfig = controlTypeConfig;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    @Deprecated
    public ControlView getControlView() {
        return controlView;
    }

    @Deprecated
    public void setControlView(ControlView controlView) {
        this.controlView = controlView;
    }

    @Override
    public int getControlViewType() {
        return controlViewType;
    }

    public void setControlViewType(int controlViewType) {
        this.controlViewType = controlViewType;
    }

    @Override
    public Formula getEnablingFormula() {
        return enablingFormula;
    }

    public void setEnablingFormula(Formula enablingFormula) {
        this.enablingFormula = enablingFormula;
    }

    @Override
    public Formula getViewingFormula() {
        return viewingFormula;
    }

    public void setViewingFormula(Formula viewingFormula) {
        this.viewingFormula = viewingFormula;
    }

    @Override
    public String getTableInputId() {
        return tableInputId;
    }

    public void setTableInputId(String tableInputId) {
        this.tableInputId = tableInputId;
    }

    public void setSharingEnabled(boolean isSharingEnabled) {
        this.isSharingEnabled = isSharingEnabled;
    }

    @Override
    public boolean isSharingEnabled() {
        // Sharing is reported only for a button that is not a container and whose own flag is set.
        return !isControlContainer && isSharingEnabled;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return isAutoMoveIfHidden;
    }

    public void setAutoMoveIfHidden(boolean isAutoMoveIfHidden) {
        this.isAutoMoveIfHidden = isAutoMoveIfHidden;
    }

    @Override
    public ButtonTheme getTheme() {
        return buttonTheme;
    }

    @Override
    public Control getControlByControlId(String controlId) {
        // The lock is on whichever list object pages holds at call time, because setPages swaps in
        // a new list rather than editing the old one.
        synchronized (pages) {
            Control result = null;
            Control control;
            for (SnappiiPage page : pages) {
                for (Control c : page.getControls()) {
                    // controlId must be non-null, since equals is called on it. A direct match is
                    // checked before recursion, so a top-level control wins over a nested one with
                    // the same id.
                    if (controlId.equals(c.getControlId())) {
                        result = c;
                    }

                    control = null;
                    // Recursion happens only when nothing has been found yet and the control is a
                    // ContainerControl.
                    if (result == null && c instanceof ContainerControl) {
                        control = c.getControlByControlId(controlId);
                    }
                    if (control != null) {
                        result = control;
                    }

                    if (result != null) {
                        // This leaves only the inner loop. Later pages are still visited, each
                        // stopping after its first control, and that control replaces result if
                        // its id also matches.
                        break;
                    }
                }
            }
            return result;
        }
    }

    public void setTheme(ButtonTheme buttonTheme) {
        this.buttonTheme = buttonTheme;
    }

    @Override
    public boolean isControlContainer() {
        return isControlContainer;
    }

    @Override
    public Control getWrappedControl() {
        // This returns a control only for exactly one page holding exactly one control, which is
        // the shape setControl builds. In every other case, including a non-container, it returns
        // null.
        if (isControlContainer && pages.size() == 1 && pages.get(0).getControls().size() == 1) {
            return pages.get(0).getControls().get(0);
        }
        return null;
    }

    @Override
    public String getLinkedControlId() {
        return linkedControlId;
    }

    public void setLinkedControlId(String linkedControlId) {
        this.linkedControlId = linkedControlId;
    }
}
