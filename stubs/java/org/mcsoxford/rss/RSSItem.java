// Replacement for android-rss's RSSItem: one item of an RSS 2.0 channel.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

public class RSSItem {
    String title;
    String description;
    Uri link;
    Date pubDate;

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
}
