/*
 * Bridges the PDF form viewer script in a WebView and native code in both directions. Native calls
 * reach the page as javascript: URLs, and callForResult keeps a handler that the page later
 * answers through reportResult. Calls from the page come in on methods exposed as the global
 * object Android. They parse JSON, keep the fields map keyed by fieldId up to date, and post
 * listener callbacks to the view's thread. When the document reports it has loaded, the field list
 * is rebuilt and each field whose name is a key in values is filled in.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class WebAppInterface {

    interface WebAppListener {
        void scaleChanged(float minScale, float pageScale, float maxScale);

        void newFieldRequest(int x, int y);

        void requestValue(final PdfField pdfField);

        void renderProgress(int total, int loaded);

        String pathRequested();

        void setCurrentField(PdfField currentField);

        void reportFieldChanged(boolean isChanged, PdfField field);

        void requestPassword(String callback);

        void reportPdfInfo(PdfInfo info);

        void onDocumentLoaded();

        void fieldAdded(PdfField field);

        void stateRestored();

        void interactionWithField(boolean hasInteraction);

        void reportError(String error);

        void pageSizeChanged(int pageNumber, float oldWidth, float oldHeight, float newWidth, float newHeight);
    }

    private final String INTERFACE_NAME = "Android";
    private final Map<String, PdfFormDataMapping> mapping;
    private final Map<String, String> values;
    private WebView pdfView;
    private WebAppListener webAppListener;
    /**
     * Keyed by the method text exactly as given to callForResult, before newline escaping.
     */
    private Map<String, AsyncHandler<String>> handlersMap = new HashMap<>();
    /**
     * Cache of every field the page has reported, keyed by fieldId; reported fields are put here
     * by addField and reportDocumentLoaded, and reportFieldRemoved takes them out.
     */
    private SparseArray<PdfField> fields = new SparseArray<>();
    private ConditionVariable resultSyncObject = new ConditionVariable();


    @SuppressLint("AddJavascriptInterface")
    WebAppInterface(WebView pdfView, Map<String, PdfFormDataMapping> mapping, Map<String, String> values) {
        this.values = values;
        this.mapping = mapping;
        this.pdfView = pdfView;

        // Uses the same global name Android as PreloadJsInterface, so a WebView uses one bridge or
        // the other under that name.
        pdfView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void setFieldValue(PdfField pdfField, String value) {
        // Backslashes are doubled before single quotes are escaped, so that the backslash added
        // before a quote is not doubled again; for example a'b\c becomes a\'b\\c inside the quoted
        // script argument.
        String temp = value != null ? value.replace("\\", "\\\\").replaceAll("'", "\\\\'") : value;
        callJavascript("setFieldValue(" + pdfField.fieldId + ", '" + temp + "');");
    }


    public void autoFillField(PdfField pdfField, String value) {
        // A radio button is only filled when the value is its own enableValue, so for a group
        // sharing one name only the matching option is set.
        if (pdfField.itemType == FieldType.RADIO && !Objects.equal(value, pdfField.enableValue)) {
            return;
        }
        if (pdfField.itemType == FieldType.CHECKBOX) {
            // For a checkbox the text "true" selects enableValue; any other value, "yes" included,
            // selects disableValue.
            value = "true".equals(value) ? pdfField.enableValue : pdfField.disableValue;
        }
        String temp = value != null ? value.replace("\\", "\\\\").replaceAll("'", "\\\\'") : value;
        callJavascript("autoFillField(" + pdfField.fieldId + ", '" + temp + "');");
    }

    /**
     * Runs the code through loadUrl, so nothing is returned; use callForResult to read a value
     * back.
     */
    public void callJavascript(String method) {
        method = prepareJsFunction(method);
        pdfView.loadUrl("javascript:" + method);
    }

    /**
     * For method getData() the page runs Android.reportResult("getData()", getData()). Starting
     * the same method text again before the answer arrives replaces the earlier handler, which
     * then never runs.
     */
    public void callForResult(String method, AsyncHandler<String> handler) {
        String prepared = prepareJsFunction(method);
        // JS evaluates the quoted copy back to the original method text, which reportResult receives as key
        String callback = "Android.reportResult(\"" + prepared + "\", " + prepared + ")";
        handlersMap.put(method, handler);
        callJavascript(callback);
    }

    /**
     * Each real line break becomes the two-character escape \n before the code is sent.
     */
    public String prepareJsFunction(String function) {
        return function.replace("\n", "\\n");
    }

    @JavascriptInterface
    public void handleTap(final int x, final int y) {
        if (webAppListener != null) {
            // Script-interface calls come in on a thread of the WebView rather than the UI thread,
            // so listener calls here and below are posted to the view; with no listener nothing is
            // posted.
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.newFieldRequest(x, y);
                }
            });
        }
    }

    /**
     * Sends the whole mapping map to the page serialized with Gson.
     */
    @JavascriptInterface
    public String getMappedFields() {
        Gson gson = new Gson();
        return gson.toJson(mapping);
    }

    @JavascriptInterface
    public void scaleChanged(final float minScale, final float pageScale, final float maxScale) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.scaleChanged(minScale, pageScale, maxScale);
                }
            });
        }
    }


    @JavascriptInterface
    public void requestChangeValue(final String field) {
        final PdfField options = PdfField.fromJson(field);
        addField(options);
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.requestValue(options);
                }
            });
        }
    }

    /**
     * Answers whose method text has no stored handler are ignored.
     */
    @JavascriptInterface
    public void reportResult(String method, final String result) {
        if (handlersMap.containsKey(method)) {
            final AsyncHandler<String> handler = handlersMap.get(method);
            // Removed before posting, so each handler runs at most once, and onSuccess is called
            // on the view's thread.
            handlersMap.remove(method);
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    handler.onSuccess(result);
                }
            });
        }
    }

    /**
     * Expects an object with integer total and loaded members.
     */
    @JavascriptInterface
    public void reportProgress(String progress) {
        JsonElement element = new JsonParser().parse(progress);
        JsonObject jsonObject = element.getAsJsonObject();
        final int total = jsonObject.get("total").getAsInt();
        final int loaded = jsonObject.get("loaded").getAsInt();
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.renderProgress(total, loaded);
                }
            });
        }
    }

    @JavascriptInterface
    public String getPdfPath() {
        if (webAppListener != null) {
            return webAppListener.pathRequested();
        }
        return "";
    }

    /**
     * Returns defaultValue whatever the key.
     */
    @JavascriptInterface
    public String getLocalString(String key, String defaultValue) {
        return defaultValue;
    }

    @JavascriptInterface
    public void setCurrentField(String currentField) {
        // A blank string gives a null field: the cache is left as it is, and the listener is told
        // there is no current field.
        final PdfField field = StringUtils.isNotBlank(currentField) ? PdfField.fromJson(currentField) : null;
        addField(field);
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.setCurrentField(field);
                }
            });
        }
    }


    @JavascriptInterface
    public void reportFieldChanged(final boolean isChanged, String fieldJson) {
        final PdfField field = StringUtils.isNotBlank(fieldJson) ? PdfField.fromJson(fieldJson) : null;
        addField(field);
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportFieldChanged(isChanged, field);
                }
            });
        }
    }

    /**
     * The caller gets the permission result at once, while the listener gets the info later, on
     * the view's thread.
     */
    @JavascriptInterface
    public boolean reportPdfInfo(final String json) {
        final PdfInfo info = PdfInfo.fromJson(json);
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportPdfInfo(info);
                }
            });
        }
        return !info.permissions.isAnythingPermitted();
    }


    @JavascriptInterface
    public void requestPassword(final String callback) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.requestPassword(callback);
                }
            });
        }
    }

    /**
     * All work, parsing included, happens inside the posted runnable, so with no listener set the
     * field list is not read and no values are filled in.
     */
    @JavascriptInterface
    public void reportDocumentLoaded(final String fieldsString) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    // Fields are put on top of what the cache already holds, and entries for which
                    // PdfField.fromJson returns null are skipped.
                    JsonArray jsonArray = new JsonParser().parse(fieldsString).getAsJsonArray();
                    for (JsonElement e : jsonArray) {
                        PdfField field = PdfField.fromJson(e.getAsJsonObject());
                        if (field != null) {
                            fields.put(field.fieldId, field);
                        }
                    }
                    // Filling runs before onDocumentLoaded, so the listener sees a document whose
                    // fill calls have already been sent.
                    fillValues();
                    webAppListener.onDocumentLoaded();
                }
            });
        }
    }

    /**
     * Checks every cached field against every key in values, so a name shared by several fields
     * sends a fill call for each; autoFillField then decides which of them take the value.
     */
    private void fillValues() {
        for (String name : values.keySet()) {
            for (int i = 0; i < fields.size(); i++) {
                PdfField field = fields.valueAt(i);
                if (field.name.equals(name)) {
                    autoFillField(field, values.get(name));
                }
            }
        }
    }

    @JavascriptInterface
    public void reportError(final String error) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportError(error);
                }
            });
        }
    }


    @JavascriptInterface
    public void notifyFieldAdded(String json) {
        final PdfField field =  StringUtils.isNotBlank(json) ? PdfField.fromJson(json) : null;
        addField(field);
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.fieldAdded(field);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportStateRestored() {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.stateRestored();
                }
            });
        }
    }

    /**
     * Reported as a change with a null field, because the removed field no longer exists.
     */
    @JavascriptInterface
    public void reportFieldRemoved(int fieldId) {
        fields.remove(fieldId);
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportFieldChanged(true, null);
                }
            });
        }
    }

    @JavascriptInterface
    public void interactionWithField(final boolean hasInteraction) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.interactionWithField(hasInteraction);
                }
            });
        }
    }

    @JavascriptInterface
    public void pageSizeChanged(final int pageNumber, final float oldWidth, final float oldHeight, final float newWidth, final float newHeight) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.pageSizeChanged(pageNumber, oldWidth, oldHeight, newWidth, newHeight);
                }
            });
        }
    }

    public void setWebAppListener(WebAppListener webAppListener) {
        this.webAppListener = webAppListener;
    }

    /**
     * Walks the keys in index order, and SparseArray keeps these in ascending order, so the list
     * is sorted by fieldId.
     */
    public List<PdfField> getFields() {
        List<PdfField> result = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            int key = fields.keyAt(i);
            result.add(fields.get(key));
        }
        return result;
    }

    /**
     * Replaces the whole cache; a null list leaves it empty, and when two fields share a fieldId
     * the later one wins.
     */
    public void setFields(List<PdfField> values) {
        fields.clear();
        if (values == null) {
            return;
        }
        for (PdfField value : values) {
            fields.put(value.fieldId, value);
        }
    }

    /**
     * Ignores null, so callers may pass the result of parsing a blank string; a field with a known
     * fieldId replaces the cached one.
     */
    protected void addField(PdfField field) {
        if (field == null) {
            return;
        }
        fields.put(field.fieldId, field);
    }
}
