/*
 * An abstract image input field that shows either a placeholder icon, held in a layer of its
 * background, or an image loaded by Glide and clipped to rounded corners. showImage starts a load
 * into this view and hides the icon, both Glide callbacks keep it hidden, and hideImage cancels
 * the request and shows the icon again. The drawable state gains a required state while the field
 * is required and the subclass's getValue result is null or fails the emptiness check. The icon's
 * tint is picked from that state together with enabled. Clicks are debounced and passed to the
 * onClickInternal hook, and onDestroyView drops all three listeners.
 */
package com.solrafen.snappii.ui.view.styled;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.imageloader.FixedSizeDrawable;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.imageloader.Photo;
import com.solrafen.snappii.imageloader.Tinter;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.ui.view.CustomViewStates;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import timber.log.Timber;

@SuppressLint("AppCompatCustomView")
public abstract class ImageIconInputView<V extends SValue> extends ImageView implements View.OnClickListener,
        RequestListener<Drawable>, ViewLifecycleListener, SCanBeChanged, SClickable, SView<V> {

    /**
     * Last path given to showImage, used to skip reloading the same path; hideImage resets it to
     * null so that path can be loaded again.
     */
    private String path;

    private boolean required;
    private UserInputListener userInputListener;

    /**
     * Resource id now in the icon layer; 0 until an icon is set, and initIconResourceId skips
     * rebuilding when asked for the same id.
     */
    private int backgroundIconResource;

    private SnappiiFrame frame;
    private String controlId;
    /**
     * Starts as DUMMY, but onDestroyView sets it to null, so notifyViewListener checks for null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    protected SButtonListener sButtonClickListener = null;

    /**
     * Created on first clipped draw and reset and reused on later draws.
     */
    private Path mClipPath;

    /**
     * Time of the last accepted click in milliseconds; starting at 0 lets the first click through.
     */
    private long lastClickMills = 0;

    /**
     * Content box inside the padding, refilled on each clipped draw.
     */
    private final RectF mDstRect = new RectF();

    private int cornerRadius = 0;

    public ImageIconInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setAdjustViewBounds(true);
        setScaleType(ScaleType.CENTER_CROP);
        setOnClickListener(this);
        // getCustomBackground casts this background to LayerDrawable, and the icon methods look up
        // its icon layer, so this resource must be a layer list with that layer id.
        setBackgroundResource(R.drawable.image_input_background_with_icon);

        // Corner radius of the field, inset by half of the border width
        cornerRadius = (int) (getResources().getDimensionPixelSize(R.dimen.input_field_corner_radius) - getResources().getDimensionPixelSize(R.dimen.input_field_border_width) / 2f);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean viewEnabled) {
        this.setEnabled(viewEnabled);
    }


    /**
     * No-op hook for subclasses; it gets only the clicks that pass the 500 ms debounce in onClick.
     */
    protected void onClickInternal(View v) {

    }

    /**
     * Redraws only when initIconResourceId actually swapped the icon, so repeating the same id
     * costs nothing.
     */
    public void setIconResourceId(int iconResourceId) {
        if (initIconResourceId(iconResourceId)) {
            refreshDrawableState();
            invalidate();
        }
    }

    /**
     * Returns false and changes nothing for id 0 or the id already shown; otherwise it swaps the
     * layer without redrawing, which setIconResourceId adds.
     */
    public boolean initIconResourceId(int iconResourceId) {
        if (iconResourceId != 0 && iconResourceId != backgroundIconResource) {
            Drawable iconDrawable = getIconById(iconResourceId);
            Drawable oldIcon = getCustomBackground().findDrawableByLayerId(R.id.image_input_icon_layer);
            // Copying the old layer's state lets the new icon take the current required or enabled
            // tint at once, without waiting for the next drawable state refresh.
            if (oldIcon != null) {
                iconDrawable.setState(oldIcon.getState());
            }
            getCustomBackground().setDrawableByLayerId(R.id.image_input_icon_layer, iconDrawable);
            backgroundIconResource = iconResourceId;
            return true;
        }
        return false;
    }

    private Drawable getIconById(int resourceId) {
        // The icon is forced to this square size by FixedSizeDrawable, then tinted by the state
        // list below.
        int size = getResources().getDimensionPixelOffset(R.dimen.input_icon_size);

        int disabledColor = getResources().getColor(R.color.disabled_input_border_color);
        int requiredColor = getResources().getColor(R.color.required_input_border_color);
        int validColor = getResources().getColor(R.color.normal_input_border_color);

        // Matched in order, first match wins: required and enabled give the required color,
        // enabled alone the normal color, required while disabled the disabled color. The wild
        // card catches the rest, so a field that is neither required nor enabled also gets the
        // disabled color.
        final int[][] states = new int[][]{
                new int[]{R.attr.state_required, android.R.attr.state_enabled},
                new int[]{-R.attr.state_required, android.R.attr.state_enabled},
                new int[]{R.attr.state_required}, // disabled
                StateSet.WILD_CARD,
        };

        final int[] colors = new int[]{
                requiredColor,
                validColor,
                disabledColor,
                disabledColor
        };

        ColorStateList state = new ColorStateList(states, colors);

        Drawable originalDrawable = ContextCompat.getDrawable(getContext(), resourceId).mutate();
        Drawable drawable = new FixedSizeDrawable(originalDrawable.getConstantState().newDrawable(), size, size);
        drawable = Tinter.tint(drawable, state);

        return drawable;
    }

    /**
     * A null path or the path already shown returns at once, so calling this twice with one path
     * does not restart the load.
     */
    public void showImage(String newPath) {
        if (newPath == null || newPath.equals(path)) {
            //Nothing to do here
            return;
        }

        this.path = newPath;

        showIcon(false); // we are going to show image, and we should hide default icon

        Photo photo = getPhoto(newPath);

        // Shows the placeholder color while loading and the error color on failure, and reports
        // back through this listener. clearOnDetach clears the request when the view leaves the
        // window, and waitForLayout holds the load until the view has a size.
        GlideApp.with(getContext())
                .load(photo)
                .placeholder(R.color.placeholder_color)
                .error(R.color.error_color)
                .listener(this)
                .into(this)
                .clearOnDetach()
                .waitForLayout();
    }

    /**
     * Only remote paths on the S3 host that contain "_orig" get a preview: the text before the
     * first "_orig" plus "_thumb.jpg", so a name "abc_orig.jpg" yields "abc_thumb.jpg". Local
     * files and other hosts get a null preview.
     */
    private Photo getPhoto(String path) {
        String photoPreviewUrl = null;
        String photoUrl = path;

        if (!FileUtils.isLocalFile(photoUrl)) {
            // Remote S3 originals have a "_thumb.jpg" preview next to them
            if (photoUrl.contains("s3.amazonaws.com")) {
                if (photoUrl.contains("_orig")) {
                    String photoPreview = photoUrl.split("_orig")[0] + "_thumb.jpg";
                    photoPreviewUrl = photoPreview;
                }
            }
        }

        return new Photo(photoUrl, photoPreviewUrl);
    }

    public void showIcon(boolean show) {
        // Changing alpha instead of removing the layer keeps it in place for initIconResourceId to
        // swap later.
        int alpha = show ? 255 : 0;
        getCustomBackground().findDrawableByLayerId(R.id.image_input_icon_layer).setAlpha(alpha);
        refreshDrawableState();
    }

    public void hideImage() {
        // Reset first so a later showImage with the old path reloads it instead of returning
        // early.
        path = null;
        GlideApp.with(getContext()).clear(this);
        setImageDrawable(null);
        // Removes any color filter, including the grayscale set while disabled.
        clearColorFilter();
        showIcon(true);
    }

    public void setRequired(boolean required) {
        this.required = required;
        // The refresh makes onCreateDrawableState run again, so the required state and the icon
        // tint follow the new flag.
        this.refreshDrawableState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Skipping an unchanged value avoids rebuilding the color filter.
        if (enabled == isEnabled()) {
            return;
        }
        setImageEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    private void setImageEnabled(boolean enabled) {
        if (!enabled) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 renders the image in grayscale while disabled.
            matrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            clearColorFilter();
        }
    }

    protected void notifyUserInputListener() {
        if (userInputListener != null)
            userInputListener.onUserInput();
    }

    protected void notifyViewListener(V value) {
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot makes room for the required state that mergeDrawableStates writes into
        // this array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * Replaces the normal ImageView drawing so the image is clipped to the field's rounded
     * corners.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final Drawable drawable = getDrawable();

        if (drawable == null) {
            return; // nothing to draw
        }

        if (drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;     // nothing to draw (empty bounds)
        }

        Matrix transformation = getImageMatrix();

        //draw not transformed image
        if (transformation == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
            drawable.draw(canvas);
        } else {
            int saveCount = canvas.getSaveCount();
            canvas.save();

            // In view-local coordinates: a 100 x 80 view with 4 px padding on every side gives (4,
            // 4, 96, 76).
            mDstRect.set(getPaddingLeft(),
                    getPaddingTop(),
                    getRight() - getLeft() - getPaddingRight(),
                    getBottom() - getTop() - getPaddingBottom());

            prepareClipPath();

            // The clip is set before the translate, so it stays in view coordinates while the
            // image is shifted and transformed inside it.
            canvas.clipPath(mClipPath);

            canvas.translate(getPaddingLeft(), getPaddingTop());
            if (transformation != null) {
                canvas.concat(transformation);
            }
            drawable.draw(canvas);

            // Restoring to the saved count drops the clip, translate and matrix for later drawing.
            canvas.restoreToCount(saveCount);
        }
    }

    private void prepareClipPath() {
        if (mClipPath == null) {
            mClipPath = new Path();
        }

        mClipPath.reset();

        final float cornerRadius = this.cornerRadius;

        // Uses the border-inset radius worked out in init, so the image corners sit inside the
        // field border.
        mClipPath.addRoundRect(mDstRect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    private LayerDrawable getCustomBackground() {
        return (LayerDrawable) getBackground();
    }

    // A required field stays in the required state while its value is missing or fails the emptiness check
    protected boolean needRequiredState() {
        if (!required) {
            return false;
        }

        V value = getValue();

        if (value == null) {
            return true;
        } else {
            // A status other than 0 means the emptiness check failed, so the field stays in the
            // required state.
            return ValidationsFactory.empty().validate(getValue()).getStatus() != 0;
        }
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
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
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener viewListener) {
        this.sViewListener = viewListener;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    protected SViewListener getSViewListener() {
        return sViewListener;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        this.sButtonClickListener = listener;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        if (e != null) {
            logRootCauses(e);
            Timber.e(e, "Load failed for: %s", model);
        } else {
            Timber.e("Load failed for: %s", model);
        }
        showIcon(false);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // the image is shown, so keep the icon hidden
        showIcon(false);
        // Returning false lets Glide put the loaded drawable into this view.
        return false;
    }

    public void logRootCauses(GlideException e) {
        // Each root cause is logged at info level with its position, for example "(2 of 3)".
        List<Throwable> causes = e.getRootCauses();
        int size = causes.size();
        for (int i = 0; i < size; i++) {
            Timber.i(causes.get(i), "Request failed, root cause (" + (i + 1) + " of " + size + ")");
        }
    }

    @Override
    public void onClick(View v) {
        // ignore repeated clicks within 500 ms
        long now = System.currentTimeMillis();
        // A click less than 500 ms after the last accepted one is dropped and does not update the
        // timestamp.
        if (now - lastClickMills < 500) {
            return;
        }
        lastClickMills = now;

        onClickInternal(v);
    }

    @Override
    public void onDestroyView() {
        setSButtonClickListener(null);
        setUserInputListener(null);
        setSViewListener(null);
    }
}
