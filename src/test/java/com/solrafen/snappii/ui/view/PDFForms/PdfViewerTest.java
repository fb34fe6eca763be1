package com.solrafen.snappii.ui.view.PDFForms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.server.SnappiiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PDF Form tab against its viewer pages (assets/pdfviewer). Robolectric runs no page script: the test does what
 * preload.html and index.html do for the tab's form.pdf, through the interfaces the viewer hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {
    /**
     * Gson's parser is lenient and accepts single quotes. City's fieldId 2 is the one expected in
     * the setFieldValue call below.
     */
    private static final String FIELDS = "["
            + "{'fieldId':1,'page':1,'name':'Name','type':'text','value':'','defaultValue':'',"
            + "'left':72,'top':100,'width':200,'height':20,'isUserField':false,'isInEditMode':false,'canEdit':false},"
            + "{'fieldId':2,'page':1,'name':'City','type':'text','value':'','defaultValue':'',"
            + "'left':72,'top':140,'width':200,'height':20,'isUserField':false,'isInEditMode':false,'canEdit':false},"
            + "{'fieldId':3,'page':1,'name':'Agree','type':'checkbox','value':'Off','defaultValue':'Off',"
            + "'enableValue':'Yes','disableValue':'Off',"
            + "'left':72,'top':180,'width':20,'height':20,'isUserField':false,'isInEditMode':false,'canEdit':false}]";

    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void fieldsReportedByThePagesAreFilledAndSubmitted() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "PDF Form");
        WebView preload = AppRunner.waitFor(() -> webView(main, "file:///android_asset/pdfviewer/preload.html"));
        // Opening the pages fails the test if they are missing from the assets. Robolectric would
        // take their URLs anyway.
        main.getAssets().open("pdfviewer/preload.html").close();
        main.getAssets().open("pdfviewer/index.html").close();

        // preload.html: reads the downloaded document and reports its info
        PreloadJsInterface preloadPage = (PreloadJsInterface) shadowOf(preload).getJavascriptInterface("Android");
        // getPdfPath gives a file URL; without the scheme it is a plain path.
        File pdf = new File(preloadPage.getPdfPath().replace("file://", ""));
        // ISO-8859-1 maps every byte to one char, so the binary PDF is searched without decoding
        // errors. /T holds a form field's name.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("/T (City)"));
        // One page of 612 by 792 points is reported, as preload.html would report it.
        preloadPage.reportPdfInfo("{'numPages':1,'pages':[{'width':612,'height':792}]}");

        // index.html?page=1: shows the page and reports its fields
        WebView pageView = AppRunner.waitFor(() -> webView(main, "file:///android_asset/pdfviewer/index.html?page=1"));
        WebAppInterface page = (WebAppInterface) shadowOf(pageView).getJavascriptInterface("Android");
        page.reportDocumentLoaded(FIELDS);
        // The viewer takes the reported fields on another pass of the looper, hence the wait.
        AppRunner.waitFor(() -> page.getFields().size() == 3);

        // a tap on City: the viewer asks for its text and hands it to the page
        page.requestChangeValue(field("City", null));
        AlertDialog dialog = AppRunner.waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        AppRunner.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("Lyon");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The viewer hands the text to the page as a javascript: URL, keyed by fieldId.
        AppRunner.waitFor(() -> "javascript:setFieldValue(2, 'Lyon');".equals(shadowOf(pageView).getLastLoadedUrl()));
        // The page confirms the change, as its script does after setFieldValue.
        page.reportFieldChanged(true, field("City", "Lyon"));

        AppRunner.waitFor(() -> textView(main, "Submit")).performClick();

        SnappiiServer.SubmittedForm form = AppRunner.waitFor(() ->
                stub.server.submittedForms().isEmpty() ? null : stub.server.submittedForms().get(0));
        Map<String, String> submitted = new HashMap<>();
        for (JsonElement field : new JsonParser().parse(form.data).getAsJsonObject().getAsJsonArray("data")) {
            JsonObject values = field.getAsJsonObject();
            submitted.put(values.get("name").getAsString(), values.get("value").getAsString());
        }
        assertEquals("Lyon", submitted.get("City"));
        // Untouched fields are submitted with their values from FIELDS: empty text and the
        // checkbox's Off.
        assertEquals("", submitted.get("Name"));
        assertEquals("Off", submitted.get("Agree"));
    }

    @Test
    public void aPdfOpenedWithTheAppOpensInThePdfForm() throws Exception {
        // a file manager hands the app a downloaded PDF
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "form.pdf");
        // The downloads folder may not exist in the test's storage, and Files.copy fails without
        // its parent.
        download.getParentFile().mkdirs();
        // The path is relative to the working directory. Files.copy throws if the target already
        // exists.
        Files.copy(Paths.get("stubs/server/files/form.pdf"), download.toPath());
        TabBottomAppActivity main = AppRunner.opened(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(download), "application/pdf"));
        // The path is the same, so the viewer reads the download where it lies.
        assertEquals(download, openedPdf(main));

        // the PDF Buttons tab hands its PDF to a viewer through the app's file provider, and this app answers
        AppRunner.openTab(main, "PDF Buttons");
        AppRunner.waitFor(() -> AppRunner.<View>control(AppRunner.content(main), "pdf-open")).performClick();
        Intent view = AppRunner.waitFor(() -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
        });
        // A content URI, not a file URI, shows the PDF went through the file provider.
        assertEquals("content", view.getData().getScheme());
        // The app opened with that intent hands its pages a file with the same bytes.
        assertArrayEquals(Files.readAllBytes(download.toPath()), Files.readAllBytes(openedPdf(AppRunner.opened(view)).toPath()));
    }

    /** The PDF file that the PDF Form's viewer hands its pages. */
    private static File openedPdf(TabBottomAppActivity main) {
        WebView preload = AppRunner.waitFor(() -> webView(main, "file:///android_asset/pdfviewer/preload.html"));
        return new File(((PreloadJsInterface) shadowOf(preload).getJavascriptInterface("Android")).getPdfPath().replace("file://", ""));
    }

    /**
     * Returns the FIELDS entry named name as JSON. With a value, it also marks the entry changed.
     * An unknown name fails the test.
     */
    private static String field(String name, String value) {
        for (JsonElement element : new JsonParser().parse(FIELDS).getAsJsonArray()) {
            JsonObject field = element.getAsJsonObject();
            if (name.equals(field.get("name").getAsString())) {
                if (value != null) {
                    field.addProperty("value", value);
                    field.addProperty("isChanged", true);
                }
                return field.toString();
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Returns null while no WebView has loaded url, so callers wait on it.
     */
    private static WebView webView(TabBottomAppActivity main, String url) {
        for (WebView view : AppRunner.views(main.getWindow().getDecorView(), WebView.class)) {
            if (url.equals(shadowOf(view).getLastLoadedUrl())) {
                return view;
            }
        }
        return null;
    }

    private static TextView textView(TabBottomAppActivity main, String text) {
        List<TextView> views = AppRunner.views(main.getWindow().getDecorView(), TextView.class);
        for (TextView view : views) {
            // isShown skips hidden views that carry the same text.
            if (text.contentEquals(view.getText()) && view.isShown()) {
                return view;
            }
        }
        return null;
    }
}
