/*
 * Exposes the detail view of an advanced control as a full-screen form. The id, page title, page
 * controls, control lookup and ad settings are all read from the advanced control, and getControl
 * returns the wrapper itself without using the config. Actions come from the base class unless a
 * non-empty list has been set.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.Collections;
import java.util.List;

public class AdvancedControlDetailWrapper extends BaseDynamicUniversalForm implements DynamicControl {

    private transient AdvancedControl advancedControl;
    private String controlId;
    private SnappiiFrame frame;
    private List<FormAction> actions = null;

    public AdvancedControlDetailWrapper(AdvancedControl advancedControl) {
        this.advancedControl = advancedControl;
        this.controlId = advancedControl.getDetailViewControlId();
        // Frame starts at the origin with -1 for both size values.
        this.frame = new SnappiiFrame(0.0, 0.0, -1.0, -1.0);
    }

    /**
     * A new single page is built on each call from the control's current detail title and detail
     * controls.
     */
    @Override
    public List<SnappiiPage> getPages() {
        return Collections.singletonList(new SnappiiPage(advancedControl.getDetailViewTitle(), advancedControl.getDetailViewControls()));
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    /**
     * FIXED_VIEW only for an AdvancedGalleryControl whose gallery mode is 1; any other control or
     * mode gives FULLSCREEN_VIEW.
     */
    @Override
    public FrameType getFrameType() {
        boolean fixedGallery = false;
        if (advancedControl instanceof AdvancedGalleryControl) {
            AdvancedGalleryControl control = (AdvancedGalleryControl) advancedControl;
            fixedGallery = (1 == control.getGalleryMode());
        }
        return fixedGallery ? FrameType.FIXED_VIEW : FrameType.FULLSCREEN_VIEW;
    }

    @Override
    public Control getControlByControlId(String id) {
        return advancedControl.getControlByControlId(id);
    }

    @Override
    public AdSettings getAdSettings() {
        return advancedControl.getAdSettings();
    }

    /**
     * A null or empty list is stored as null so that getActions falls back to the base class; for
     * example, setActions with an empty list restores the inherited actions.
     */
    @Override
    public @Deprecated void setActions(List<FormAction> actions) {
        this.actions = actions == null || actions.isEmpty() ? null : actions;
    }

    @Override
    public List<FormAction> getActions() {
        return actions == null ? super.getActions() : actions;
    }

    @Override
    public Control getControl(Config config) {
        return this;
    }

    /**
     * Differs from the 1 returned by the add and edit forms in this package.
     */
    @Override
    public int getControlViewType() {
        return 2;
    }

    @Override
    public ButtonTheme getTheme() {
        return null;
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }
}
