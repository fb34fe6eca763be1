/*
 * Turns the drawing canvas into a form control. createView builds it with theme colours and binds
 * it to a control id and frame. It adds two app-menu actions: share, which saves the current
 * bitmap as a PNG in the app's picture storage and sends it through a chooser, and clear. On back,
 * the base view handles the press first. If it does not take it and hasChanges() reports edits, a
 * confirmation dialog opens. onDestroyView closes that dialog if it is still showing.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.draw.view.DrawView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SDrawView extends DrawView implements ViewLifecycleListener, BackButtonListener, SView, WantToAppMenu {
    private SnappiiFrame frame;
    private String controlId;
    /**
     * Kept in a field so that onDestroyView can dismiss a dialog that is still open when the view
     * is torn down.
     */
    private AlertDialog dialog = null;
    /**
     * Set only by the dialog's positive button. It lets the next back call skip the confirmation
     * and return false.
     */
    private boolean ignoreChanges;

    public SDrawView(Context context, Options options) {
        super(context, options);
    }

    /**
     * Colours come from the global app theme, but the page is always white. The control's id and
     * frame are copied onto the view before it is returned.
     */
    public static SDrawView createView(Context context, Control control) {
        SnappiiFrame frame = control.getFrame();

        final AppTheme appTheme = SnappiiApplication.getAppTheme();

        DrawView.Options options = new DrawView.Options();
        options.width = -1;
        options.height = -1;
        options.foregroundColor = appTheme.getForegroundColor();
        options.backgroundColor = appTheme.getBackgroundColor();
        options.pageColor = Color.WHITE;

        SDrawView view = new SDrawView(context, options);
        view.setControlId(control.getControlId());
        view.setFrame(frame);
        return view;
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
    public String getControlId() {
        return controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setViewEnabled(boolean e) {
        setEnabled(e);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public void setSViewListener(SViewListener viewListener) {
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        // The share item comes first and the clear item second. The share item sets only an icon
        // and no title.
        List<CustomMenuItem> list = new ArrayList<>();
        CustomMenuItem shareItem = new CustomMenuItem();
        shareItem.action = new Runnable() {
            @Override
            public void run() {
                // Any failure here is logged and swallowed, so a failed share has no visible
                // effect. Failures include file creation, URI conversion and starting the
                // activity.
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    File path = saveBitmap();
                    // The file is exposed as a provider URI, not a file path. The permission grant
                    // then lets the app the user picks read it.
                    Uri uri = FileUtils.convertUriForFileProvider(getContext(), path);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    FileUtils.grantUriPermissionForFileProvider(getContext(), uri, shareIntent);
                    getContext().startActivity(Intent.createChooser(shareIntent, Utils.getLocalString("shareOptionsTitle", "Share Image")));
                } catch (Exception e) {
                    Timber.e(e, "On share drawing");
                }
            }
        };
        // The share icon is taken from the Matisse library's resources, not from the app's own R
        // class.
        shareItem.icon = ResourcesCompat.getDrawable(getResources(), com.zhihu.matisse.R.drawable.abc_ic_menu_share_mtrl_alpha, null);
        list.add(shareItem);

        CustomMenuItem item = new CustomMenuItem();
        item.title = Utils.getLocalString("clearButton");
        item.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_clear_white_48dp, null);
        item.action = new Runnable() {
            @Override
            public void run() {
                clear();
            }
        };
        list.add(item);

        return list;
    }

    private File saveBitmap() throws IOException {
        // The name is the current time in milliseconds, for example 1712345678901.png. Two saves
        // in the same millisecond reuse the name: createNewFile then returns false and the stream
        // overwrites the file.
        File path = InternalStorageProvider.getInstance().getAppStorage().pictures().newFile(Long.toString(System.currentTimeMillis()) + ".png");
        path.createNewFile();
        FileOutputStream out = new FileOutputStream(path);
        try {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The finally block closes the stream even when getBitmap or compress throws, and the
            // exception still reaches the share action's catch.
            out.close();
        }
        return path;
    }

    @Override
    public boolean onBackButtonPressed() {
        // The base view gets the first chance to handle the press. If it returns true, no dialog
        // is shown and true is passed straight back.
        boolean backPressed = onBackPressed();
        if (!backPressed && hasChanges()) {
            if (!ignoreChanges) {
                // Returning true consumes this press while the dialog waits for an answer.
                backPressed = true;
                // setCancelable(false) means only the two buttons can close the dialog, so
                // ignoreChanges is changed only through them.
                dialog = new AlertDialog.Builder(getContext())
                        .setMessage(Utils.getLocalString("backFromDrawEditorMessage", "Do you really want to exit? All your data will be lost."))
                        .setCancelable(false)
                        .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), (di, i) -> {
                            di.dismiss();
                            ignoreChanges = false;
                        })
                        .setPositiveButton(Utils.getLocalString("okButton", "okButton"), (di, i) -> {
                            di.dismiss();
                            // Setting the flag before re-dispatching back means a second call to
                            // this method skips the dialog and returns false. That lets the press
                            // go through.
                            ignoreChanges = true;
                            Context context = getContext();
                            if (context instanceof Activity) {
                                ((Activity) context).onBackPressed();
                            }
                        }).create();
                dialog.show();
            }
        }
        return backPressed;
    }

    @Override
    public void onDestroyView() {
        // The null and isShowing checks avoid dismissing a dialog that was never created or is
        // already closed.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
