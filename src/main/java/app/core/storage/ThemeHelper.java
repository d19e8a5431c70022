/*
 * Picks an activity's theme from the app's dark-theme setting, with a separate pair of styles for
 * the main activity.
 */
package app.core.storage;

import android.app.Activity;

import com.actson.mobile.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

public final class ThemeHelper {
    private ThemeHelper() {
    }

    public static void applyTheme(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        boolean dark = appContext.themeManager.isDarkTheme();
        if (activity instanceof MainActivity) {
            // Must run before the activity inflates its views, since setTheme only affects views
            // created afterwards.
            activity.setTheme(dark ? R.style.AppThemeDark : R.style.AppTheme);
        } else {
            activity.setTheme(dark ? R.style.ScreenThemeDark : R.style.ScreenTheme);
        }
    }
}
