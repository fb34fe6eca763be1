/*
 * Allows editing of any document by calling allow straight away, without looking at the
 * permissions; a null callback is skipped.
 */
package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.content.Context;

import com.solrafen.snappii.ui.view.PDFForms.PdfPermissions;

public class PermissionsHandlerAllowAll implements PermissionsHandler {

    @Override
    public void execute(Context context, PdfPermissions pdfPermissions, Callback callback) {
        if (callback != null) {
            callback.allow();
        }
    }
}
