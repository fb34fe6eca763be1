// Replacement for android-rss's MediaThumbnail: an item's <media:thumbnail> (Media RSS), its image address.
package org.mcsoxford.rss;

import android.net.Uri;

public class MediaThumbnail {
    private final Uri url;

    MediaThumbnail(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
