/*
 * An image view that shows a form value's image or a fallback image, loading both through Glide.
 * createView copies the control id, frame, scale type and fallback URL from an Image config.
 * setValue stores a clone made with this view's control id and shows its path, or the fallback
 * when the value is empty. loadImage remembers the last requested path so repeated requests do
 * nothing, and clear marks the value empty so the fallback shows again.
 */
package com.solrafen.snappii.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;

import java.util.Objects;

import timber.log.Timber;

@SuppressLint("AppCompatCustomView")
public class SImageView extends ImageView implements SCanBeCleared, SView<SImageValue>{
    protected String controlId;
    private SnappiiFrame frame;
    /**
     * Last requested path. It starts null, so an initial loadImage(null) returns early without
     * clearing anything.
     */
    private String path = null;
    private SImageValue value;
    private String defaultImageUrl;

    public SImageView(Context context) {
        super(context);
    }

    @Override
    public SImageValue getValue() {
        return value;
    }

    @Override
    public void setValue(SImageValue value) {
        this.value = value.clone(getControlId());
        // The fallback URL may itself be null, which clears the view.
        String useValue = !this.value.isEmpty() ? this.value.getPath() : getDefaultImageUrl();
        loadImage(useValue);
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    public void loadImage(String path) {
        if (Objects.equals(path, this.path)) {
            return;
        }
        this.path = path;

        if (path == null) {
            setImageDrawable(null);
            GlideApp.with(this).clear(this);
        } else if (path.startsWith("drawable://")) {
            String drawableRedId = path.substring("drawable://".length());
            int resId = 0;
            try {
                resId = Integer.parseInt(drawableRedId);
            } catch (NumberFormatException e) {
                Timber.e(e);
                return;
            }
            // waitForLayout waits for the view's measured size before loading, and clearOnDetach
            // releases the request when the view is detached.
            GlideApp.with(this).load(resId).into(this).waitForLayout().clearOnDetach();
        } else {
            GlideApp.with(this).load(path).into(this).waitForLayout().clearOnDetach();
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
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * The view is configured here but shows nothing until setValue or clear is called.
     */
    public static SImageView createView(Context context, Image image) {
        SImageView v = new SImageView(context);
        v.setControlId(image.getControlId());
        v.setFrame(image.getFrame());
        v.setScaleType(image.getImageScaleType());
        v.setDefaultImageUrl(image.getImageUrl());
        return v;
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
        SImageValue value = getValue();
        // With no value set yet, only the fallback image can be shown.
        if (value == null) {
            loadImage(getDefaultImageUrl());
            return;
        }
        value.setEmpty(true);
        setValue(value);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public String getDefaultImageUrl() {
        return defaultImageUrl;
    }

    public void setDefaultImageUrl(String defaultImageUrl) {
        this.defaultImageUrl = defaultImageUrl;
    }
}
