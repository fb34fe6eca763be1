package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.values.SPhotoSetValue.PhotoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The Media tab's Photos input: a photo tapped opens in the viewer, where it is shared, removed or drawn on. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenImageGalleryActivityTest {

    @Test
    public void theViewerSharesRemovesAndDrawsOnThePhotosOfThePhotosInput() throws Exception {
        // The storage permission is granted before the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "Media");
        SMultiplePhotoView photos = AppRunner.waitFor(() -> AppRunner.control(AppRunner.content(main), "media-photos"));
        RecyclerView cells = AppRunner.views(photos, RecyclerView.class).get(0);
        // two photos from the library: the test is Android's picker
        AppRunner.waitFor(() -> cells.getChildAt(0)).performClick();
        // This is the second entry of the dialog the first cell opens. The activity it starts for
        // a result is the library picker, answered below.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ShadowActivity.IntentForResult library = AppRunner.waitFor(() -> shadowOf(main).getNextStartedActivityForResult());
        Intent chosen = new Intent();
        // Several picked photos come back as items of one ClipData, not as the intent's data.
        chosen.setClipData(ClipData.newRawUri("", photo(main, "a.jpg")));
        chosen.getClipData().addItem(new ClipData.Item(photo(main, "b.jpg")));
        shadowOf(main).receiveResult(library.intent, Activity.RESULT_OK, chosen);
        // There are three cells: the two photos, plus the cell tapped at the start.
        AppRunner.waitFor(() -> cells.getChildCount() == 3);

        cells.getChildAt(1).performClick();
        ShadowActivity.IntentForResult album = AppRunner.waitFor(() -> shadowOf(main).getNextStartedActivityForResult());
        // Robolectric starts no activity itself. The viewer is built from the intent the cell
        // asked to start, and its result is handed back by hand below.
        FullScreenImageGalleryActivity viewer = Robolectric.buildActivity(FullScreenImageGalleryActivity.class, album.intent).setup().get();
        AppRunner.pressAction(viewer, "Share");
        // Share starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent shared = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));
        AppRunner.pressAction(viewer, "Delete");
        // Of the two photos one is left, shown as position 1 of 1.
        assertEquals("1 / 1", viewer.getTitle().toString());
        AppRunner.pressAction(viewer, "Edit");
        ShadowActivity.IntentForResult edit = shadowOf(viewer).getNextStartedActivityForResult();
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, edit.intent).setup().get();
        AppRunner.pressAction(draw, "Done");
        // The drawing's result goes to the viewer as if DrawActivity had returned.
        shadowOf(viewer).receiveResult(edit.intent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        viewer.onBackPressed();
        // Back sets the viewer's result, and the Photos input takes it from here.
        shadowOf(main).receiveResult(album.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

        List<PhotoItem> left = photos.getValue().getData();
        assertEquals(1, left.size());
        // The photo left over now points at the drawn image, not at a.jpg or b.jpg.
        assertEquals(shadowOf(draw).getResultIntent().getStringExtra("image_uri"), left.get(0).getUrl());
    }

    /** A small photo in the app's files, as the picker hands it back. */
    private static Uri photo(Activity activity, String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // Any decodable JPEG will do. The size and quality matter only for being small.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
