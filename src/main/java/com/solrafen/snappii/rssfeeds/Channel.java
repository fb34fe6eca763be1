/*
 * RSS channel holder. Items start as an empty array, so getItems returns non-null unless setItems
 * was given null. Title, link and description have setters only.
 */
package com.solrafen.snappii.rssfeeds;

public class Channel {

    private String title;
    private String link;
    private String description;
    private RssItem[] items = new RssItem[0];

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RssItem[] getItems() {
        return items;
    }

    public void setItems(RssItem[] items) {
        this.items = items;
    }
}
