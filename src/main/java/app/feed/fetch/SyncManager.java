package app.feed.fetch;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.util.BackgroundTask;
import app.core.util.ErrorLogger;

/**
 * Fetches the app's feeds (or one module's) in the background, stores their new items and, when
 * done, sends the broadcast that a visible list reloads on.
 */
public class SyncManager {
    private final ApplicationContext appContext;
    private final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public int getSyncCount() {
        return running.get();
    }

    public void syncAll(boolean manual) {
        sync(null);
    }

    public void syncModule(Long moduleId, boolean manual) {
        sync(moduleId);
    }

    private void sync(Long moduleId) {
        running.incrementAndGet();
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                for (Feed feed : appContext.db.getFeeds()) {
                    if (moduleId == null || moduleId.equals(feed.getModuleId())) {
                        syncFeed(feed);
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                running.decrementAndGet();
                appContext.sendBroadcast(new Intent(appContext.downloadAction).setPackage(appContext.getPackageName()));
            }
        }.execute();
    }

    private void syncFeed(Feed feed) {
        try {
            FeedFetcher fetcher = feed.getFeedType() == Feed.FeedTypeEnum.ATOM ? new AtomFetcher(appContext)
                    : feed.getFeedType() == Feed.FeedTypeEnum.RDF ? new RdfFetcher(appContext) : new RssFetcher(appContext);
            FetchResult result = fetcher.fetch(feed);
            if (result.getStatus() != FetchResult.Status.Success) {
                return;
            }
            List<FeedItem> items = result.getFeed().getFeedItems();
            for (FeedItem item : items) {
                prepareFeedItem(feed, item);
            }
            processFeedItems(items, true);
            feed.setEtag(result.getFeed().getEtag());
            feed.setLastModified(result.getFeed().getLastModified());
            appContext.db.updateFeedValidators(feed);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /** Ties the item to its feed and gives it a GUID (its link) and a title where the feed gave none. */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getGuid() == null) {
            item.setGuid(item.getLink());
        }
        if (item.getTitle() == null) {
            item.setTitle("");
        }
    }

    /** Orders the items newest first and, when store is set, stores those their feed does not hold yet. */
    public void processFeedItems(List<FeedItem> items, boolean store) {
        items.sort(Comparator.comparingLong(FeedItem::getPubDate).reversed());
        if (store && !items.isEmpty()) {
            appContext.db.insertFeedItems(items.get(0).getFeed(), items);
        }
    }
}
