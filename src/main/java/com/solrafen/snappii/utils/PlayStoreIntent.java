package com.solrafen.snappii.utils;

import android.content.Intent;
import android.net.Uri;

public class PlayStoreIntent {
    /**
     * Builds a view intent for the package's market details page; the caller is the one that
     * starts it.
     */
    public static Intent create(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
