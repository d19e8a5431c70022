package app.core.storage;

import android.graphics.Color;

import com.appyet.metadata.MetadataSetting;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

/** The app's theme, as the metadata settings give it. */
public class ThemeManager {
    public static class ThemeConfig {
        public String ActionBarBgColor;
    }

    private final MetadataSetting setting;
    private final ThemeConfig config = new ThemeConfig();

    public ThemeManager(MetadataSetting setting) {
        this.setting = setting;
        config.ActionBarBgColor = setting.ActionBarBgColor;
    }

    public boolean isDarkTheme() {
        return "Dark".equals(setting.Theme);
    }

    public ThemeConfig getThemeConfig() {
        return config;
    }

    /** Gives the snackbar the action bar's colour and a readable text colour. */
    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(Color.parseColor(config.ActionBarBgColor));
        snackbar.setActionTextColor(ColorUtils.getContrastColor(config.ActionBarBgColor));
    }
}
