/*
 * Encodes data carried by an intent into a code image, saved as a new timestamped PNG in the app's
 * code storage, and fills an SCodeValue from the result. setHandler must be called before
 * encodeFrom, or results are silently dropped. encodeFrom records the value and file that
 * onCompleted later reads when the encoding task calls back. A missing file, result or value is
 * reported to the handler as null.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.scanner.DecodeResult;
import com.solrafen.snappii.scanner.EncodeCodeAsyncTask;
import com.solrafen.snappii.scanner.ResultHandler;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.values.SCodeValue;

import java.io.File;

public class EncodeCodeHelper implements ResultHandler {
    private File file = null;
    private AsyncHandler<SCodeValue> handler = null;
    private SCodeValue value;

    public void setHandler(AsyncHandler<SCodeValue> handler) {
        this.handler = handler;
    }

    /**
     * @param data    intent passed to the encoding task
     * @param frame   its width and height set the output image size; may be null
     */
    public void encodeFrom(Context context, SCodeValue value, Intent data, SnappiiFrame frame) {
        this.value = value;
        // The name is the current time in milliseconds plus ".png", so two calls in the same
        // millisecond ask for the same name.
        file = InternalStorageProvider.getInstance().getAppStorage().codes().newFile(Long.toString(System.currentTimeMillis()) + ".png");
        if (file == null) {
            // With no file the null result is reported synchronously and no task runs.
            if (handler != null) {
                handler.onSuccess(null);
            }
            return;
        }
        String outPath = file.getPath();
        // Without a frame the task picks its own image size; with one, the frame dimensions are
        // truncated to int, e.g. 120.7 becomes 120.
        if (frame == null) {
            EncodeCodeAsyncTask task = new EncodeCodeAsyncTask(context, outPath, this);
            task.execute(data);
        } else {
            int width = (int) frame.getWidth();
            int height = (int) frame.getHeight();
            EncodeCodeAsyncTask task = new EncodeCodeAsyncTask(context, outPath, width, height, this);
            task.execute(data);
        }
    }

    @Override
    public void onCompleted(DecodeResult result) {
        if (handler == null) {
            return;
        }

        // file and value belong to the latest encodeFrom call, so a second call before this
        // callback overwrites what the first task will fill.
        if (result == null || file == null || value == null) {
            handler.onSuccess(null);
            return;
        }

        // The value is marked non-empty and given the decoded text, the saved image path and
        // whether the code is a QR code.
        value.setEmpty(false);
        value.setTextValue(result.getCodeData());
        value.setPath(file.getPath());
        value.setQrCode(result.isQrCode());

        handler.onSuccess(value);
    }
}
