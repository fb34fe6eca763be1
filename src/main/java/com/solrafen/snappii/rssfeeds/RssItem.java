/*
 * Serializable RSS entry with value equality. equals and hashCode use title, link, pubDate and
 * description. mediaContent is ignored, so two entries that differ only in media compare equal.
 */
package com.solrafen.snappii.rssfeeds;

import java.io.Serializable;

public class RssItem implements Serializable {

    /**
     * A fixed value, so serialized items still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 3316429475164613810L;

    private String title = "";
    private String link = "";
    private String description = "";
    private String pubDate = "";
    /**
     * Unlike the other fields, this one starts null.
     */
    private String mediaContent;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Null becomes empty, so description is never null; equals and hashCode rely on this when
        // they call it without a null check.
        this.description = description == null ? "" : description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getMediaContent() {
        return mediaContent;
    }

    public void setMediaContent(String mediaContent) {
        this.mediaContent = mediaContent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RssItem item = (RssItem) o;

        // Title, link and pubDate can be null through their setters, so they are compared
        // null-safely, and two nulls match.
        if (title != null ? !title.equals(item.title) : item.title != null) return false;
        if (link != null ? !link.equals(item.link) : item.link != null) return false;
        if (pubDate != null ? !pubDate.equals(item.pubDate) : item.pubDate != null) return false;
        return description.equals(item.description);
    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (pubDate != null ? pubDate.hashCode() : 0);
        result = 31 * result + description.hashCode();
        return result;
    }
}
