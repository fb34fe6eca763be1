// Replacement for android-rss's RSSConfig: how the parser reads dates (RFC 822, as RSS 2.0 writes them).
package org.mcsoxford.rss;

public class RSSConfig {
    final String[] pubDatePatterns = {
            "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z"};
}
