package com.solrafen.snappii.pdfviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class PdfViewerIntent {

    private PdfViewerIntent() {
    }

    /**
     * An intent that shows the PDF file in a viewer app, the file shared through the app's file provider.
     */
    public static Intent create(Context context, String path, String authority) {
        Uri uri = FileProvider.getUriForFile(context, authority, new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
