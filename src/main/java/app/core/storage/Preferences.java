/*
 * Reads and writes the reader's list settings in the private preferences file named settings, each
 * getter falling back to a default when nothing is stored.
 */
package app.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The reader's settings for the article lists. */
public class Preferences {
    private final Context context;
    private SharedPreferences prefs;

    public Preferences(Context context) {
        this.context = context;
        reload();
    }

    /**
     * The constructor calls this, so prefs is set before any getter runs.
     */
    public void reload() {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getDefaultLayout() {
        return prefs.getString("DefaultLayout", "LIST");
    }

    /** An index into the sortarticleby_entries array. */
    public int getSortArticleBy() {
        return prefs.getInt("SortArticleBy", 0);
    }

    public void setSortArticleBy(int sort) {
        // apply updates the in-memory values at once and writes to disk later.
        prefs.edit().putInt("SortArticleBy", sort).apply();
    }

    public boolean isHideRead() {
        return prefs.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        // Defaults to true, so marking all read asks for confirmation until turned off.
        return prefs.getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isMarkUnreadOnStar() {
        return prefs.getBoolean("MarkUnreadOnStar", false);
    }
}
