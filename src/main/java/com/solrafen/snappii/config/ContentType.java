/*
 * Kinds of content: image, PDF report, audio, video, photo set, or unknown.
 */
package com.solrafen.snappii.config;

public enum ContentType {
    IMAGE,
    PDF_REPORT,
    AUDIO,
    VIDEO,
    UNKNOWN,
    PHOTO_SET
}
