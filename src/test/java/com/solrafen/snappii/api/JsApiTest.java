package com.solrafen.snappii.api;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web tab's page calls the app through the JsApi it finds as SnappiiDroid; answers come back as JS calls. */
@RunWith(RobolectricTestRunner.class)
public class JsApiTest {
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    private static final String REPORT = "{\"where\":[{\"fieldId\":\"Title\",\"operator\":\"=\",\"comparator\":\"AND\",\"value\":\"Write report\"}]}";

    @Test
    public void aPageAddsSelectsUpdatesAndDeletesRowsOfADataSource() throws Exception {
        WebView page = openWebTab();
        JsApi api = (JsApi) shadowOf(page).getJavascriptInterface("SnappiiDroid");

        assertEquals("javascript:ok(\"true\");", answer(page, () -> api.datasourcesAddData("ok", "fail", "Tasks", "{\"Title\":\"Write report\",\"Hours\":\"3\"}")));
        answer(page, () -> api.datasourcesAddData("ok", "fail", "Tasks", "{\"Title\":\"Buy milk\",\"Hours\":\"1.5\"}"));
        JSONArray rows = data(answer(page, () -> api.datasourcesGetData("ok", "fail", "Tasks")));
        assertEquals(2, rows.length());
        assertEquals("numeric", rows.getJSONObject(0).getJSONObject("Hours").getString("type"));

        JSONArray selected = data(answer(page, () -> api.datasourcesSelectData("ok", "fail", "Tasks", REPORT,
                "{\"isEnabled\":true,\"applyAlways\":true,\"sortBy\":{\"name\":\"Title\",\"sortType\":\"asc\"}}")));
        assertEquals(1, selected.length());
        assertEquals("3", selected.getJSONObject(0).getJSONObject("Hours").getString("value"));
        JSONArray longer = data(answer(page, () -> api.datasourcesSelectData("ok", "fail", "Tasks",
                "{\"where\":[{\"fieldId\":\"Hours\",\"operator\":\">\",\"comparator\":\"AND\",\"value\":\"2\"}]}", null)));
        assertEquals(1, longer.length());
        assertEquals("Write report", longer.getJSONObject(0).getJSONObject("Title").getString("value"));

        answer(page, () -> api.datasourcesUpdateData("ok", "fail", "Tasks", "{\"Hours\":\"4\"}", REPORT));
        answer(page, () -> api.datasourcesDeleteData("ok", "fail", "Tasks",
                "{\"where\":[{\"fieldId\":\"Title\",\"operator\":\"=\",\"comparator\":\"AND\",\"value\":\"Buy milk\"}]}"));

        JSONArray left = data(answer(page, () -> api.datasourcesGetData("ok", "fail", "Tasks")));
        assertEquals(1, left.length());
        assertEquals("Write report", left.getJSONObject(0).getJSONObject("Title").getString("value"));
        assertEquals("4", left.getJSONObject(0).getJSONObject("Hours").getString("value"));
    }

    @Test
    public void aPagesWebRequestAnswersWithThePageOrFails() throws Exception {
        WebView page = openWebTab();
        JsApi api = (JsApi) shadowOf(page).getJavascriptInterface("SnappiiDroid");

        String loaded = answer(page, () -> api.toolsWebRequest("ok", "fail", "http://127.0.0.1:8765/files/page.html", "GET", null, "{\"Accept\":\"text/html\"}"));
        assertTrue(loaded, loaded.startsWith("javascript:ok(") && loaded.contains("Plan your tasks"));

        String failed = answer(page, () -> api.toolsWebRequest("ok", "fail", "http://127.0.0.1:1/files/page.html", "GET", null, null));
        assertTrue(failed, failed.startsWith("javascript:fail("));
    }

    @Test
    public void aPagesOwnTableSelectsTheRowsWhoseTextIsEmpty() throws Exception {
        WebView page = openWebTab();
        JsApi api = (JsApi) shadowOf(page).getJavascriptInterface("SnappiiDroid");

        answer(page, () -> api.storageCreateTable("ok", "fail", "notes", "note",
                "[{\"name\":\"title\",\"type\":\"TEXT\"},{\"name\":\"body\",\"type\":\"TEXT\"}]"));
        answer(page, () -> api.storageInsertData("ok", "fail", "notes", "note", "[\"Plan\",\"\"]"));
        answer(page, () -> api.storageInsertData("ok", "fail", "notes", "note", "[\"Shop\",\"milk\"]"));

        JSONArray empty = data(answer(page, () -> api.storageSelectData("ok", "fail", "notes", "SELECT title FROM note WHERE body = ''")));
        assertEquals(1, empty.length());
        assertEquals("Plan", empty.getJSONObject(0).getString("title"));
    }

    @Test
    public void aPagesLogoutAnswers() throws Exception {
        WebView page = openWebTab();
        JsApi api = (JsApi) shadowOf(page).getJavascriptInterface("SnappiiDroid");

        assertEquals("javascript:ok(\"true\");", answer(page, () -> api.userLogout("ok", "fail")));
    }

    @Test
    public void aLinkToAnotherSiteOpensInTheBrowserNotBesideTheApi() {
        WebView page = openWebTab();
        WebViewClient client = shadowOf(page).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(page, "https://example.org/news"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        // the tab's own pages stay in the view
        assertFalse(client.shouldOverrideUrlLoading(page, "file:///android_asset/pdfviewer/index.html"));
    }

    private static WebView openWebTab() {
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "Web");
        return AppRunner.waitFor(() -> {
            List<WebView> views = AppRunner.views(AppRunner.content(main), WebView.class);
            return views.isEmpty() || shadowOf(views.get(0)).getJavascriptInterface("SnappiiDroid") == null ? null : views.get(0);
        });
    }

    /** Calls the API on a thread of its own, as the page's bridge does, and waits for the callback the page gets. */
    private static String answer(WebView page, Runnable jsCall) throws InterruptedException {
        page.loadUrl("about:blank");
        Thread bridge = new Thread(jsCall);
        bridge.start();
        bridge.join();
        return AppRunner.waitFor(() -> {
            String url = shadowOf(page).getLastLoadedUrl();
            return url.startsWith("javascript:") ? url : null;
        });
    }

    /** The rows in the answer of a data source call: ok({"data": [...]}). */
    private static JSONArray data(String answer) throws Exception {
        String argument = answer.substring("javascript:ok(".length(), answer.length() - ");".length());
        return new JSONObject(new JSONArray("[" + argument + "]").getString(0)).getJSONArray("data");
    }
}
