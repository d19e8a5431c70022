/*
 * Creates a three-table SQLite schema at version 1 and, on first creation, fills Module and Feed
 * from the metadata. FeedItem rows come later through insertFeedItems, which skips items that a
 * feed already holds. Item reads go through queryItems, which hides deleted rows, hides read rows
 * when that preference is set, applies the preferred sort and pages with LIMIT and OFFSET. select
 * and read then turn each cursor row into a FeedItem. Counts and marks over a whole module find
 * its feeds either by ModuleId or, for a FeedGroup, by the feed ids in its JSON.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.core.storage.Preferences;
import app.feed.group.FeedGroupData;

/** The app's SQLite store of modules, feeds and feed items, seeded from the metadata. */
public class FeedDatabase extends SQLiteOpenHelper {
    /**
     * Indexed by the sort preference: 0 is newest first, 1 is oldest first, 2 is title ignoring
     * case.
     */
    private static final String[] ORDERS = {"PubDate DESC", "PubDate ASC", "Title COLLATE NOCASE ASC"};
    /**
     * Matches the items of every feed in one module and takes the module id as its single
     * argument.
     */
    private static final String MODULE_FEEDS = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    private final Metadata metadata;
    private final Preferences preferences;

    public FeedDatabase(Context context, Metadata metadata, Preferences preferences) {
        // The file is feeds.db at schema version 1; onCreate builds the schema only when that file
        // does not exist yet.
        super(context, "feeds.db", null, 1);
        this.metadata = metadata;
        this.preferences = preferences;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " FeedType TEXT, Etag TEXT, LastModified TEXT)");
        // AUTOINCREMENT stops item ids from being reused after rows are deleted. The three flags
        // default to 0, so a newly inserted item is unread, unstarred and not deleted.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT,"
                + " Link TEXT, Description TEXT, PubDate INTEGER, Images TEXT, EnclosureLink TEXT, EnclosureDuration INTEGER,"
                + " EnclosureCurrentPosition INTEGER, IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0, IsDeleted INTEGER DEFAULT 0)");
        // Modules and feeds keep their metadata ids as primary keys, so the stored ids match the
        // metadata ids.
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            db.insert("Module", null, values);
        }
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", f.Id);
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Title", f.Title);
            values.put("Link", f.Link);
            values.put("FeedType", f.FeedType);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                m.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                m.setName(c.getString(c.getColumnIndexOrThrow("Name")));
                m.setType(c.getString(c.getColumnIndexOrThrow("Type")));
                m.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
                m.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
                modules.add(m);
            }
        }
        return modules;
    }

    /**
     * Scans every module in memory and returns null when none has this id; a null moduleId never
     * matches.
     */
    public Module getModule(Long moduleId) {
        for (Module m : getModules()) {
            if (m.getModuleId().equals(moduleId)) {
                return m;
            }
        }
        return null;
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                f.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                f.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                f.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                String type = c.getString(c.getColumnIndexOrThrow("FeedType"));
                // A null type reads as RSS; any stored text that is not an enum constant name
                // makes valueOf throw.
                f.setFeedType(type == null ? Feed.FeedTypeEnum.RSS : Feed.FeedTypeEnum.valueOf(type));
                f.setEtag(c.getString(c.getColumnIndexOrThrow("Etag")));
                f.setLastModified(c.getString(c.getColumnIndexOrThrow("LastModified")));
                feeds.add(f);
            }
        }
        return feeds;
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // The condition 1 matches every row, so only the filters that queryItems adds remain.
        return queryItems("1", new String[0], limit, offset);
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        return queryItems(MODULE_FEEDS, new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    /**
     * The query text is placed into the WHERE clause exactly as given and takes no bound
     * arguments.
     */
    public List<FeedItem> getQueryFeedItems(String query, long limit, long offset) {
        return queryItems(query, new String[0], limit, offset);
    }

    public List<FeedItem> getDownloadFeedItems(String where, List<Long> feedItemIds, long limit, long offset) {
        // The caller's condition is wrapped in parentheses so that its OR terms stay inside the
        // AND with the id list. For example, ids [5, 9] give FeedItemId IN (?,?) with the
        // arguments "5" and "9".
        return queryItems("(" + where + ") AND FeedItemId IN (" + placeholders(feedItemIds.size()) + ")", strings(feedItemIds), limit, offset);
    }

    public List<FeedItem> getFeedGroupFeedItems(FeedGroupData group, long limit, long offset) {
        return queryItems("FeedId IN (" + placeholders(group.feedIds.size()) + ")", strings(group.feedIds), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped in % on both sides to find text that contains it; any % or _ inside
        // the term also acts as a wildcard.
        String like = "%" + term + "%";
        return queryItems("(Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /** The state fields (read, star, deleted, position) of the given items as stored now. */
    public List<FeedItem> getFeedItemStates(List<FeedItem> items) {
        // Null items and items without an id are skipped. The result is therefore as long as the
        // rows found, sorted by id rather than in input order, and it includes deleted items
        // because no filter is added.
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) {
                ids.add(item.getFeedItemId());
            }
        }
        return select("FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids), "FeedItemId");
    }

    /** The number of unread items of a module; a FeedQuery module counts those of its query. */
    public int getUnreadCount(Module module) {
        // A FeedQuery module counts with its metadata query and no arguments; a FeedGroup module
        // uses the feed ids from its JSON; any other module uses MODULE_FEEDS with its id.
        boolean query = module.getType().equals("FeedQuery");
        String[] args = query ? new String[0] : moduleArgs(module);
        String where = query ? getFeedQuery(module) : args == null ? null
                : module.getType().equals("FeedGroup") ? "FeedId IN (" + placeholders(args.length) + ")" : MODULE_FEEDS;
        // A null condition, from a query module without a query or a group without ids, means 0.
        if (where == null) {
            return 0;
        }
        // Deleted and read items are always excluded here, whatever the hide-read preference says.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0 AND (" + where + ")", args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** The metadata query of the metadata module whose Guid is the module's; null where it has none. */
    public String getFeedQuery(Module module) {
        // Tries every module and query pair; the first query whose ModuleId equals the id of a
        // metadata module with the same Guid is returned.
        for (MetadataModule m : metadata.MetadataModules) {
            for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
                if (m.Guid.equals(module.getGuid()) && sql.ModuleId == m.Id) {
                    return sql.Query;
                }
            }
        }
        return null;
    }

    public void updateModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void updateFeedItemRead(FeedItem item, boolean read) {
        update("IsRead", read ? 1 : 0, "FeedItemId = ?", String.valueOf(item.getFeedItemId()));
    }

    public void updateFeedItemStar(Long feedItemId, boolean star) {
        update("IsStar", star ? 1 : 0, "FeedItemId = ?", String.valueOf(feedItemId));
    }

    public void updateEnclosureCurrentPosition(Long feedItemId, Integer position) {
        update("EnclosureCurrentPosition", position, "FeedItemId = ?", String.valueOf(feedItemId));
    }

    /**
     * Runs one UPDATE per item, so the items are not changed in a single transaction; null entries
     * are skipped.
     */
    public void markFeedItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item != null) {
                updateFeedItemRead(item, true);
            }
        }
    }

    /** Marks the module's feeds read; a FeedGroup module's feeds are those its JSON names. */
    public void markModuleRead(Long moduleId) {
        // Does nothing when the module is unknown or is a FeedGroup without feed ids. Any other
        // type, FeedQuery included, is marked through MODULE_FEEDS with the module id.
        Module module = getModule(moduleId);
        String[] args = module == null ? null : moduleArgs(module);
        if (args == null) {
            return;
        }
        update("IsRead", 1, module.getType().equals("FeedGroup") ? "FeedId IN (" + placeholders(args.length) + ")" : MODULE_FEEDS, args);
    }

    public void markQueryRead(String query) {
        // Marks every row that matches the raw condition, deleted ones included, because no filter
        // is added here.
        update("IsRead", 1, query);
    }

    /** Sets the deleted flag to permanent, so false undoes a delete. */
    public void deleteFeedItem(FeedItem item, boolean permanent) {
        update("IsDeleted", permanent ? 1 : 0, "FeedItemId = ?", String.valueOf(item.getFeedItemId()));
    }

    /**
     * Counts every non-null item passed in, whether or not a row with its id exists.
     */
    public int deleteFeedItems(List<FeedItem> items, boolean permanent) {
        int count = 0;
        for (FeedItem item : items) {
            if (item != null) {
                deleteFeedItem(item, permanent);
                count++;
            }
        }
        return count;
    }

    /** Removes the module's feeds, and the module itself when removeModule is set. */
    public void unsubscribeModule(Long moduleId, boolean removeModule) {
        // The feeds' items stay in FeedItem until cleanUp removes the rows whose feed is gone.
        getWritableDatabase().delete("Feed", "ModuleId = ?", new String[]{String.valueOf(moduleId)});
        if (removeModule) {
            getWritableDatabase().delete("Module", "ModuleId = ?", new String[]{String.valueOf(moduleId)});
        }
    }

    /** Removes the items that no feed holds. */
    public void cleanUp() {
        getWritableDatabase().delete("FeedItem", "FeedId NOT IN (SELECT FeedId FROM Feed)", null);
    }

    /**
     * Stores the items that the feed does not hold yet (by GUID or link); returns how many. Overlapping
     * syncs take turns here, so that an item is stored once.
     */
    public synchronized int insertFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        for (FeedItem item : items) {
            // The duplicate key is the GUID, or the link when the GUID is null. It is compared
            // with both stored columns: an item with no GUID and link L is skipped when a stored
            // row of this feed has Guid L or Link L.
            String key = item.getGuid() != null ? item.getGuid() : item.getLink();
            try (Cursor c = db.rawQuery("SELECT 1 FROM FeedItem WHERE FeedId = ? AND (Guid = ? OR Link = ?)",
                    new String[]{String.valueOf(feed.getFeedId()), key, key})) {
                if (c.moveToFirst()) {
                    continue;
                }
            }
            ContentValues values = new ContentValues();
            values.put("FeedId", feed.getFeedId());
            // The key, not the raw GUID, is stored as Guid, so an item with only a link has that
            // link in both columns.
            values.put("Guid", key);
            values.put("Title", item.getTitle());
            values.put("Link", item.getLink());
            values.put("Description", item.getDescription());
            values.put("PubDate", item.getPubDate());
            // Images are stored joined by newlines, and read splits them on the same separator.
            values.put("Images", TextUtils.join("\n", item.getImages()));
            values.put("EnclosureLink", item.getEnclosureLink());
            values.put("EnclosureDuration", item.getEnclosureDuration());
            // The new row id is written back into the caller's item.
            item.setFeedItemId(db.insert("FeedItem", null, values));
            count++;
        }
        return count;
    }

    /**
     * Stores the validators from the latest fetch; a null value clears its column.
     */
    public void updateFeedValidators(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("Etag", feed.getEtag());
        values.put("LastModified", feed.getLastModified());
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    /**
     * Any module that is not a group yields its own id. A FeedGroup yields the feed ids from its
     * JSON as strings, or null when the JSON, its list or the list itself is empty; callers treat
     * null as nothing to do.
     */
    private String[] moduleArgs(Module module) {
        if (!module.getType().equals("FeedGroup")) {
            return new String[]{String.valueOf(module.getModuleId())};
        }
        FeedGroupData group = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
        return group == null || group.feedIds == null || group.feedIds.isEmpty() ? null : strings(group.feedIds);
    }

    private List<FeedItem> queryItems(String where, String[] args, long limit, long offset) {
        // The hide-read filter is added outside the parentheses, so it applies whatever condition
        // the caller passed.
        String filter = "IsDeleted = 0 AND (" + where + ")" + (preferences.isHideRead() ? " AND IsRead = 0" : "");
        int sort = preferences.getSortArticleBy();
        // Limit and offset are bound as the last two arguments. For example, args ["3"] with limit
        // 20 and offset 40 become ["3", "20", "40"].
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = String.valueOf(limit);
        all[args.length + 1] = String.valueOf(offset);
        // A sort preference outside 0 to 2 falls back to newest first.
        return select(filter, all, ORDERS[sort >= 0 && sort < ORDERS.length ? sort : 0] + " LIMIT ? OFFSET ?");
    }

    private List<FeedItem> select(String where, String[] args, String order) {
        List<FeedItem> items = new ArrayList<>();
        String sql = "SELECT * FROM FeedItem WHERE " + where + " ORDER BY " + order;
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                items.add(read(c));
            }
        }
        return items;
    }

    /**
     * Only the feed id is set on the attached Feed; its title and other fields stay null.
     */
    private static FeedItem read(Cursor c) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
        Feed feed = new Feed();
        feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
        item.setFeed(feed);
        item.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
        item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
        item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
        item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
        item.setPubDate(c.getLong(c.getColumnIndexOrThrow("PubDate")));
        String images = c.getString(c.getColumnIndexOrThrow("Images"));
        // A null or empty column gives an empty list. Otherwise the result is a new ArrayList, so
        // callers can change it.
        item.setImages(TextUtils.isEmpty(images) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(images.split("\n"))));
        item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
        item.setEnclosureDuration(integer(c, "EnclosureDuration"));
        item.setEnclosureCurrentPosition(integer(c, "EnclosureCurrentPosition"));
        item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
        item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
        item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
        return item;
    }

    /**
     * Keeps SQL NULL as null instead of the 0 that getInt would return.
     */
    private static Integer integer(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : c.getInt(index);
    }

    /**
     * Always writes to FeedItem; a null value writes SQL NULL.
     */
    private void update(String column, Integer value, String where, String... args) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("FeedItem", values, where, args);
    }

    private static String placeholders(int count) {
        // A count of 3 gives ?,?,? and a count of 0 gives an empty string.
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Converts in iteration order, so each value lines up with its placeholder.
     */
    private static String[] strings(Collection<Long> ids) {
        String[] args = new String[ids.size()];
        int i = 0;
        for (Long id : ids) {
            args[i++] = String.valueOf(id);
        }
        return args;
    }
}
