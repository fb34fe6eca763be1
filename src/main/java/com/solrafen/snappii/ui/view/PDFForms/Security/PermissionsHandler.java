package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.content.Context;

import com.solrafen.snappii.ui.view.PDFForms.PdfPermissions;

/**
 * Decides whether a PDF document with the given permissions may be edited.
 */
public interface PermissionsHandler {

    void execute(Context context, PdfPermissions pdfPermissions, Callback callback);

    interface Callback {
        void allow();

        void deny();
    }
}
