/*
 * Immutable pairing of a track's URL and id, both fixed at construction.
 */
package com.solrafen.snappii.audio;

public class AudioTrack {

    private final String url;
    private final String id;

    public AudioTrack(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }
}
