package com.solrafen.snappii.submit.tasks;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.draw.view.DrawView;
import com.solrafen.snappii.server.SnappiiServer;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SImageInputView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Files of a submitted form go to the Amazon stand-in (S3) first; the form carries their URLs. */
@RunWith(RobolectricTestRunner.class)
public class PrepareUploadFilesTaskTest {

    /**
     * Receives the saved report row and the mailed form.
     */
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    /**
     * Receives the uploaded files; each file becomes an object whose URL the form carries.
     */
    @Rule
    public final AppRunner.Amazon amazon = new AppRunner.Amazon();

    @Test
    public void aPhotoReportUploadsItsPhotoAndDrawingAndSendsTheirUrls() throws Exception {
        TabBottomAppActivity main = openPhotoReport("Fence");
        View page = AppRunner.content(main);
        String photoPath = takePhoto(main, page);

        Thread.sleep(600); // the form takes no second tap within 500 ms
        AppRunner.<View>control(page, "report-signature").performClick();
        // The app starts DrawActivity for a result; Robolectric does not launch it, so it is built
        // here from that intent.
        ShadowActivity.IntentForResult drawing = started(main, DrawActivity.class.getName());
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, drawing.intent).setup().get();
        // Draws one stroke so the drawing has content to save.
        stroke(AppRunner.views(draw.getWindow().getDecorView(), DrawView.class).get(0));
        // The Done button may not be shown yet, so wait for it.
        AppRunner.waitFor(() -> textView(draw.getWindow().getDecorView(), "Done")).performClick();
        // Hands the drawing's result back to the main activity as Android would when it finishes.
        shadowOf(main).receiveResult(drawing.intent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        // The signature's local file, compared below with the uploaded bytes.
        String signaturePath = AppRunner.<SImageInputView>control(page, "report-signature").getValue().getPath();

        AppRunner.waitFor(() -> textView(main.getWindow().getDecorView(), "Send")).performClick();

        // Sending runs in the background, so poll until the report row arrives.
        List<Map<String, String>> rows = AppRunner.waitFor(() -> stub.server.rows(9).isEmpty() ? null : stub.server.rows(9));
        Map<String, String> row = rows.get(0);
        assertEquals("Fence", row.get("Title"));
        // The row's URL must serve exactly the bytes of the local file.
        assertArrayEquals(Files.readAllBytes(Paths.get(photoPath)), fetch(row.get("Photo")));
        assertArrayEquals(Files.readAllBytes(Paths.get(signaturePath)), fetch(row.get("Signature")));
        assertTrue(row.get("Photo"), row.get("Photo").startsWith(amazon.amazon.url() + "/"));
        // Two objects, the photo and the signature, and nothing else was uploaded.
        assertEquals(2, amazon.amazon.objectKeys().size());
        SnappiiServer.SubmittedForm mailed = AppRunner.waitFor(() -> stub.server.submittedForms().isEmpty() ? null : stub.server.submittedForms().get(0));
        // The mailed form carries the same URLs as the saved row.
        assertTrue(mailed.data, mailed.data.contains(row.get("Photo")) && mailed.data.contains(row.get("Signature")));
    }

    @Test
    public void aReportWhosePhotoCannotBeUploadedIsNotSent() throws Exception {
        // Stopped before anything is sent, so every upload fails.
        amazon.amazon.stop();
        TabBottomAppActivity main = openPhotoReport("Gate");
        takePhoto(main, AppRunner.content(main));

        AppRunner.waitFor(() -> textView(main.getWindow().getDecorView(), "Send")).performClick();

        CharSequence message = AppRunner.waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert.isShowing() ? shadowOf(alert).getMessage() : null;
        });
        assertEquals("The form was not submitted", message.toString());
        // A failed upload stops the whole submission: no row is saved and no form is mailed.
        assertTrue(stub.server.rows(9).isEmpty());
        assertTrue(stub.server.submittedForms().isEmpty());
    }

    private static TabBottomAppActivity openPhotoReport(String title) {
        // The camera permission is granted before the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "Photo Report");
        // The control wraps its input; the text goes into its first EditText.
        AppRunner.views(AppRunner.<View>control(AppRunner.content(main), "report-title"), EditText.class).get(0).setText(title);
        return main;
    }

    /** Takes a photo with the photo input (the test is the camera); the photo's file. */
    private static String takePhoto(TabBottomAppActivity main, View page) throws Exception {
        AppRunner.<View>control(page, "report-photo").performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 of the chooser leads to the camera, as the capture intent waited for next shows.
        shadowOf(options).performItemClick(0);
        ShadowActivity.IntentForResult camera = started(main, MediaStore.ACTION_IMAGE_CAPTURE);
        // Any image does; this one is 40 by 30 and solid blue.
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        // the camera writes the shot where the app's FileProvider uri points (its files-path "files")
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(output.toString(), "files", output.getPathSegments().get(0));
        // Maps the uri path onto the files dir, e.g. "/files/a.jpg" to filesDir/a.jpg; this holds
        // only because the first segment was checked to be "files".
        try (OutputStream out = new FileOutputStream(new File(main.getFilesDir(), output.getPath().substring("/files/".length())))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, because the shot is already at EXTRA_OUTPUT.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        return AppRunner.<SImageInputView>control(page, "report-photo").getValue().getPath();
    }

    /** The next activity started for a result with the action or activity class (Robolectric keeps one queue for all). */
    private static ShadowActivity.IntentForResult started(Activity activity, String actionOrClass) {
        return AppRunner.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // Other queued starts are taken off and dropped until one matches by action or by
            // class; a drained queue gives null, so waitFor tries again.
            while (next != null && !actionOrClass.equals(next.intent.getAction())
                    && !(next.intent.getComponent() != null && actionOrClass.equals(next.intent.getComponent().getClassName()))) {
                next = shadowOf(activity).getNextStartedActivityForResult();
            }
            return next;
        });
    }

    private static void stroke(View view) {
        long time = SystemClock.uptimeMillis();
        // Down, move and up, 10 ms apart, form one stroke from (10,10) to (60,40).
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return ByteStreams.toByteArray(in);
        }
    }

    private static TextView textView(View root, String text) {
        for (TextView view : AppRunner.views(root, TextView.class)) {
            // Hidden views with the same text are skipped.
            if (text.contentEquals(view.getText()) && view.isShown()) {
                return view;
            }
        }
        // Null lets waitFor keep polling until the view is shown.
        return null;
    }
}
