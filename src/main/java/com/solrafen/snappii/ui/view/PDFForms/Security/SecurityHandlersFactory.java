/*
 * Static factory for the PDF security handlers: the password handler is always the not-supported
 * one, and the permissions handler is chosen by whether the document's permissions allow anything.
 */
package com.solrafen.snappii.ui.view.PDFForms.Security;

import com.solrafen.snappii.ui.view.PDFForms.PdfPermissions;

public class SecurityHandlersFactory {

    public static PasswordHandler getPasswordHandler() {
        return new PasswordHandlerNotSupported();
    }

    public static PermissionsHandler getPermissionsHandler(PdfPermissions pdfPermissions) {
        if(pdfPermissions.isAnythingPermitted()){
            return new PermissionsHandlerDenyAll();
        }else {
            return new PermissionsHandlerAllowAll();
        }
    }
}
