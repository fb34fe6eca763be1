/*
 * Provides a rotating default palette and parses ARGB color ints or changes their alpha. The
 * rotation counter is static state shared by every caller of getNextColor.
 */
package com.solrafen.snappii.utils;

import android.graphics.Color;

public class ColorUtils {
    private static final String[] colors = new String[] {
            "#64A6B5", "#7BB2E9", "#B8B2B8", "#B01532",
            "#82B550", "#BF8CBF", "#F2BD88", "#54CACC",
            "#EBA48D", "#854A85", "#333399", "#F593A5",
            "#8DCCA8", "#CC687A", "#7590C9", "#AB7A71",
    };

    private static int next = 0;

    public static int getNextColor() {
        // The counter moves on before the read, so successive calls give colors[1], colors[2] and
        // so on, then colors[0] after the last entry.
        next++;
        if (next == colors.length) {
            next = 0;
        }
        return Color.parseColor(colors[next]);
    }

    public static int getDefaultColor() {
        return Color.parseColor(colors[0]);
    }


    public static int parseColor(String colorString) {
        if (colorString.charAt(0) == '#') {
            // Use a long to avoid rollovers on #ffXXXXXX
            long color = Long.parseLong(colorString.substring(1), 16);
            // Seven characters means "#RRGGBB" and gets full opacity; nine means "#AARRGGBB" and
            // keeps its own alpha; any other length throws.
            if (colorString.length() == 7) {
                // Set the alpha value
                color |= 0x00000000ff000000;
            } else if (colorString.length() != 9) {
                throw new IllegalArgumentException("Unknown color");
            }
            return (int)color;
        }
        throw new IllegalArgumentException("Unknown color");
    }

    public static int adjustAlpha(int color, float factor) {
        // Example: a factor of 0.5 gives an alpha of (int)127.5 = 127; a factor outside 0..1
        // returns 0, which is fully transparent black.
        if (factor < 0 || factor > 1) {
            return 0;
        }
        // replace the alpha channel with factor scaled to 0..255
        return color & 0xffffff | (int) (factor * 255.0F) << 24;
    }
}
