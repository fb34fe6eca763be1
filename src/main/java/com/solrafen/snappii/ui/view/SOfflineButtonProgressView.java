/*
 * Wraps a two-state offline data preload button in a progress wrapper, so a loading indicator
 * appears while preloading runs. createView configures the inner button from the control before
 * wrapping it: it sets the id and frame, uses the offline image as the yes image and the online
 * image as the no image, and loads the icon. Values passed to the wrapper also reach the inner
 * button, which stores a copy and updates its checked and enabled state from it.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.values.SOfflineDataPreloadValue;

public class SOfflineButtonProgressView
        extends SViewProgressWrapper<SOfflineDataPreloadValue, SOfflineButtonProgressView.OfflineButtonView, DataPreloadButton>
{
    public SOfflineButtonProgressView(OfflineButtonView offlineButtonView, DataPreloadButton control) {
        super(offlineButtonView, control);
    }

    @Override
    public void setValue(SOfflineDataPreloadValue value) {
        super.setValue(value);
        // The indicator follows the loading flag of each new value, showing it while loading is in
        // progress and hiding it otherwise.
        showLoadingIndicator(value.isLoadingInProgress());
    }
    public static SView createView(Context context, DataPreloadButton control) {
        OfflineButtonView offlineButtonView = new OfflineButtonView(context);
        offlineButtonView.setControlId(control.getControlId());
        offlineButtonView.setFrame(control.getFrame());
        offlineButtonView.setYesImageUri(control.getOfflineImagePath());
        offlineButtonView.setNoImageUri(control.getOnlineImagePath());
        offlineButtonView.loadIcon();

        return new SOfflineButtonProgressView(offlineButtonView, control);
    }

    public static class OfflineButtonView extends TwoStateInputView<SOfflineDataPreloadValue> implements View.OnClickListener, SClickable {
        private SOfflineDataPreloadValue value;
        private SButtonListener sButtonClickListener;

        public OfflineButtonView(Context context) {
            super(context);
        }

        @Override
        public SOfflineDataPreloadValue getValue() {
            return value;
        }

        @Override
        public void setValue(SOfflineDataPreloadValue value) {
            if (value == null) {
                return;
            }
            // The copy is stored before setChecked, so the listener notified there receives the
            // new value rather than the previous one. A null value returns early and leaves the
            // old state untouched.
            this.value = value.clone(getControlId());

            setChecked(value.isChecked());
            // The button accepts input only when the value is enabled and no loading is running.
            setEnabled(!value.isLoadingInProgress() && value.isEnabled());
        }

        @Override
        public void setChecked(boolean checked) {
            super.setChecked(checked);
            if (sViewListener != null && sViewListener.wantReceive()) {
                sViewListener.onValueChanged(value);
            }
        }

        @Override
        public void setSButtonClickListener(SButtonListener sButtonClickListener) {
            this.sButtonClickListener = sButtonClickListener;
        }

        @Override
        public void onClick(View v) {
            if (sButtonClickListener != null) {
                sButtonClickListener.onSButtonClick(this);
            }
        }
    }
}
