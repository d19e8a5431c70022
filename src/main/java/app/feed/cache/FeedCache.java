package app.feed.cache;

import com.appyet.data.Feed;
import com.appyet.data.FeedDatabase;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds the lists last loaded, and the items of the metadata's feed queries. */
public class FeedCache {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> moduleFeeds = new Hashtable<>();
    private final FeedDatabase db;

    public FeedCache(FeedDatabase db) {
        this.db = db;
    }

    /** Runs the query of the metadata module whose Guid is the module's. */
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
        String query = db.getFeedQuery(module);
        return query == null ? new ArrayList<>() : db.getQueryFeedItems(query, limit, offset);
    }
}
