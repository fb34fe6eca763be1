/*
 * A map view that shows a list of businesses through the generic view contract used by forms. Its
 * factory creates the view and, for every control except "nearby-map-view", asks the requestor for
 * a nearby list. When that answer arrives, the list is wrapped in a value and drawn on the map.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.MapNearbyControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessListValue;

import java.util.List;

import timber.log.Timber;

public class MapBusinessView extends MapView implements SView<SBusinessListValue> {

    private SBusinessListValue value;

    public MapBusinessView(Context context) {super(context);}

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
    public SBusinessListValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBusinessListValue value) {
        // A null value is ignored, so the previous value and map data stay.
        if(value!=null) {
            this.value = value;
            setMapData(value);
        }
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
    /**
     * Listeners are not stored, so value changes notify no one.
     */
    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    public static SView createView(Context context, MapNearbyControl control, final NewSnappiiRequestor requestor) {
        final MapBusinessView view = new MapBusinessView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        // No request is made for this ID, because the list view's map button pushes a form whose
        // value with this ID already holds the loaded businesses.
        if(!control.getControlId().equals("nearby-map-view")) {
            try {
                requestor.getNearbyList(control.getControlId(), new BaseAsyncHandler<List<Business>>() {
                    @Override
                    public void onSuccess(List<Business> result) {
                        // The result is tagged with this view's control ID before it is shown.
                        SBusinessListValue data = new SBusinessListValue();
                        data.setControlId(view.getControlId());
                        data.setData(result);
                        view.setValue(data);
                    }

                    @Override
                    public void onError(Exception ex) {
                    }

                });
            } catch (Exception e) {
                // Only a failure while issuing the request is logged here, and the view is
                // returned either way.
                Timber.e(e);
            }
        }
        return view;
    }


}
