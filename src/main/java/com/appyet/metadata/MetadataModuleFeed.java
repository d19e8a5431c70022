/*
 * Plain record of one feed, whose public fields Gson fills from the metadata JSON.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String FeedType;
    public boolean IsAllowDelete;
}
