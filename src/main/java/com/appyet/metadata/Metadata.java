/*
 * Parses the bundled metadata.json asset with Gson into the public setting, module, feed and
 * feed-query fields. Because Gson maps by field name, these names must match the JSON keys
 * exactly.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The app's metadata: its settings, modules, feeds and feed queries, shipped in assets. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            // Any open or parse failure becomes an unchecked exception, so callers need no checked
            // handling. The reader is closed in every case by the try-with-resources.
            throw new IllegalStateException("metadata.json cannot be read", ex);
        }
    }
}
