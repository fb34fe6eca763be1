/*
 * Stop-tracking button whose state is driven by a TrackingPresenter. External visible and enabled
 * requests are passed to the presenter, and the view applies the presenter's combined result.
 * setHidden and setDisabled apply their flag straight to the view. setPresenter must run before
 * refresh, the visibility and enabled setters, or attachment, because they use the presenter
 * without checking it.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.ui.mvpPresenters.TrackingPresenter;
import com.solrafen.snappii.ui.mvpView.TrackingViewContract;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

public class STrackingButtonViewContract extends SCustomButtonView<SImageValue, StopTrackingButton> implements TrackingViewContract {

    private TrackingPresenter trackingPresenter;

    public STrackingButtonViewContract(Context context, StopTrackingButton config) {
        super(context, config);
    }

    @Override
    public void setPresenter(TrackingPresenter trackingPresenter) {
        this.trackingPresenter = trackingPresenter;
    }

    @Override
    public void setText(String text) {
        super.setText(text);
    }

    @Override
    public void setIcon(String icon) {
        super.setIcon(icon);
    }

    /**
     * Sets the icon, then writes the label into the linked label view's value and sets it back.
     * Nothing happens to the label when no linked label exists.
     */
    @Override
    public void setIcon(String icon, String label) {
        super.setIcon(icon);
        SView labelView = getLinkedLabel();
        if (labelView != null) {
            SValue value = labelView.getValue();
            value.setTextValue(label);
            labelView.setValue(value);
        }
    }

    @Override
    public void refresh() {
        trackingPresenter.updateState();
    }

    /**
     * The presenter combines this request with its own state, and the view shows the presenter's
     * answer.
     */
    @Override
    public void setVisible(boolean visible) {
        trackingPresenter.setExternalVisible(visible);
        super.setVisible(trackingPresenter.isVisible());
    }

    @Override
    public void setHidden(boolean hidden) {
        super.setVisible(!hidden);
    }

    @Override
    public void setEnabled(boolean enabled) {
        trackingPresenter.setExternalEnabled(enabled);
        super.setEnabled(trackingPresenter.isEnabled());
    }

    @Override
    public void setDisabled(boolean disabled) {
        super.setEnabled(!disabled);
    }

    /**
     * The presenter is told after the view attaches and before it detaches, so it only works with
     * a view that is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        trackingPresenter.onAttachedView();
    }

    @Override
    protected void onDetachedFromWindow() {
        trackingPresenter.onDetachedView();
        super.onDetachedFromWindow();
    }

    public boolean isRunning() {
        return trackingPresenter.isRunning();
    }
}
