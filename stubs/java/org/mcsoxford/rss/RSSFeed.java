// Replacement for android-rss's RSSFeed: an RSS 2.0 channel and its items.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {
    String title;
    String description;
    Uri link;
    final List<RSSItem> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Uri getLink() {
        return link;
    }

    public List<RSSItem> getItems() {
        return items;
    }
}
