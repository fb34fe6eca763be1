package com.solrafen.snappii.config.themes.common;

/**
 * A colour of the app definition, as an Android ARGB int.
 */
public class Color {

    private int value;

    // for Jackson, which copies forms with their controls
    private Color() {
    }

    public Color(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Color && ((Color) o).value == value);
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("#%08X", value);
    }
}
