/*
 * Exposes a small set of methods to page scripts as the global object Android and forwards them to
 * a listener set later. Calls from the script are answered directly, without moving to the UI
 * thread.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

class PreloadJsInterface {
    private WebAppListener webAppListener;

    @SuppressLint("AddJavascriptInterface")
    PreloadJsInterface(WebView view) {
        // Registers at construction, so the page can call these methods once it loads.
        view.addJavascriptInterface(this, "Android");
    }

    @JavascriptInterface
    public String getPdfPath() {
        if (webAppListener != null) {
            return webAppListener.pathRequested();
        }
        return "";
    }

    /**
     * Returns true only when none of the five flags checked by isAnythingPermitted is false; the
     * result does not depend on whether a listener is set.
     */
    @JavascriptInterface
    public boolean reportPdfInfo(String json) {
        PdfInfo info = PdfInfo.fromJson(json);
        if (webAppListener != null) {
            webAppListener.reportPdfInfo(info);
        }
        return !info.permissions.isAnythingPermitted();
    }

    @JavascriptInterface
    public void requestPassword(String callback) {
        if (webAppListener != null) {
            webAppListener.requestPassword(callback);
        }
    }

    public void setWebAppListener(WebAppListener webAppListener) {
        this.webAppListener = webAppListener;
    }

    interface WebAppListener {
        String pathRequested();

        void requestPassword(String callback);

        void reportPdfInfo(PdfInfo info);
    }
}
