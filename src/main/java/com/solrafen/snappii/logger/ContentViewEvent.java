package com.solrafen.snappii.logger;

/**
 * Event logged when a piece of content is viewed.
 */
public class ContentViewEvent extends KitEvent {

    public ContentViewEvent() {
        super("contentView");
    }

    public ContentViewEvent putContentType(String contentType) {
        putAttribute("contentType", contentType);
        return this;
    }

}
