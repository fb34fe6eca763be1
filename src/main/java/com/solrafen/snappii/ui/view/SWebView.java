/*
 * Shows one configured web control as an embedded browser for a remote page, an inline HTML
 * string, a PDF, or an unpacked HTML bundle from a zip. The constructor fixes the WebView
 * settings, and setValue then takes one of two paths: a cached or downloaded bundle through
 * showHtmlBundle, or startBrowser directly. startBrowser reads the value to pick a load target,
 * opens a progress dialog, attaches the JsApi bridge with its work folder, and installs clients
 * that route mail, store and off-site links outside the view. The value must be set before
 * startBrowser, getWorkFolder or checkHTMLBundleExisting run, because each of them reads it
 * without a null check.
 */
package com.solrafen.snappii.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.api.JsApi;
import com.solrafen.snappii.asynctask.FileDownloadTask;
import com.solrafen.snappii.asynctask.HTMLBundleDownloader;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SWebViewValue;

import java.io.File;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * View to display html web page or image or something.
 */
public class SWebView extends WebView implements ActivityLifecycleListener, BackButtonListener, SView<SWebViewValue>, WaitActivityResult {

    private String controlId;

    /**
     * Looked up from the app config by control id in init, so the id must exist in the config or
     * construction fails.
     */
    private SnappiiFrame frame;

    /**
     * Source description for the page; stays null until setValue, which every loading path reads.
     */
    private SWebViewValue value;

    /**
     * Bridge object exposed to page scripts as "SnappiiDroid"; recreated on each startBrowser call
     * and null before the first one.
     */
    private JsApi jsApi;

    /**
     * Host of the last URL loaded by startBrowser, used by isOwnSite to keep same-site links
     * inside the view; null for inline HTML or before any load.
     */
    private String ownHost;

    /**
     * Only read and cleared in setValue, where it makes exactly one call store the value without
     * reloading.
     */
    private boolean isJsApiResume;

    /**
     * Horizontal loading dialog, shown by startBrowser and dismissed through removeProgressDialog
     * once progress reaches 100.
     */
    ProgressDialog progressDialog;

    public SWebView(Context context, String controlId) {
        super(context);

        init(context, controlId);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context, String controlId) {
        this.controlId = controlId;
        // Throws if the config has no control with this id, since the lookup result is used
        // without a check.
        this.frame = SnappiiApplication.getConfig().getControlById(controlId).getFrame();
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = getSettings();
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);

        // JavaScript and DOM storage are required because pages talk to the app through the JsApi
        // interface added in startBrowser.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkLoads(false);
        settings.setBlockNetworkImage(false);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP subresources on API 21 and
            // above.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        setScrollBarStyle(SCROLLBARS_INSIDE_INSET);

        setWebChromeClient(new WebChromeClient());

        getSettings().setPluginState(WebSettings.PluginState.ON);

