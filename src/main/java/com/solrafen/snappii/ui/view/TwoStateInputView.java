/*
 * A checkable input for two-state values that reports each checked change to a user-input listener
 * and can draw its two states with images. The yes and no image URIs are set first. loadIcon then
 * has Glide load both into a state-list background, one entry per checked state, and the same load
 * runs again after an orientation change. The background is dimmed while the view is disabled, and
 * onDestroyView drops both listeners.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.bumptech.glide.request.target.ViewTarget;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.imageloader.StateListDrawableTarget;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.STwoStateValue;

import org.apache.commons.lang3.StringUtils;

public abstract class TwoStateInputView<V extends STwoStateValue> extends CompoundButton implements
        CompoundButton.OnCheckedChangeListener, ViewLifecycleListener, SCanBeChanged, SView<V> {

    protected SViewListener sViewListener = SViewListener.DUMMY;
    protected UserInputListener userInputListener;
    protected String controlId;
    private SnappiiFrame frame;

    /**
     * State set for the checked state; the negated attribute in STATE_NO matches the unchecked
     * state.
     */
    final int[] STATE_YES = { android.R.attr.state_checked };

    final int[] STATE_NO = { -android.R.attr.state_checked };

    private ViewTarget<View, Drawable> yesTarget = null;

    private ViewTarget<View, Drawable> noTarget = null;

    private String yesImageUri = null;

    private String noImageUri = null;

    public TwoStateInputView(Context context) {
        this(context, null);
    }

    public TwoStateInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoStateInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setPadding(0, 0, 0, 0);
        // Registers itself, so every checked change goes through onCheckedChanged.
        setOnCheckedChangeListener(this);
    }

    // S View impl. Start

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean viewEnabled) {
        setEnabled(viewEnabled);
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
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Reapplies the alpha so the background matches the new enabled state.
        applyBackgroundAlpha();
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String id) {
        this.controlId = id;
    }

    @Override
    public void setSViewListener(SViewListener viewListener) {
        this.sViewListener = viewListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }
    // S View impl. End

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The view's context must be a SnappiiContext, or this cast fails.
        SnappiiContext context = (SnappiiContext) getContext();
        if (context.isOrientationChanged() && (noImageUri != null || yesImageUri != null)) {
            loadInnerIcon();
        }
    }

    public void loadIcon() {
        // Loads when at least one URI is not blank; the other URI is still passed to Glide as it
        // is.
        if (!StringUtils.isBlank(yesImageUri) || !StringUtils.isBlank(noImageUri)) {
            loadInnerIcon();
        }
    }

    private void loadInnerIcon() {
        // Clears earlier requests first, so results from a previous load cannot reach the new
        // background.
        clearTarget();
        setBackground(new StateListDrawable());
        // The new background needs the alpha reapplied, or a disabled view would show it at full
        // opacity.
        applyBackgroundAlpha();
        // Each target is given this view and one state set, so the two images fill separate
        // states.
        noTarget = new StateListDrawableTarget(this, STATE_NO, 128);
        yesTarget = new StateListDrawableTarget(this, STATE_YES, 129);
        // waitForLayout defers loading until the view has a size, and clearOnDetach clears the
        // request when the view is detached.
        GlideApp.with(getContext()).asDrawable().fitCenter().load(noImageUri).into(noTarget).waitForLayout().clearOnDetach();
        GlideApp.with(getContext()).asDrawable().fitCenter().load(yesImageUri).into(yesTarget).waitForLayout().clearOnDetach();
    }

    private void applyBackgroundAlpha() {
        Drawable drawable = getBackground();
        if (drawable != null) {
            // 255 is fully opaque; 70 of 255 is about 27% when disabled.
            drawable.setAlpha(isEnabled() ? 255 : 70);
        }
    }

    @Override
    public void onDestroyView() {
        // Once these are null, onCheckedChanged stops reporting because it checks
        // userInputListener for null.
        if (sViewListener != null) {
            sViewListener = null;
        }
        if (userInputListener != null) {
            userInputListener = null;
        }
    }

    private void clearTarget() {
        // Only targets created by an earlier loadInnerIcon exist to be cleared.
        if (yesTarget != null) {
            GlideApp.with(getContext()).clear(yesTarget);
        }
        if (noTarget != null) {
            GlideApp.with(getContext()).clear(noTarget);
        }
    }

    public String getYesImageUri() {
        return yesImageUri;
    }

    public void setYesImageUri(String yesImageUri) {
        this.yesImageUri = yesImageUri;
    }

    public String getNoImageUri() {
        return noImageUri;
    }

    public void setNoImageUri(String noImageUri) {
        this.noImageUri = noImageUri;
    }
}
