/*
 * Form input that holds one image value, either a photo or a drawing, and shows it in an
 * icon-style view. createView builds it from a control config: a DrawingInput gets type 2 and
 * anything else type 1, and a BasePhotoInput also supplies the resolution used for compression.
 * Clicks go to the button click listener. The launched activity's result comes back through
 * onActivityResult, which turns a camera path, a library Uri or a drawing Uri into a file path.
 * That path goes to setResult, which passes a new value through setValue and then tells the user
 * input listener. Brush color and size persist between drawings and are saved through getState and
 * loadState only for type 2.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.BasePhotoInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.Scalable;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.MultiplePhotoInput.MultiplePhotoPresenter;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.values.SImageValue;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SImageInputView extends ImageIconInputView<SImageValue>
    implements View.OnClickListener, HasSerializableState, SCanBeChanged, SCanBeCleared, SView<SImageValue>, WaitActivityResult {
    /**
     * setValue never stores null here, and getValue, isEmpty and clear all read this field.
     */
    private SImageValue value = SImageValue.createEmpty();
    /**
     * 1 for photo and 2 for drawing. It picks the icon and decides whether getState and loadState
     * do anything.
     */
    private int type;
    private int brushColor = Color.BLACK;
    private float brushSize = 10f;
    /**
     * Resolution setting from BasePhotoInput. 0 means photos are stored as they are, without
     * compression; see needCompression.
     */
    private int resolution = 0;

    public SImageInputView(Context context, int type) {
        super(context);
        init(type);
    }

    private void init(int type) {
        this.type = type;
        int iconResourceId = 2 == this.type ? R.drawable.ic_input_drawing :
            R.drawable.ic_input_photo;
        initIconResourceId(iconResourceId);
    }

    public int getType() {
        return type;
    }

    public static SImageInputView createView(Context context, Control control) {
        // 1 = photo input, 2 = drawing input
        int type = 1;
        if (control instanceof DrawingInput) {
            type = 2;
        }

        SImageInputView v = new SImageInputView(context, type);
        v.setControlId(control.getControlId());
        v.setFrame(control.getFrame());

        ImageView.ScaleType defaultScaleType = ImageView.ScaleType.FIT_XY;
        // Controls that are not Scalable stretch the image with FIT_XY.
        ImageView.ScaleType scaleType = (control instanceof Scalable) ? ((Scalable) control).getImageScaleType() : defaultScaleType;
        v.setScaleType(scaleType);

        if (control instanceof FormInput) {
            v.setRequired(((FormInput)control).isRequired());
        }

        if (control instanceof BasePhotoInput) {
            v.resolution = ((BasePhotoInput) control).getResolution();
        }

        return v;
    }

    public SImageValue getValue() {
        // Returns a copy stamped with this view's control id, so edits by the caller do not reach
        // the stored value until it is passed back to setValue.
        return (value != null ? value.clone(getControlId()) : null);
    }

    public void setValue(SImageValue value) {
        if (value == null) {
            this.value = SImageValue.createEmpty();
            this.value.setControlId(getControlId());
        } else {
            // Cloning under the current control id ties the stored value to this view, even if it
            // came from another control.
            this.value = value.clone(getControlId());
        }

        String path = this.value.getPath();
        // A value marked empty hides the image even if it still carries a path.
        if (this.value.isEmpty() || StringUtils.isBlank(path)) {
            hideImage();
        } else {
            showImage(path);
        }

        notifyViewListener(this.value);
    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    public boolean isEmpty() {
        return (value == null || value.isEmpty());
    }

    public boolean onActivityResult(SBundle bundle) {
        // A result for another control is not claimed: it returns false and leaves the value
        // alone.
        if (!getControlId().equals(bundle.getControlId())) {
            return false;
        }
        if (bundle.getResultCode() != Activity.RESULT_OK) {
            // A cancelled or failed result is claimed with true, and the current value is kept.
            return true; // Cancel operation
        }
        Bundle res = bundle.getBundle();
        // The result type comes from the extras. An unknown or missing type matches no case and
        // still returns true.
        switch (res.getString("activityResultType", "")) {
            case "takePhotoOption": {
                String path = res.getString(MediaStore.EXTRA_OUTPUT);
                if (path != null) {
                    handleResult(new File(path));
                }
            }
            break;
            case "chooseLibraryOption":
                // A library pick arrives as a content Uri and is first copied into the app's
                // pictures storage, so the stored path is a local file.
                File file = copyPictureFromLibrary(bundle.getData().getData());
                if (file != null) {
                    handleResult(file);
                }
                break;
            case "drawPhotoOption": {
                Bundle drawingResult = bundle.getData().getExtras();
                if (drawingResult != null) {
                    String uri = drawingResult.getString("image_uri", "");
                    // Brush settings from the drawing screen are kept, so the next drawing starts
                    // with them.
                    brushSize = bundle.getData().getExtras().getFloat("stroke_width", brushSize);
                    brushColor = bundle.getData().getExtras().getInt("brush_color", brushColor);
                    // Drawing results skip compression, and a blank uri gives an empty value.
                    setResult(uri);
                }
            }
            break;
        }
        return true;
    }

    private void setResult(String path) {
        SImageValue value = new SImageValue();
        value.setPath(path);
        // An empty path marks the value empty, so setValue hides the image.
        value.setEmpty(StringUtils.isEmpty(path));
        setValue(value);
        // setValue has already notified the view listener, so the user input listener sees the new
        // value.
        notifyUserInputListener();
    }

    private void handleResult(File file) {
        if (needCompression()) {
            compressPhoto(file);
        } else {
            setResult(file.getAbsolutePath());
        }
    }

    private void compressPhoto(File in) {
        // The resolution setting becomes a maximum pixel size for Compressor, and the compressed
        // copy goes to a new timestamp-named jpg. On IOException the error is logged and the value
        // stays unchanged.
        int maxSize = MultiplePhotoPresenter.getResolutionInPx(resolution);
        final File out = getImageFile();
        String fileOut = null;
        try {
            fileOut = new Compressor().setMaxSize(maxSize).compressToFile(in, out).getAbsolutePath();
        } catch (IOException e) {
            Timber.e(e);
            return;
        }

        setResult(fileOut);
    }

    private boolean needCompression() {
        return resolution > 0;
    }

    private File getImageFile() {
        final File outPutFile = InternalStorageProvider.getInstance().getAppStorage().pictures()
                .newFile(Long.toString(System.currentTimeMillis()) + ".jpg");
        return outPutFile;
    }

    private File copyPictureFromLibrary(Uri uri) {
        final File photoFile = getImageFile();
        if (photoFile == null) {
            return null;
        }
        try {
            InputStream input = getContext().getContentResolver().openInputStream(uri);
            FileUtils.writeStreamToFile(input, photoFile);
            return photoFile;
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    public void clear() {
        // Clearing works on a copy and goes through setValue, so the image is hidden and the view
        // listener is notified. Brush settings then return to their starting values.
        SImageValue value = getValue();
        value.setEmpty(true);
        value.setPath(null);
        value.setTextValue(null);
        setValue(value);
        brushSize = 10f;
        brushColor = Color.BLACK;
    }

    public void setEnabled(boolean enabled) {
        // Acts only on a real change and keeps the value's enabled flag in step with the view.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (value != null) {
                value.setEnabled(enabled);
            }
        }
    }

    public int getBrushColor() {
        return brushColor;
    }

    public float getBrushSize() {
        return brushSize;
    }

    @Override
    public Serializable getState() {
        // Photo inputs have nothing to save, so null is returned.
        if (type != 2) {
            return null;
        }

        ImageInputState state = new ImageInputState();
        state.brushColor = brushColor;
        state.brushSize = brushSize;
        return state;
    }

    @Override
    public void loadState(Serializable savedState) {
        if (type != 2) {
            return;
        }

        // Any other saved object is ignored, and the current brush settings stay.
        if (savedState instanceof ImageInputState) {
            ImageInputState state = (ImageInputState) savedState;
            brushColor = state.brushColor;
            brushSize = state.brushSize;
        }
    }

    /**
     * Serializable holder for the brush settings of a drawing input.
     */
    static class ImageInputState implements Serializable {
        private static final long serialVersionUID = -2436137255665191863L;
        int brushColor;
        float brushSize;
    }
}
