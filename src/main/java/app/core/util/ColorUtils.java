package app.core.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** White for a dark background colour, black for a light one (by perceived brightness). */
    public static int getContrastColor(String color) {
        int c = Color.parseColor(color);
        double brightness = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        return brightness < 150 ? Color.WHITE : Color.BLACK;
    }
}
