/*
 * Plain record of one module, whose public fields Gson fills from metadata.json.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
}