        // A plain client makes links load inside this view; startBrowser replaces it unless the
        // value is a new web tab.
        setWebViewClient(new WebViewClient());

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewUtils.processInnerScroll(SWebView.this, event);
                // Returning false leaves the event to the WebView, so zooming and scrolling still
                // work after the inner-scroll handling.
                return false;
            }
        });


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SWebView.setWebContentsDebuggingEnabled(true);
        }

        setPadding(0, 0, 0, 0);
        // Starts at 100 percent scale rather than the overview fit.
        setInitialScale(100);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Listeners are only registered once startBrowser has created jsApi, so a pause before any
        // load skips this.
        if(jsApi != null) {
            jsApi.unregisterListeners();
        }
    }

    private boolean checkHTMLBundleExisting() {
        // The zip URL maps to a cache path; the bundle counts as present when that path exists.
        File zipTemp = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(value.getZipFileUrl());
        return zipTemp.exists();
    }

    public void showHtmlBundle() {
        File zipTemp = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(value.getZipFileUrl());
        // The cached bundle path is treated as a folder: with index path "index.html" the URL
        // becomes the file URI of that folder plus "/index.html?user=" and the URL-encoded user
        // JSON, so the page can read the signed-in user from its query string.
        value.setUrl(Uri.fromFile(zipTemp).toString() + "/" + value.getIndexPath() + "?user=" + URLEncoder.encode(Utils.getUserInfoInJSON()));
        startBrowser();
    }

    @SuppressLint("AddJavascriptInterface")
    private void startBrowser() {
        WebSettings settings = getSettings();
        // Only an offline PDF viewer is handled here; online PDFs and all other values go straight
        // to the common setup below.
        if (!value.isPDFViewer()) {
            Timber.d(settings.getUserAgentString());
        } else {
            if (!Utils.isConnected()) {
                final File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads()
                        .newCachedFile(value.getUrl(), "pdf", 2);
                if (resultFile.exists()) {
                    String html = "<HTML><BODY><h3>Tap to open file.</h3></BODY></HTML>";
                    loadData(html, "text/html", "utf-8");

                    // Replaces the scroll listener from init and consumes every touch, so the
                    // placeholder page becomes one tap target that hands the cached file to an
                    // external PDF viewer on release.
                    setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(final View v, final MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(resultFile), "application/pdf");
                                v.getContext().startActivity(intent);
                            }
                            return true;
                        }
                    });
                    // Returning here skips the progress dialog, the clients and the JsApi bridge,
                    // leaving only the placeholder page.
                    return;
                } else {
                    String html = "<HTML><BODY><h3>File not found.</h3></BODY></HTML>";
                    // The not-found page is shown, but setup continues and later loads the online
                    // viewer URL over it.
                    loadData(html, "text/html", "utf-8");
                }
            }
        }
        // Dismisses any dialog left from an earlier load, so repeated setValue calls never stack
        // dialogs.
        removeProgressDialog();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(Utils.getLocalString("loadingLabel"));
        progressDialog.setCancelable(true);
        progressDialog.show();

        setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                try {
                    // Errors are swallowed, so progress reported after the dialog has been removed
                    // does nothing.
                    progressDialog.setProgress(progress);
                    if (progress == 100) {
                        removeProgressDialog();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (callback != null) {
                    boolean allow = callback != null;
                    // The app's own location permission decides the grant, and the last argument
                    // is always true because this line only runs with a non-null callback, so the
                    // page's origin keeps that answer.
                    callback.invoke(origin, hasLocationPermissions(), allow);
                }
            }

            private boolean hasLocationPermissions() {
                PackageManager pm = getContext().getPackageManager();
                String pkgName = getContext().getPackageName();
                // Either fine or coarse location is enough to allow geolocation for the page.
                return pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, pkgName) == PackageManager.PERMISSION_GRANTED
                        || pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, pkgName) == PackageManager.PERMISSION_GRANTED;
            }


        });

        // The work folder comes from the current value, so this is rebuilt with the right folder
        // on every load.
        jsApi = new JsApi(getContext(), this, getWorkFolder());
        addJavascriptInterface(jsApi, "SnappiiDroid");

        setDownloadListener(
                (url, userAgent, contentDisposition, mimetype, contentLength) -> new FileLoader(getContext(), url).execute()
        );

        // For a new web tab the plain client from init stays, so none of the link routing below
        // applies.
        if (!value.isNewWebTab()) {
            setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Timber.v("Started loading url: " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Timber.v("Finished loading url: " + url);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    if (MailTo.isMailTo(url)) {
                        Context context = getContext();
                        // Assumes the view was created with an Activity context; another context
                        // type makes this cast throw.
                        Activity activity = (Activity) context;
                        if (activity != null) {
                            MailTo mailTo = MailTo.parse(url);
                            Intent intent = newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                            activity.startActivity(intent);
                            // Reloads the current page after the mail app opens.
                            view.reload();
                            return true;
                        }
                    } else if (url.startsWith("intent:")
                            && url.contains("market")) {
                        // Store intent links are consumed without launching anything, so the view
                        // neither loads nor follows them.
                        return true;
                    } else if (url.startsWith("http") && !isOwnSite(Uri.parse(url).getHost())) {
                        // the app's JavaScript interface is for the tab's own pages: other sites open in the browser
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }

                    return false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Timber.e("Error: " + errorCode + ", " + description + ", " + failingUrl);
                }


                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    String message = "Can't load page. Invalid certificate";
                    Timber.e("Loading site with untrusted SSL certificate. " + error.toString());
                    // The handler is not called on; the only visible effect is the logged error
                    // and a long toast.
                    Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();

                }

            });
        }

        if (StringUtils.isNotBlank(value.getUrl())) {
            Uri uri;
            if (value.isPDFViewer()) {
                Timber.d("PDF: " + value.getUrl());
                // PDFs are shown through an embedded online document viewer, with the PDF URL
                // appended unencoded as its url parameter.
                uri = Uri.parse("https://docs.google.com/gview?embedded=true&url=" + value.getUrl());
            } else {
                Timber.d("URL: " + value.getUrl());
                uri = Uri.parse(value.getUrl());
                if (StringUtils.isEmpty(uri.getScheme())) {
                    uri = Uri.parse("http://" + value.getUrl());
                }
            }
            ownHost = uri.getHost();
            final String url = uri.toString();
            Timber.v("Load url: " + url);
            // Loading is posted to the view's message queue, so it runs after the current setup
            // call returns.
            post(new Runnable() {
                public void run() {
                    loadUrl(url);
                }
            });

        } else if (StringUtils.isNotBlank(value.getHtml())) {
            Timber.d("HTML: " + value.getHtml());
            // Stored HTML uses placeholder tokens for CDATA markers, restored here before loading.
            String html = value.getHtml().replace("#CDATAOPEN", "<![CDATA[");
            html = html.replace("#CDATACLOSE", "]]>");
            // With the asset base URL, relative links in the inline HTML resolve against the app's
            // bundled assets.
            loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
        }
    }

    /** The tab's site: its host, the hosts under it and those it is under. */
    private boolean isOwnSite(String host) {
        return host != null && ownHost != null
                && (host.equals(ownHost) || host.endsWith("." + ownHost) || ownHost.endsWith("." + host));
    }

    private void removeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes later calls no-ops and lets startBrowser tell whether a
            // dialog is still open.
            progressDialog = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the page is taller than the view, the parent is told not to steal the gesture, so
        // vertical drags scroll the page rather than an outer scroller.
        if (checkIsScrollNeeded()) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean checkIsScrollNeeded() {
        // For example, a 600 px high view with 1500 px of content and no padding needs its own
        // scrolling.
        return getHeight() < getContentHeight() + getPaddingBottom() + getPaddingTop();
    }

    public JsApi getJsApi() {
        return jsApi;
    }

    /**
     * Picks the resource link in priority order: zip URL for bundles, then URL, then inline HTML,
     * so the same source always maps to the same folder.
     */
    private File getWorkFolder() {
        String resourceLink = null;
        // this type of resources is unzipped to special folder
        if ("Zip file".equals(value.getCodeSource())) {
            resourceLink = value.getZipFileUrl();
        } else if (StringUtils.isNotBlank(value.getUrl())) {
            resourceLink = value.getUrl();
        } else if (StringUtils.isNotBlank(value.getHtml())) {
            resourceLink = value.getHtml();
        }
        if (resourceLink == null) {
            Timber.e("SWebViewValue does not contain a link to resource");
            // With nothing to identify the page, JsApi is built with a null folder.
            return null;
        }

        // The "_jsapi" suffix keeps this folder apart from the cached file of the same resource,
        // such as a bundle.
        File workFolder = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(resourceLink + "_jsapi");
        if (workFolder != null && !workFolder.exists()) {
            workFolder.mkdirs();
        }
        return workFolder;
    }

    private Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Each part is added only when the mailto link supplied it; missing parts are left out
        // rather than set empty.
        if (address != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        if (body != null) {
            // The body is rendered from HTML so mail apps get styled text instead of raw tags.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        intent.setType("text/html");
        return intent;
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
    public SWebViewValue getValue() {
        return value;
    }

    @Override
    public void setValue(SWebViewValue value) {
        this.value = value;
        // A set flag turns this call into a plain store and clears the flag, so only one update
        // skips reloading.
        if(isJsApiResume){
            isJsApiResume = false;
            return;
        }
        if ("Zip file".equals(value.getCodeSource())) {
            // Bundles are reused from cache when present; otherwise they are downloaded if online,
            // or an error alert is shown and nothing loads.
            if (checkHTMLBundleExisting()) {
                showHtmlBundle();
            } else {
                if (Utils.isConnected()) {
                    new HTMLBundleDownloader(value.getZipFileUrl(), this).execute("");
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle(Utils.getLocalString("alertErrorTitle"));
                    alertDialog.setMessage("Can't download HTML bundle.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog.show();
                }
            }
        } else {
            // Every source other than a zip bundle, including URL, HTML and PDF values, loads
            // directly.
            startBrowser();
        }
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }


    @Override
    public boolean onBackButtonPressed() {
        // Returning true tells the caller the back press was used for page history; false lets the
        // screen handle it.
        boolean canGoBack = canGoBack();
        if (canGoBack) {
            goBack();
        }
        return canGoBack;
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Never consumes an activity result.
        return false;
    }

    private static class FileLoader extends FileDownloadTask {

        FileLoader(Context context, String url) {
            // The true flag is passed through to the FileDownloadTask superclass.
            super(context, url, true);
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            // The inherited context may be null; then the downloaded file is left unopened.
            if (context == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = FileUtils.getMimeType(context, file);

            // The file is exposed through a content URI with read access granted, so the receiving
            // app can open it.
            Uri uri = FileUtils.convertUriForFileProvider(context, file);
            intent.setDataAndType(uri, mimeType);
            FileUtils.grantUriPermissionForFileProvider(context, uri, intent);

            if (intent.resolveActivity(context.getPackageManager()) != null) {
                // A chooser lets the user pick among every app that can show this MIME type; if
                // none resolves, a toast reports it.
                context.startActivity(Intent.createChooser(intent, ""));
            } else {
                Timber.e("No applications to open file found on device");
                Toast.makeText(context, "No applications to open file found on device", Toast.LENGTH_LONG).show();
            }
        }
    }

}
