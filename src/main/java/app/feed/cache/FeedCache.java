package app.feed.cache;

import com.appyet.data.Feed;
import com.appyet.data.FeedDatabase;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds the lists last loaded, and the items of the metadata's feed queries. */
public class FeedCache {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> moduleFeeds = new Hashtable<>();
    private final FeedDatabase db;
    private final Metadata metadata;

    public FeedCache(FeedDatabase db, Metadata metadata) {
        this.db = db;
        this.metadata = metadata;
    }

    /** Runs the query of the metadata module whose Guid is the module's. */
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
        for (MetadataModule m : metadata.MetadataModules) {
            if (m.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == m.Id) {
                        return db.getQueryFeedItems(sql.Query, limit, offset);
                    }
                }
            }
        }
        return new ArrayList<>();
    }
}
