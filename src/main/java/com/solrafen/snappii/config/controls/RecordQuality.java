/*
 * Recording quality levels read from lowercase strings; matching is exact, so "HIGH", null or any
 * other value gives MEDIUM.
 */
package com.solrafen.snappii.config.controls;

public enum RecordQuality {
    LOW, MEDIUM, HIGH;

    public static RecordQuality fromString(String qualityString) {
        if ("low".equals(qualityString)) {
            return LOW;
        }
        if ("medium".equals(qualityString)) {
            return MEDIUM;
        }
        if ("high".equals(qualityString)) {
            return HIGH;
        }
        return MEDIUM;
    }
}
