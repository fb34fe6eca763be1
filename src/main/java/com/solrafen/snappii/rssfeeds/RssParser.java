/*
 * Turns an RSS stream into an RSSFeed using the org.mcsoxford.rss library's parser with a default
 * RSSConfig.
 */
package com.solrafen.snappii.rssfeeds;

import java.io.InputStream;

import org.mcsoxford.rss.RSSConfig;
import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSParser;

class RssParser {
    RSSFeed parse(InputStream inputStream) {
        // A new parser and config are built on each call, so no state carries over between parses.
        RSSParser parser = new RSSParser(new RSSConfig());
        return parser.parse(inputStream);
    }
}
