// Replacement for android-rss's RSSParser: reads an RSS 2.0 document (channel title, link, description and its
// items' title, link, description, pubDate and media:thumbnail) with a pull parser. Malformed input raises
// IllegalArgumentException.
package org.mcsoxford.rss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RSSParser {
    private final RSSConfig config;

    public RSSParser(RSSConfig config) {
        this.config = config;
    }

    public RSSFeed parse(InputStream stream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            RSSFeed feed = new RSSFeed();
            RSSItem item = null;
            int itemDepth = 0;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        item = new RSSItem();
                        itemDepth = parser.getDepth();
                    } else if (parser.getDepth() == 3 && item == null) {
                        readChannelField(parser, name, feed);
                    } else if (item != null && parser.getDepth() == itemDepth + 1) {
                        readItemField(parser, name, item);
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                    feed.items.add(item);
                    item = null;
                }
                event = parser.next();
            }
            return feed;
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Not a readable RSS document", e);
        }
    }

    // depth 3: <rss><channel><title>
    private void readChannelField(XmlPullParser parser, String name, RSSFeed feed)
            throws IOException, XmlPullParserException {
        switch (name) {
            case "title":
                feed.title = parser.nextText().trim();
                break;
            case "description":
                feed.description = parser.nextText().trim();
                break;
            case "link":
                feed.link = Uri.parse(parser.nextText().trim());
                break;
            default:
                break;
        }
    }

    // a child of <item>
    private void readItemField(XmlPullParser parser, String name, RSSItem item)
            throws IOException, XmlPullParserException {
        switch (name) {
            case "title":
                item.title = parser.nextText().trim();
                break;
            case "description":
                item.description = parser.nextText().trim();
                break;
            case "link":
                item.link = Uri.parse(parser.nextText().trim());
                break;
            case "pubDate":
                item.pubDate = parseDate(parser.nextText().trim());
                break;
            case "media:thumbnail":
                String url = parser.getAttributeValue(null, "url");
                if (url != null) {
                    item.thumbnails.add(new MediaThumbnail(Uri.parse(url.trim())));
                }
                break;
            default:
                break;
        }
    }

    private Date parseDate(String text) {
        for (String pattern : config.pubDatePatterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
