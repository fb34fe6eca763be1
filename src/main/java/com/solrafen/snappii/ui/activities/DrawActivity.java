package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.draw.view.DrawView;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Drawing and signatures: draws over a blank page or the image given ("image_uri"). Done returns the drawing
 * saved as a PNG file ("image_uri") with the brush last used ("stroke_width", "brush_color").
 */
public class DrawActivity extends AppCompatActivity {

    private static final int MENU_DONE = 1;
    private static final int MENU_CLEAR = 2;
    private static final int MENU_SHARE = 3;

    private DrawView drawView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AppTheme theme = SnappiiApplication.getAppTheme();

        DrawView.Options options = new DrawView.Options();
        options.foregroundColor = theme.getForegroundColor();
        options.backgroundColor = theme.getBackgroundColor();
        options.pageColor = intent.getBooleanExtra("transparent_drawing", false) ? Color.TRANSPARENT : Color.WHITE;
        options.width = intent.getIntExtra("src_width", -1);
        options.height = intent.getIntExtra("src_height", -1);

        drawView = new DrawView(this, options);
        if (intent.hasExtra("stroke_width")) {
            drawView.setStrokeWidth((int) intent.getFloatExtra("stroke_width", drawView.getStrokeWidth()));
        }
        if (intent.hasExtra("brush_color")) {
            drawView.setBrushColor(intent.getIntExtra("brush_color", drawView.getBrushColor()));
        }
        String imageUri = intent.getStringExtra("image_uri");
        if (imageUri != null) {
            drawView.setImageUrl(imageUri);
        }
        setContentView(drawView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getIntent().getBooleanExtra("is_share_enabled", true)) {
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, Utils.getLocalString("shareButton", "Share"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, Utils.getLocalString("clearButton", "Clear"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, Utils.getLocalString("doneButton", "Done"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DONE:
                done();
                return true;
            case MENU_CLEAR:
                drawView.clear();
                return true;
            case MENU_SHARE:
                share();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private File saveDrawing() throws IOException {
        File file = InternalStorageProvider.getInstance().getAppStorage().pictures()
                .newFile(System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            drawView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    private void done() {
        try {
            File file = saveDrawing();
            Intent result = new Intent();
            if (getIntent().getExtras() != null) {
                result.putExtras(getIntent().getExtras());
            }
            result.putExtra("image_uri", file.getAbsolutePath());
            result.putExtra("stroke_width", drawView.getStrokeWidth());
            result.putExtra("brush_color", drawView.getBrushColor());
            setResult(RESULT_OK, result);
            finish();
        } catch (IOException e) {
            Timber.e(e, "On saving drawing");
            Utils.showAlertMessage(Utils.getLocalString("error", "Error"), this);
        }
    }

    private void share() {
        try {
            Uri uri = FileUtils.convertUriForFileProvider(this, saveDrawing());
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            FileUtils.grantUriPermissionForFileProvider(this, uri, intent);
            startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share Image")));
        } catch (IOException e) {
            Timber.e(e, "On sharing drawing");
        }
    }

    @Override
    public void onBackPressed() {
        if (drawView.onBackPressed()) {
            return;
        }
        if (!drawView.hasChanges()) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(Utils.getLocalString("backFromDrawEditorMessage", "Do you really want to exit? All your data will be lost."))
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }
}
