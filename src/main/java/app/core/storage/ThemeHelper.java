package app.core.storage;

import android.app.Activity;

import com.actson.mobile.R;
import com.appyet.context.ApplicationContext;

public final class ThemeHelper {
    private ThemeHelper() {
    }

    public static void applyTheme(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        activity.setTheme(appContext.themeManager.isDarkTheme() ? R.style.AppThemeDark : R.style.AppTheme);
    }
}
