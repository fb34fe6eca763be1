/*
 * Renders scanned code data back into a barcode or QR image on a background thread and writes it
 * to a PNG file. doInBackground reads the contents and format extras from the first Intent.
 * CodeBitmapEncoder turns them into a black-and-white bitmap with ZXing's MultiFormatWriter, and
 * getEncodeBitmap saves that bitmap as a PNG at the target path. onPreExecute shows a progress
 * dialog, onPostExecute dismisses it and passes the result to ResultHandler on the UI thread.
 * Failures inside getEncodeBitmap produce a null result instead of an exception.
 */
package com.solrafen.snappii.scanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class EncodeCodeAsyncTask extends AsyncTask<Intent, Void, DecodeResult> {
    private static final String TAG = EncodeCodeAsyncTask.class.getSimpleName();
    /**
     * Both colours are fully opaque ARGB values, matching the ARGB_8888 bitmap built in
     * encodeAsBitmap.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
	private Context context;
    private ResultHandler resultHandler;
	private int width;
	private int height;
    private ProgressDialog dialog;
    private String filePath;


    /**
     * Without explicit sizes, the image is a square whose side comes from the display (see
     * getDefaultSize).
     */
    public EncodeCodeAsyncTask(Context context, String targetFilePath, ResultHandler resultHandler) {
        this.context = context;
        this.resultHandler = resultHandler;
        this.filePath = targetFilePath;
        width = getDefaultSize(context);
        height = width;
    }

	/**
	 * The chained constructor still queries the display; the explicit width and height then
	 * overwrite that default.
	 */
	public EncodeCodeAsyncTask(Context context, String targetFilePath, int width, int height, ResultHandler resultHandler) {
        this(context, targetFilePath, resultHandler);
		this.width = width;
		this.height = height;
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            // If showing the dialog throws, the failure is only logged. dialog stays null and
            // onPostExecute skips dismissing it.
            dialog = ProgressDialog.show(context, "", "", true);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    @Override
    protected DecodeResult doInBackground(Intent... params) {
        DecodeResult results = null;
        // Only the first Intent is used. With no Intent the result is null.
        if (params != null && params.length != 0) {
            Intent intent = params[0];
            String contents = intent.getStringExtra("SCAN_RESULT");
            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
            results = getEncodeBitmap(contents, format);
        }
        return results;
    }

    @Override
    protected void onPostExecute(DecodeResult decodeResult) {
        super.onPostExecute(decodeResult);
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
        // The handler is called even when decodeResult is null, so it must accept null.
        resultHandler.onCompleted(decodeResult);
    }

    private DecodeResult getEncodeBitmap(String contents, String format) {
        DecodeResult decodeResult = null;
        FileOutputStream stream = null;
        try {
            // BarcodeFormat.valueOf throws on a null or unknown name. The empty catch below turns
            // that, like any encoding or file error, into a null result.
            Bitmap bitmap = new CodeBitmapEncoder(BarcodeFormat.valueOf(format), contents, width, height).encodeAsBitmap();
            if (bitmap != null) {
                stream = new FileOutputStream(filePath);
                // PNG is lossless, so the compressor ignores the quality value 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                bitmap.recycle();
                final String QR_CODE = BarcodeFormat.QR_CODE.toString();
                // The format name is compared as a string: "QR_CODE" gives true, while "EAN_13"
                // gives false.
                final boolean isQrCode = QR_CODE.equals(format);
                decodeResult = new DecodeResultImpl(isQrCode, contents);
            }

        } catch (Exception e) {
        } finally {
            // The stream is closed here whether writing succeeded or failed. A close error is only
            // logged and does not change the result.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        return decodeResult;
    }

    private int getDefaultSize(Context context) {
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();
        // For example, a 1080x1920 display gives 1080 * 7 / 8 = 945 pixels. Multiplying before
        // dividing keeps integer division from truncating the factor to zero.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 7 / 8;
        return smallerDimension;
    }

    private class CodeBitmapEncoder {
        private final BarcodeFormat format;
        private final String data;
        private final int width;
        private final int height;

        public CodeBitmapEncoder(BarcodeFormat format, String data, int width, int height) {
            this.format = format;
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public Bitmap encodeAsBitmap() throws WriterException {
            String contentsToEncode = data;
            // Null contents give a null bitmap, which getEncodeBitmap reports as a null result
            // without writing a file.
            if (contentsToEncode == null) {
                return null;
            }
            Map<EncodeHintType, Object> hints = null;
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // The UTF-8 character-set hint lets non-ASCII contents be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            BitMatrix result;
            try {
                result = new MultiFormatWriter().encode(contentsToEncode, format, width, height, hints);
            } catch (IllegalArgumentException iae) {
                // Unsupported format
                return null;
            }
            // The bitmap is sized from the returned matrix, not from the requested size. These
            // locals shadow the fields.
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Pixels are stored row by row, so pixel (x, y) sits at y * width + x. For
                // example, with width 100, (3, 2) lands at index 203.
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }

    /**
     * Immutable holder for the QR flag and the encoded text, handed to ResultHandler.
     */
    private static class DecodeResultImpl implements DecodeResult {
        private final boolean isQrCode;
        private final String codeData;

        public DecodeResultImpl(boolean qrCode, String codeData) {
            isQrCode = qrCode;
            this.codeData = codeData;
        }

        @Override
        public boolean isQrCode() {
            return isQrCode;
        }

        @Override
        public String getCodeData() {
            return codeData;
        }
    }

}
