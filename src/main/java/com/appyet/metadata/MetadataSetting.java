package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    /** "Dark" or "Light". */
    public String Theme;
    public String ActionBarBgColor;
    /** 1: search from the menu item, 2: from the app bar button. */
    public int SearchMode;
}
