package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    /** A where-clause over the feed items. */
    public String Query;
}
