// Replacement for android-rss's RSSItem: one item of an RSS 2.0 channel, with its Media RSS thumbnails.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RSSItem {
    String title;
    String description;
    Uri link;
    Date pubDate;
    final List<MediaThumbnail> thumbnails = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Uri getLink() {
        return link;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public List<MediaThumbnail> getThumbnails() {
        return thumbnails;
    }
}
