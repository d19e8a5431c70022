package com.appyet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.feed.list.FeedArticleListFragment;

/** Runs the app under Robolectric; background tasks finish on the main looper, which tests idle. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApplicationContext app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpApp() {
        ShadowLog.stream = System.out;
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void shutDownFresco() {
        Fresco.shutDown();
    }

    /** Idles the main looper until the condition holds (background work included), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Starts MainActivity and waits for the home screen's first list. */
    protected FeedArticleListFragment startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return loaded();
    }

    /** The screen in front, once its load has finished. */
    protected FeedArticleListFragment loaded() {
        return loadedAfter(null);
    }

    /** The list that replaced the previous one in front, once its load has finished. */
    protected FeedArticleListFragment loadedAfter(FeedArticleListFragment previous) {
        waitFor(() -> activity.getCurrentFragment() instanceof FeedArticleListFragment && activity.getCurrentFragment() != previous
                && ((FeedArticleListFragment) activity.getCurrentFragment()).adapter != null
                && ((FeedArticleListFragment) activity.getCurrentFragment()).loadItemsTask == null);
        return (FeedArticleListFragment) activity.getCurrentFragment();
    }

    /** Stores count items in the feed, newest first by number, "prefix 1" the newest. */
    protected List<FeedItem> seed(long feedId, String prefix, int count) {
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        List<FeedItem> items = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            FeedItem item = new FeedItem();
            item.setTitle(prefix + " " + i);
            item.setGuid(prefix + "-" + i);
            item.setLink("http://localhost/" + prefix + "/" + i);
            item.setDescription("About " + prefix);
            item.setPubDate(1_000_000_000L - i * 1000L);
            items.add(item);
        }
        app.db.insertFeedItems(feed, items);
        return items;
    }

    /** The titles of the list's items, slots left out. */
    protected static List<String> titles(FeedArticleListFragment list) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) {
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }
}
