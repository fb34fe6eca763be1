// Stand-in for zxing's CaptureActivity (the camera scanner): no camera decoding here. It finishes at once with
// RESULT_CANCELED, unless a test has handed it a scan with setNextResult: then it answers that scan the way the
// callers read it (SCAN_RESULT, SCAN_RESULT_FORMAT) and stores it in the history when asked to (SAVE_HISTORY).
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryManager;

public class CaptureActivity extends Activity {
    private static Result nextResult;

    public static synchronized void setNextResult(Result result) {
        nextResult = result;
    }

    private static synchronized Result takeNextResult() {
        Result result = nextResult;
        nextResult = null;
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Result result = takeNextResult();
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            if (getIntent().getBooleanExtra("SAVE_HISTORY", false)) {
                new HistoryManager(this).addHistoryItem(result);
            }
            Intent data = new Intent(getIntent().getAction());
            data.putExtra("SCAN_RESULT", result.getText());
            data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
