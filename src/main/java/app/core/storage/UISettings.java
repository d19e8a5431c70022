package app.core.storage;

import com.appyet.metadata.MetadataSetting;

public class UISettings {
    private final MetadataSetting setting;

    public UISettings(MetadataSetting setting) {
        this.setting = setting;
    }

    /** 1: search from the menu item, 2: from the app bar button. */
    public int getSearchMode() {
        return setting.SearchMode;
    }
}
