/*
 * Shows a help page in a full-screen dialog that holds a WebView. The caller passes the address
 * through setHelpPath before the dialog is shown. onCreateView sets up the WebView and queues the
 * page load, and onResume stretches the dialog window to the size of the display.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.snappii_corp.task_manager.R;

public class HelpView extends DialogFragment {
    private WebView webView;
    private String helpPath;

    /**
     * Inflates the layout, sets up the WebView and removes the dialog title; the page itself loads
     * later, from the posted task.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pdf_form_help_dialog, container, false);
        webView = (WebView) view.findViewById(R.id.web_view);

        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);

        // On API 16 and up, where these settings exist, pages opened from file URLs may not read
        // other files or content from other origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Remote inspection of the WebView is switched on only on API 19 and up, and only when the
        // installed app carries the debuggable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Posting delays the load until after this method returns, and helpPath is read at that
        // moment, so setHelpPath must have been called by then; a null path makes Uri.parse throw.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(Uri.parse(helpPath).toString());
            }
        });

        Window window = getDialog().getWindow();
        // The no-title feature must be requested before the dialog sets its content, and the
        // dialog does that after onCreateView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so the window follows the current display size, for example
        // 1080 by 1920 pixels, including after a rotation.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        getDialog().getWindow().setLayout(width, height);
    }

    public void setHelpPath(String helpPath) {
        this.helpPath = helpPath;
    }
}
