/*
 * ToggleButton-based boolean input, built from a BooleanInput configuration by createView. It
 * holds an SBooleanValue whose checked and empty flags mirror the button. Programmatic setValue
 * changes the checked state with the change listener detached and notifies the SViewListener. A
 * user toggle goes through onCheckedChanged, which updates the value and notifies both the
 * user-input and SViewListener listeners. For the CHECKBOX type, the yes and no images are loaded
 * with Glide into a StateListDrawable background keyed by checked state. That background is
 * reloaded on orientation change and dimmed while disabled. onDestroyView drops both listeners.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.bumptech.glide.request.target.ViewTarget;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.imageloader.StateListDrawableTarget;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBooleanValue;

import org.apache.commons.lang3.StringUtils;

public class SBooleanInputView extends ToggleButton
        implements
        CompoundButton.OnCheckedChangeListener,
        ViewLifecycleListener,
        SCanBeChanged,
        SCanBeCleared,
        SView<SBooleanValue> {

    private SnappiiFrame frame;
    private String controlId;
    private SBooleanValue value;

    private SBooleanValue defaultValue;

    private BooleanInput.BooleanInputType type;

    private UserInputListener userInputListener;

    /**
     * Starts as SViewListener.DUMMY so notify calls need no null check; onDestroyView sets it to
     * null, so setValue and onCheckedChanged are only usable before then.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Checked and not-checked state sets; a negative attribute in a StateListDrawable state set
     * matches when that state is absent.
     */
    final int[] STATE_YES = new int[]{android.R.attr.state_checked};
    final int[] STATE_NO = new int[]{-android.R.attr.state_checked};

    /**
     * Kept so pending Glide loads can be cleared before a reload.
     */
    private ViewTarget<View, Drawable> yesTarget = null;
    private ViewTarget<View, Drawable> noTarget = null;

    private String yesImageUri = null;
    private String noImageUri = null;

    public SBooleanInputView(Context context) {
        super(context);
        init();
    }

    public SBooleanInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SBooleanInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Type is set before the images because setEnabled consults it; only CHECKBOX controls get
     * image backgrounds, other types keep the ToggleButton look with the yes and no labels.
     */
    public static SView createView(Context context, BooleanInput control) {

        SBooleanInputView view = new SBooleanInputView(context);

        view.setControlId(control.getControlId());
        view.setType(control.getType());
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()), StylingUtils.getStyleByName(control.getCustomFontStyle()));
        view.setFrame(control.getFrame());

        view.setLabel(control.getYesLabel(), control.getNoLabel());

        if (control.getType().equals(BooleanInput.BooleanInputType.CHECKBOX)) {
            view.setYesImageUri(control.getYesImage());
            view.setNoImageUri(control.getNoImage());
            view.loadIcon();
        }

        return view;
    }

    private void removeAnimator() {
        ViewUtils.clearStateListAnimator(this);
    }

    private void init() {
        // Removes the state-list animator and padding so the background image fills the button.
        removeAnimator();
        setPadding(0, 0, 0, 0);
        setOnCheckedChangeListener(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads when either URI is non-null, which unlike loadIcon includes blank strings.
        if ((((SnappiiContext) getContext()).isOrientationChanged()) && (noImageUri != null || yesImageUri != null)) {
            loadInnerIcon();
        }
    }

    private void loadIcon() {

        // Loading starts only when at least one URI has non-blank text.
        if (!StringUtils.isBlank(yesImageUri) || !StringUtils.isBlank(noImageUri)) {
            loadInnerIcon();
        }
    }

    private void loadInnerIcon() {
        // Clears earlier requests so a slow old load can't draw into the new drawable.
        clearTarget();

        StateListDrawable stateListDrawable = new StateListDrawable();
        // The empty StateListDrawable is installed first; each target then adds its image under
        // its checked state once loaded.
        setBackground(stateListDrawable);
        applyBackgroundAlpha();

        noTarget = new StateListDrawableTarget(this, STATE_NO, 128);
        yesTarget = new StateListDrawableTarget(this, STATE_YES, 129);

        // waitForLayout delays loading until the view has a size; clearOnDetach cancels the
        // request when the view leaves the window.
        GlideApp.with(getContext()).asDrawable().fitCenter().load(noImageUri).into(noTarget).waitForLayout().clearOnDetach();
        GlideApp.with(getContext()).asDrawable().fitCenter().load(yesImageUri).into(yesTarget).waitForLayout().clearOnDetach();
    }

    private void clearTarget() {
        if (yesTarget != null) {
            GlideApp.with(getContext()).clear(yesTarget);
        }
        if (noTarget != null) {
            GlideApp.with(getContext()).clear(noTarget);
        }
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
    public SBooleanValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBooleanValue value) {
        // A null argument fails here; the view keeps whatever clone returns, tagged with this
        // control id.
        this.value = value.clone(getControlId());
        // The listener is detached so setChecked doesn't run onCheckedChanged, which would clear
        // the empty flag and report user input for a programmatic change.
        setOnCheckedChangeListener(null);
        // Checked only when the value is checked and non-empty; an empty value always shows
        // unchecked.
        setChecked(this.value.isChecked() && !this.value.isEmpty());
        setOnCheckedChangeListener(this);

        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
        }
        // Alpha is reapplied for checkboxes even when the enabled state didn't change.
        if (type == BooleanInput.BooleanInputType.CHECKBOX) {
            applyBackgroundAlpha();
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    private void applyBackgroundAlpha() {
        // 255 is fully opaque while enabled; 70 dims the image when disabled.
        getBackground().setAlpha(isEnabled() ? 255 : 70);
    }

    public SBooleanValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SBooleanValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Value must already be set by setValue, since it is dereferenced here; any toggle marks
        // it non-empty.
        value.setChecked(isChecked);
        value.setEmpty(false);

        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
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
    public void clear() {
        // Clearing notifies the SViewListener through setValue but never the user-input listener.
        setValue(SBooleanValue.createEmpty());
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    private void setLabel(String textOn, String textOff) {
        // Null labels become empty strings.
        setTextOn((textOn != null ? textOn : ""));
        setTextOff((textOff != null ? textOff : ""));
    }

    @Override
    public void onDestroyView() {
        if (this.sViewListener != null) {
            this.sViewListener = null;
        }
        if (this.userInputListener != null) {
            this.userInputListener = null;
        }
    }

    public BooleanInput.BooleanInputType getType() {
        return type;
    }

    public void setType(BooleanInput.BooleanInputType type) {
        this.type = type;
    }

    public void setYesImageUri(String yesImageUri) {
        this.yesImageUri = yesImageUri;
    }

    public void setNoImageUri(String noImageUri) {
        this.noImageUri = noImageUri;
    }
}
