/*
 * Tests syncing and fetching against a local StandInServer started once for the whole class. They
 * cover pull-to-refresh from the list, previewing a feed URL through a VIEW intent, the fields
 * each fetcher reads from RSS, Atom and RDF documents, and the fetch status for the wrong format,
 * an unchanged feed and a closed port. The server lives in a static field, so startServer must run
 * before every test and stopServer after all of them.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.actson.mobile.R;
import com.appyet.activity.MainActivity;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.feed.fetch.AtomFetcher;
import app.feed.fetch.FetchResult;
import app.feed.fetch.RdfFetcher;
import app.feed.fetch.RssFetcher;
import app.feed.list.FeedArticleListFragment;
import standin.StandInServer;

public class FeedSyncTest extends AppTestBase {
    private static final String FEEDS = "http://localhost:" + StandInServer.PORT + "/feeds/";
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.fromProject().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void pullToRefreshSyncsTheModuleOrAllFeeds() {
        // Refreshing the News list syncs only its module. Afterwards the list shows five titles,
        // the tab label carries the count, and module 2 is still empty.
        FeedArticleListFragment news = startApp();
        news.onRefresh();
        waitFor(() -> titles(news).size() == 5);
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        waitFor(() -> tabs.getTabAt(0).getText().toString().equals("News (5)"));
        assertTrue(titles(news).containsAll(Arrays.asList("Library extends opening hours", "Compilers in plain words")));
        assertTrue(app.db.getModuleFeedItems(2L, 50, 0).isEmpty());

        // The first two arguments' meaning is not tested here; the list for module 4 is awaited
        // before it is refreshed.
        activity.openModule(true, true, 4);
        FeedArticleListFragment starred = loadedAfter(news);
        // A sync of all feeds starts first, so the refresh below finds one already running.
        app.syncManager.syncAll(false);
        starred.onRefresh();
        // A sync is running: the list only says so.
        assertEquals(1, app.getSyncCount());
        assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        waitFor(() -> app.getSyncCount() == 0);
        // With no sync running, this refresh syncs every feed. The database then holds nine items,
        // and module 2 gets the RDF feed's two items in the order the server lists them.
        starred.onRefresh();
        waitFor(() -> app.getSyncCount() == 0 && app.db.getAllFeedItems(50, 0).size() == 9);
        assertEquals(Arrays.asList("Coral reefs recover", "A comet returns"), titlesOf(app.db.getModuleFeedItems(2L, 50, 0)));
    }

    /**
     * Keeps the items' order, so the assertion also checks how they are sorted.
     */
    private static List<String> titlesOf(List<FeedItem> items) {
        return items.stream().map(FeedItem::getTitle).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Replaces the activity field with a MainActivity built from an ACTION_VIEW intent carrying
     * the URL and a title extra. Later lookups such as the toolbar title therefore read the
     * preview screen.
     */
    private FeedArticleListFragment preview(String url) {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .putExtra(Intent.EXTRA_TITLE, "Preview of " + url)).setup().get();
        return loaded();
    }

    @Test
    public void previewListsTheItemsOfEachFormatAndNothingForAnotherDocument() {
        FeedArticleListFragment rss = preview(FEEDS + "news.rss");
        assertEquals(Arrays.asList("Library extends opening hours", "City council votes on bike lanes", "Harbour reopens after storm"), titles(rss));
        assertEquals("Preview of " + FEEDS + "news.rss", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Compilers in plain words", "Caching without tears"), titles(preview(FEEDS + "tech.atom")));
        assertEquals(Arrays.asList("Coral reefs recover", "A comet returns"), titles(preview(FEEDS + "science.rdf")));
        // A JSON document is not a feed, so no items load and the empty view is shown.
        FeedArticleListFragment none = preview("http://localhost:" + StandInServer.PORT + "/forum.json");
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());
    }

    private static Feed feed(String name) {
        Feed feed = new Feed();
        feed.setFeedId(1L);
        feed.setLink(FEEDS + name);
        return feed;
    }

    @Test
    public void parsingReadsEachFormatsFields() {
        FetchResult rss = new RssFetcher(app).fetch(feed("news.rss"));
        assertEquals("Daily News", rss.getFeed().getTitle());
        FeedItem harbour = rss.getFeed().getFeedItems().get(0);
        assertEquals("news-1", harbour.getGuid());
        assertEquals("http://localhost:18642/news/harbour", harbour.getLink());
        assertEquals("The harbour is open again.", harbour.getDescription());
        assertEquals(1797235200000L, harbour.getPubDate());
        assertEquals(3, rss.getFeed().getFeedItems().get(1).getImages().size());
        // An item without a guid yields null.
        assertNull(rss.getFeed().getFeedItems().get(2).getGuid());

        List<FeedItem> cast = new RssFetcher(app).fetch(feed("podcast.rss")).getFeed().getFeedItems();
        assertEquals("http://localhost:18642/media/episode1.mp3", cast.get(0).getEnclosureLink());
        assertEquals(Integer.valueOf(3723), cast.get(0).getEnclosureDuration());
        assertEquals(Integer.valueOf(1800), cast.get(1).getEnclosureDuration());

        List<FeedItem> tech = new AtomFetcher(app).fetch(feed("tech.atom")).getFeed().getFeedItems();
        // Atom content keeps its markup, attributes included.
        assertEquals("<div>How source becomes <em class=\"term\">machine code</em>.</div>", tech.get(0).getDescription());
        // The trailing 250 shows that milliseconds in the date are kept.
        assertEquals(1797163200250L, tech.get(0).getPubDate());
        FeedItem caching = tech.get(1);
        assertEquals("urn:tech-notes:2", caching.getGuid());
        assertEquals("http://localhost:18642/tech/caching", caching.getLink());
        assertEquals("ETags and friends.", caching.getDescription());
        assertEquals(1797076800000L, caching.getPubDate());

        FeedItem comet = new RdfFetcher(app).fetch(feed("science.rdf")).getFeed().getFeedItems().get(0);
        assertEquals("http://localhost:18642/science/comet", comet.getLink());
        assertEquals(1796882400000L, comet.getPubDate());
    }

    @Test
    public void fetchResultsForAnotherFormatAnUnchangedFeedAndNoServer() {
        // A fetcher given another format's document fails instead of returning an empty feed, and
        // so does a path the server does not have.
        assertEquals(FetchResult.Status.Failed, new RssFetcher(app).fetch(feed("tech.atom")).getStatus());
        assertEquals(FetchResult.Status.Failed, new AtomFetcher(app).fetch(feed("science.rdf")).getStatus());
        assertEquals(FetchResult.Status.Failed, new RdfFetcher(app).fetch(feed("missing.rdf")).getStatus());

        Feed feed = feed("news.rss");
        FetchResult first = new RssFetcher(app).fetch(feed);
        // Sending back the ETag and Last-Modified from the first fetch makes the second a
        // conditional request, which the server answers as unchanged, giving NoChange.
        feed.setEtag(first.getFeed().getEtag());
        feed.setLastModified(first.getFeed().getLastModified());
        assertEquals(FetchResult.Status.NoChange, new RssFetcher(app).fetch(feed).getStatus());

        Feed closed = new Feed();
        // Port 1 has no listener here, so the connection fails and the status is Failed.
        closed.setLink("http://localhost:1/feed.rss");
        assertEquals(FetchResult.Status.Failed, new RssFetcher(app).fetch(closed).getStatus());
    }
}
