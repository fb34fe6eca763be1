/*
 * Turns an RSS input stream into a Channel. parse hands the stream to RssParser, then copies the
 * feed's title, link, description and items into Channel and RssItem objects, which getChannel
 * returns. The channel field stays null until parse has run, and each call to parse replaces it.
 */
package com.solrafen.snappii.rssfeeds;

import android.net.Uri;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;

public class RSS {

    private String url = "";
    private String rawRss = "";
    private Channel channel = null;


    public void parse(final InputStream inputStream) {
        final RSSFeed rssFeed = new RssParser().parse(inputStream);
        parseFeed(rssFeed);
    }

    private void parseFeed(final RSSFeed rssFeed) {
        channel = new Channel();

        // A missing channel description is stored as an empty string. Item descriptions and titles
        // are copied as they come, even when null.
        String description = rssFeed.getDescription();
        if (description == null) {
            description = "";
        }

        channel.setDescription(description);
        channel.setLink(rssFeed.getLink().toString());
        channel.setTitle(rssFeed.getTitle());

        List<RSSItem> rssItems = rssFeed.getItems();
        // The array has the same size as the item list, so slot i holds the converted form of feed
        // item i.
        final RssItem[] items = new RssItem[rssFeed.getItems().size()];
        for (int i = 0; i < rssItems.size(); i++) {
            final RSSItem rssItem = rssItems.get(i);
            final RssItem item = new RssItem();
            item.setDescription(rssItem.getDescription());

            final Uri link = rssItem.getLink();
            if (link != null) {
                item.setLink(link.toString());
            }
            final Date pubDate = rssItem.getPubDate();
            if (pubDate != null) {
                // toLocaleString formats the date with the device's default locale, so the stored
                // text differs between devices.
                item.setPubDate(pubDate.toLocaleString());
            }
            item.setTitle(rssItem.getTitle());
            // Only the first thumbnail's URL becomes the media content. Items without thumbnails
            // leave it unset.
            if (!rssItem.getThumbnails().isEmpty()) {
                item.setMediaContent(rssItem.getThumbnails().get(0).getUrl().toString());
            }
            items[i] = item;
        }

        channel.setItems(items);
    }

    public Channel getChannel() {
        return channel;
    }


}
