/*
 * A Glide model for one photo, which PhotoLoader loads from getSource(). equals and hashCode use
 * both URLs, so two photos that share a preview but differ in the full URL are different models to
 * Glide.
 */
package com.solrafen.snappii.imageloader;

import com.solrafen.snappii.values.SPhotoSetValue;

import org.apache.commons.lang3.StringUtils;

/**
 * A photo for Glide: its preview is loaded when there is one, else the photo itself.
 */
public class Photo {

    private final String url;
    private final String previewUrl;

    public Photo(String url, String previewUrl) {
        this.url = url;
        this.previewUrl = previewUrl;
    }

    public Photo(SPhotoSetValue.PhotoItem item) {
        this(item.getUrl(), item.getThumbnail());
    }

    /**
     * Blank means null, empty or whitespace only, so Photo("a", " ") loads "a"; the method is
     * package-private, so only this package reads it.
     */
    String getSource() {
        return StringUtils.isNotBlank(previewUrl) ? previewUrl : url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Photo photo = (Photo) o;

        // Compares both fields null-safely; two nulls are equal.
        if (url != null ? !url.equals(photo.url) : photo.url != null) return false;
        return previewUrl != null ? previewUrl.equals(photo.previewUrl) : photo.previewUrl == null;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal photos hash alike.
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (previewUrl != null ? previewUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Photo{url=" + url + ", preview=" + previewUrl + "}";
    }
}
