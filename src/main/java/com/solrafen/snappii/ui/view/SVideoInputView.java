/*
 * Video input control. A tap is passed to the button click listener. A matching, successful
 * activity result copies the returned video into app media storage, makes a JPEG thumbnail, stores
 * the value and reports user input. The value is held as a clone and handed out as a clone.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.google.common.io.ByteStreams;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SVideoValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class SVideoInputView extends ImageIconInputView<SVideoValue> implements SView<SVideoValue>, WaitActivityResult {

    private SVideoValue value;

    public static SVideoInputView createView(Context context, VideoInput config) {
        SVideoInputView view = new SVideoInputView(context);
        view.setScaleType(config.getImageScaleType());
        view.setControlId(config.getControlId());
        view.setFrame(config.getFrame());
        view.videoInput = config;
        view.setRequired(config.isRequired());
        return view;
    }

    /**
     * Set by createView with the control config.
     */
    VideoInput videoInput;

    public SVideoInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        initIconResourceId(com.snappii_corp.task_manager.R.drawable.ic_videocam_black_48dp);
    }

    /**
     * Null until a value has been set.
     */
    @Override
    public SVideoValue getValue() {
        return value != null ? value.clone(getControlId()) : null;
    }

    /**
     * An empty value shows the camera icon. Otherwise the thumbnail of the value passed in is
     * shown. The listener is always notified afterwards.
     */
    @Override
    public void setValue(SVideoValue value) {
        this.value = value.clone(getControlId());
        if (this.value.isEmpty()) {
            hideImage();
            setIconResourceId(com.snappii_corp.task_manager.R.drawable.ic_videocam_black_48dp);
        } else {
            showImage(value.getThumbnail());
        }
        notifyViewListener(this.value);
    }

    /**
     * Acts only for this control id and RESULT_OK. The method returns false in every case.
     */
    @SneakyThrows
    @Override
    public boolean onActivityResult(SBundle sBundle) {
        if (getControlId().equals(sBundle.getControlId()) && sBundle.getResultCode() == Activity.RESULT_OK) {
            final Uri videoUri = sBundle.getData().getData();

            final InternalStorageProvider storageProvider = InternalStorageProvider.getInstance();
            // The copied file is named from the control id plus ".mp4".
            final File mediumOutputVideoFile = storageProvider.getAppStorage().media()
                    .newFile("" + getControlId() + ".mp4");
            final ContentResolver contentResolver = getContext().getContentResolver();
            // If the copy fails, the error is logged and the method returns before the value
            // changes.
            try {
                InputStream in = contentResolver.openInputStream(videoUri);
                OutputStream out = new FileOutputStream(mediumOutputVideoFile);
                ByteStreams.copy(in, out);
                out.close();
            } catch (Exception e) {
                Timber.e(e);
                return false;
            }

            SVideoValue videoValue = new SVideoValue(getControlId());
            videoValue.setEmpty(false);
            videoValue.setPath(Uri.fromFile(mediumOutputVideoFile).getPath());

            hideImage();

            // The thumbnail is made from the copied file. When it is null, the value has no
            // thumbnail and setValue shows no image.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoValue.getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);

            if (thumb != null) {
                FileOutputStream out = null;
                try {
                    // The base name gets the current time in milliseconds appended, so control
                    // "v1" gives "v1" followed by the millis and ".jpg".
                    String thumbName = FilenameUtils.getBaseName(videoValue.getPath())
                            + Long.toString(System.currentTimeMillis());
                    File thumbFile = storageProvider.getAppStorage().thumbnails()
                            .newFile(thumbName + ".jpg");

                    out = new FileOutputStream(thumbFile);
                    // JPEG quality is 80.
                    thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    videoValue.setThumbnail(thumbFile.getAbsolutePath());
                } catch (IOException ex) {
                    Timber.e(ex, "on creating thumbnail");
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }

            setValue(videoValue);
            notifyUserInputListener();
        }
        return false;
    }

    @Override
    protected void onClickInternal(View view) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    /**
     * Replaces the value with a new empty one, which brings back the camera icon.
     */
    public void clear() {
        SVideoValue value = new SVideoValue(getControlId());
        value.setEmpty(true);
        setValue(value);
    }
}
