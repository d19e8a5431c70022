/*
 * Converts dp to pixels by screen density, rounding: 16 dp at density 2.625 gives 42.
 */
package app.core.util;

import android.content.Context;

public final class DensityHelper {
    private DensityHelper() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
