/*
 * A map view that shows a list of locations and reports each new value to a registered listener
 * before redrawing the map. Its factory only sets the control ID and frame, and the value comes
 * later through setValue.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.MapButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SLocationListValue;

public class MapLocationView extends MapView implements SView<SLocationListValue> {
    private SLocationListValue value;
    /**
     * Starts as the DUMMY listener so setValue can call it without a null check before a real one
     * is registered.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    public MapLocationView(Context context) {
        super(context);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SLocationListValue getValue() {
        return value;
    }

    @Override
    public void setValue(SLocationListValue value) {
        // A null value is stored and passed on too, unlike in the business map.
        this.value = value;
        // The listener hears the change only when wantReceive is true, and it hears it before the
        // map is redrawn.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
        setMapData(value);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    public static SView createView(Context context, MapButton control) {
        SView<SLocationListValue> view = new MapLocationView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        return view;
    }


}
