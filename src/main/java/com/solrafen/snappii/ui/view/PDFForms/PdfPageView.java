/*
 * Manages one page of a PDF form that is rendered by a JavaScript page inside a WebView, and sends
 * Java calls to that script through WebAppInterface. init inflates the page layout, configures the
 * WebView and creates the interface with a per-page listener. load then requests the document URL
 * with the page number attached. Readiness needs two signals: onPageFinished sets
 * documentContentLoaded, and the script's onDocumentLoaded (or an isPageLoaded query on re-attach)
 * moves the state to LOADED. At that point the queued runnables run. restoreState, reset and clear
 * wait in that queue until then, while the other field methods call the script at once. Script
 * events go to the listener given to setWebAppListener, which is used without a null check.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetItemValueAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

class PdfPageView implements SetItemValueAction.FieldValueListener {
    private WebAppInterface.WebAppListener globalListener;

    public enum PageState {
        NOT_LOADED, LOADING_STARTED, LOADED, STATE_RESTORING_STARTED, STATE_RESTORED
    }

    public interface PageListener {
        void pageStateChanged(PdfPageView pageView);

        void pageScaleChanged(PdfPageView pageView);
    }

    private PageListener pageListener;
    private View pageView;
    private PdfWebView pdfView;
    private String docUrl;
    private WebAppInterface jsInterface;
    /**
     * Ordinal order matters because canEvaluateJS and the attach listener compare states with
     * compareTo. load sets LOADING_STARTED, onPageLoaded sets LOADED, and the script's
     * stateRestored callback sets STATE_RESTORED.
     */
    private PageState pageState = PageState.NOT_LOADED;
    /**
     * Holds work that needs the script. onPageLoaded drains it in list order, running each entry
     * once.
     */
    private List<Runnable> afterPageLoaded = new ArrayList<Runnable>();
    /**
     * The scale values start at 1 and are replaced whenever the script reports scaleChanged.
     */
    private float pageScale = 1f;
    private float minScale = 1f;
    private float maxScale = 1f;
    /**
     * True only when restoreState was given a non-empty collection.
     */
    private boolean needRestoreState = false;
    private int pageNumber;
    private boolean documentContentLoaded = false;
    private View loadingOverlay;
    /**
     * Converts the page height reported by the script into device pixels in pageSizeChanged.
     */
    private float pixelDensity;
    private boolean isInteractedWithField = false;

    /**
     * Both maps are handed to WebAppInterface in init, so they must be set before init runs in the
     * constructor.
     */
    private final Map<String, String> values;
    private final Map<String, PdfFormDataMapping> mapping;

    public PdfPageView(ViewGroup parent, String pdfUrl, int pageNumber, Map<String, PdfFormDataMapping> mapping,
                       Map<String, String> values) {
        this.values = values;
        this.mapping = mapping;
        this.docUrl = pdfUrl;
        this.pageNumber = pageNumber;
        init(parent);
    }

    /**
     * Logs and forwards without a readiness check, so it only has effect once the script is able
     * to run.
     */
    public void autoFillField(PdfField field, String value) {
        Timber.d("Page " + pageNumber + ". Set value and default for field " + field.fieldId + " = " + value);
        jsInterface.autoFillField(field, value);
    }

    @Override
    public void setFieldValue(PdfField field, String value) {
        Timber.d("Page " + pageNumber + ". Set value for field " + field.fieldId + " = " + value);
        jsInterface.setFieldValue(field, value);
    }

    public void updateFieldSubtype(PdfField field) {
        Timber.d("Page " + pageNumber + ". Set subtype for field " + field.fieldId + " = " + field.itemType.subtype);
        // fieldId is inserted as a bare JavaScript literal and the subtype as a single-quoted
        // string.
        jsInterface.callJavascript("setFieldSubtype(" + field.fieldId + ", '" + field.itemType.subtype + "');");
    }

    public void addUserField(FieldType fieldType, String fieldFlags) {
        // fieldFlags is pasted in verbatim as a JavaScript expression, so it must already be valid
        // script, for example a JSON object literal.
        jsInterface.callJavascript("addUserField('" + fieldType.value + "', " + fieldFlags + ");");
    }

    public void addMultipleUserFields(FieldType fieldType, String fieldFlags) {
        jsInterface.callJavascript("addMultipleUserFields('" + fieldType.value + "', " + fieldFlags + ");");
    }

    public void setFieldOptions(PdfField field, String optionsString) {
        // optionsString is likewise inserted as a raw JavaScript expression.
        String js = "setFieldOptions(" + field.fieldId + ", " + optionsString + ");";
        jsInterface.callJavascript(js);
    }

    public void setSelected(PdfField field, boolean isSelected) {
        jsInterface.callJavascript("setSelected(" + field.fieldId + ", " + isSelected + ");");
    }

    public void clearField(PdfField field) {
        jsInterface.callJavascript("clearField(" + field.fieldId + ");");
    }

    public void getRadioGroups(final AsyncHandler<String> callback) {
        // The script's return value reaches the callback later as a string, not from this call.
        jsInterface.callForResult("getRadioGroups()", callback);
    }

    public void removeField(PdfField field) {
        jsInterface.callJavascript("removeField(" + field.fieldId + ");");
    }

    public void setMultiline(PdfField field, boolean isMultiline) {
        jsInterface.callJavascript("setMultiline(" + field.fieldId + ", " + isMultiline + ");");
    }

    public void setFontSize(PdfField field, int fontSize) {
        jsInterface.callJavascript("setFontSize(" + field.fieldId + ", " + fontSize + ");");
    }

    /**
     * Posting to the WebView runs the load on its thread after current work. buildUpon keeps any
     * existing query and adds page=N, for example viewer.html becomes viewer.html?page=3.
     */
    public void load() {
        pdfView.post(new Runnable() {
            @Override
            public void run() {
                Uri.Builder uriBuilder = Uri.parse(docUrl).buildUpon();
                uriBuilder.appendQueryParameter("page", String.valueOf(pageNumber));
                loadingOverlay.setVisibility(View.VISIBLE);
                setPageState(PageState.LOADING_STARTED);
                pdfView.loadUrl(uriBuilder.build().toString());
            }
        });
    }

    public void setWebAppListener(WebAppInterface.WebAppListener webAppListener) {
        this.globalListener = webAppListener;
    }

    public void restoreState(Collection<PdfField> fields) {
        // The collection is copied so later changes by the caller do not alter a queued restore.
        // Inserting at index 0 makes the restore run before any reset or clear queued earlier.
        // Backslashes are doubled before quotes are escaped, so the JSON survives inside a
        // single-quoted JS string. For example it's becomes it\'s, and reversing the order would
        // double the backslash just added.
        final List<PdfField> fieldsCopy = new ArrayList<PdfField>(fields);
        this.needRestoreState = !fields.isEmpty();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                jsInterface.setFields(fieldsCopy);
                String stateString = getStateStringForRestore(fieldsCopy);
                stateString = stateString.replace("\\", "\\\\").replace("'", "\\'");
                jsInterface.callJavascript("restoreState('" + stateString + "');");
            }
        };
        if (canEvaluateJS()) {
            runnable.run();
        } else {
            afterPageLoaded.add(0, runnable);
        }
    }

    public View getPageView() {
        return pageView;
    }

    public WebView getPdfView() {
        return pdfView;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public WebAppInterface getJsInterface() {
        return jsInterface;
    }

    public PageState getPageState() {
        return pageState;
    }

    /**
     * Notifies the listener on every call, even when the state is unchanged.
     */
    private void setPageState(PageState newState) {
        pageState = newState;
        if (pageListener != null) {
            pageListener.pageStateChanged(this);
        }
    }

    public void zoomIn() {
        jsInterface.callJavascript("zoomIn();");
    }

    public void zoomOut() {
        jsInterface.callJavascript("zoomOut();");
    }

    public List<PdfField> getFields() {
        return jsInterface.getFields();
    }

    /**
     * Empties the page layout and then stops, clears and destroys the WebView. After this the
     * instance cannot load or run script again.
     */
    public void destroy() {
        ViewGroup parent = (ViewGroup) pageView;
        parent.removeAllViews();
        pdfView.removeAllViews();
        pdfView.stopLoading();
        pdfView.clearFormData();
        pdfView.clearHistory();
        pdfView.destroy();
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public float getPageScale() {
        return pageScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void reset() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                jsInterface.callJavascript("resetFields();");
            }
        };
        if (canEvaluateJS()) {
            runnable.run();
        } else {
            // Unlike restoreState, reset and clear are appended, so they run after any restore
            // queued ahead of them.
            afterPageLoaded.add(runnable);
        }
    }

    public void clear() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                jsInterface.callJavascript("clearFields();");
            }
        };
        if (canEvaluateJS()) {
            runnable.run();
        } else {
            afterPageLoaded.add(runnable);
        }
    }

    public boolean isNeedRestoreState() {
        return needRestoreState;
    }

    /**
     * Relays script events for this page. Scale, field interaction, page size, load and restore
     * events also update this page's own state. renderProgress, reportPdfInfo and requestPassword
     * are ignored here.
     */
    private class PageWebAppListener implements WebAppInterface.WebAppListener {
        @Override
        public void scaleChanged(float min, float current, float max) {
            pageScale = current;
            minScale = min;
            maxScale = max;
            if (pageListener != null) {
                pageListener.pageScaleChanged(PdfPageView.this);
            }
            // The horizontal scrollbar shows only when the page is zoomed more than 0.01 beyond
            // the minimum scale.
            pdfView.setHorizontalScrollBarEnabled(Math.abs(current - min) > 0.01);
            pdfView.requestLayout();
        }

        @Override
        public void requestValue(PdfField field) {
            globalListener.requestValue(field);
        }

        @Override
        public void newFieldRequest(int x, int y) {
            globalListener.newFieldRequest(x, y);
        }

        @Override
        public String pathRequested() {
            return globalListener.pathRequested();
        }

        @Override
        public void renderProgress(int pageNumber, int pageProgress) {

        }

        @Override
        public void setCurrentField(PdfField field) {
            globalListener.setCurrentField(field);
        }

        @Override
        public void reportFieldChanged(boolean hasValue, PdfField field) {
            // Changes to fields without a value are not forwarded.
            if(hasValue) {
                globalListener.reportFieldChanged(hasValue, field);
            }
        }

        @Override
        public void onDocumentLoaded() {
            onPageLoaded();
        }

        @Override
        public void reportPdfInfo(PdfInfo info) {

        }

        @Override
        public void requestPassword(String message) {

        }

        @Override
        public void reportError(String error) {
            globalListener.reportError(error);
        }

        @Override
        public void fieldAdded(PdfField field) {
            globalListener.fieldAdded(field);
        }

        @Override
        public void stateRestored() {
            setPageState(PageState.STATE_RESTORED);
        }

        @Override
        public void interactionWithField(boolean opened) {
            isInteractedWithField = opened;
            // Stores the open state on the WebView under key -1 so it can be read with getTag(-1).
            // Turning off the scroll container while a field is open keeps the view from being
            // resized as a scroll container during that time.
            pdfView.setTag(-1, opened);
            pdfView.setScrollContainer(!opened); // Need to control scroll
        }

        @Override
        public void pageSizeChanged(int pageIndex, final float width, final float height, final float ratio, final float newHeight) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    if (newHeight * pixelDensity > pageView.getMeasuredHeight()) {
                        pdfView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            pdfView.getLayoutParams().height = (int) Math.ceil(newHeight * pixelDensity);

                            // We do not know the width at the moment. Call measure to get initial size in the layout
                            int widthSpec = View.MeasureSpec.makeMeasureSpec(pdfView.getWidth(), View.MeasureSpec.AT_MOST);
                            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
                            pdfView.measure(widthSpec, heightSpec);
                        } else {
                            pdfView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                    }
                    pdfView.requestLayout();
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        pageView = layoutInflater.inflate(R.layout.pdf_view_pager_item, parent, false);
        pdfView = (PdfWebView) pageView.findViewById(R.id.webView_pdf_content);
        loadingOverlay = pageView.findViewById(R.id.progressOverlay);

        WebSettings settings = pdfView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // Lets script loaded from a file URL read other file URLs and any origin, which a local
        // viewer page needs to fetch the document.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        // Remote WebView debugging is turned on only for debuggable builds on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (pdfView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        pdfView.setWebChromeClient(new WebChromeClient());
        pdfView.setWebViewClient(new CustomWebViewClient());

        pdfView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The interface and its listener exist before load is called, so no script callback
        // arrives without a listener for this page.
        jsInterface = new WebAppInterface(pdfView, mapping, values);
        jsInterface.setWebAppListener(new PageWebAppListener());

        // Both the page container and the WebView are drawn with software layers.
        pageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pdfView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Rendering is paused when the page leaves the window and resumed when it returns, but
        // only after the script is ready.
        pageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (canEvaluateJS()) {
                    jsInterface.callJavascript("resumeRender();");
                }

                // Asks the page whether it finished loading while the content was already loaded
                // but the loaded state had not been reported yet.
                if (documentContentLoaded && pageState.compareTo(PageState.LOADED) < 0) {
                    jsInterface.callForResult("isPageLoaded()", new AsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            if (Boolean.parseBoolean(result)) {
                                onPageLoaded();
                            }
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (canEvaluateJS()) {
                    jsInterface.callJavascript("pauseRender();");
                }
            }
        });

        pixelDensity = pageView.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * True only after onPageFinished and once the state is LOADED or later (LOADED,
     * STATE_RESTORING_STARTED or STATE_RESTORED).
     */
    private boolean canEvaluateJS() {
        return documentContentLoaded && pageState.compareTo(PageState.LOADED) >= 0;
    }

    /**
     * Returns an empty string for null and "[]" for an empty list. Otherwise it returns a JSON
     * array of each field's toJson(true).
     */
    private String getStateStringForRestore(List<PdfField> fields) {
        if (fields == null) {
            return "";
        }
        JsonArray array = new JsonArray();
        for (PdfField field : fields) {
            array.add(field.toJson(true));
        }
        return array.toString();
    }

    /**
     * Unrelated to setSelected(field, isSelected); it only asks the WebView to correct its
     * visibility.
     */
    public void setSelected() {
        pdfView.fixJBWebViewVisibility();
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Sets only the content flag. The state reaches LOADED through the script's
            // onDocumentLoaded or the isPageLoaded check on attach.
            documentContentLoaded = true;
            super.onPageFinished(view, url);
        }
    }

    /**
     * The state is set to LOADED first so that listeners see it before the queued work runs. Each
     * runnable is removed after it runs, so a second call does not repeat them. The relayout and
     * the hiding of the overlay are posted so they run on the views' thread.
     */
    private void onPageLoaded() {
        Timber.d("Page loaded:" + pageNumber);
        setPageState(PageState.LOADED);
        Iterator<Runnable> iterator = afterPageLoaded.iterator();
        while (iterator.hasNext()) {
            iterator.next().run();
            iterator.remove();
        }
        pageView.post(new Runnable() {
            @Override
            public void run() {
                pageView.requestLayout();
            }
        });
        loadingOverlay.post(new Runnable() {
            @Override
            public void run() {
                loadingOverlay.setVisibility(View.GONE);
            }
        });
    }
}
