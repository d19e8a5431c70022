/*
 * Drives media downloads through the app under Robolectric against a local HTTP server that serves
 * the episode files. Each test seeds two episodes in feed 4, with enclosure links under the
 * server's media path. It then starts a download from the row's long-press menu or from the
 * tracker directly. Helpers poll the tracker's state by enclosure URL until the expected state
 * arrives. The tests check which menu actions show in each download state, and that the row, the
 * snackbar and the downloads list follow the download.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actson.mobile.R;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.feed.list.FeedArticleListFragment;
import app.ui.menu.ItemContextMenu;
import standin.StandInServer;

public class DownloadTest extends AppTestBase {
    /**
     * Enclosure links and tracker lookups share this prefix, so state() finds the same download
     * that the menu started.
     */
    private static final String MEDIA = "http://localhost:" + StandInServer.PORT + "/media/";
    private StandInServer server;
    private List<FeedItem> episodes;

    @Before
    public void startServer() throws Exception {
        // The device's network is up and validated, which the download manager requires.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Callbacks that are already registered are told of the new capabilities too, so their
        // listeners see a validated network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
        server = StandInServer.fromProject().start();
        Feed feed = new Feed();
        feed.setFeedId(4L);
        episodes = Arrays.asList(episode("episode1"), episode("episode2"));
        // The tests later read getFeedItemId() from these same objects and compare it with the
        // download request id.
        app.db.insertFeedItems(feed, episodes);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static FeedItem episode(String name) {
        FeedItem item = new FeedItem();
        item.setTitle(name);
        item.setGuid(name);
        item.setEnclosureLink(MEDIA + name + ".mp3");
        return item;
    }

    private DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    /**
     * Returns -1 when the tracker holds no download for the episode; -1 is none of the
     * Download.STATE_* values.
     */
    private int state(String name) {
        Download download = tracker().getDownload(MEDIA + name + ".mp3");
        return download == null ? -1 : download.state;
    }

    private FeedArticleListFragment podcasts() {
        FeedArticleListFragment home = startApp();
        // The list opened as module 3 must show the seeded episodes, because position() fails
        // otherwise.
        activity.openModule(true, true, 3);
        return loadedAfter(home);
    }

    private int position(FeedArticleListFragment list, String title) {
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            if (list.adapter.getItem(i) != null && list.adapter.getItem(i).getTitle().equals(title)) {
                return i;
            }
        }
        // Fails the test with the missing title instead of returning an index.
        throw new AssertionError(title);
    }

    /** Long-presses the row, checks the download actions the menu shows, and taps one. */
    private void menu(FeedArticleListFragment list, String title, List<Integer> shown, int action) {
        Dialog previous = ShadowDialog.getLatestDialog();
        list.recyclerView.findViewHolderForAdapterPosition(position(list, title)).itemView.performLongClick();
        // Waits for a dialog other than the one shown before the press, so an earlier sheet is not
        // mistaken for the new one.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous);
        // The menu view is the first child of the sheet's design_bottom_sheet container.
        ItemContextMenu menu = (ItemContextMenu) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet)).getChildAt(0);
        for (int id : new int[]{R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete}) {
            // Each of the four download actions must be present exactly when it is listed in
            // shown.
            assertEquals(shown.contains(id), menu.findViewById(id) != null);
        }
        menu.findViewById(action).performClick();
    }

    @Test
    public void downloadFromTheItemMenuAndTheRowFollowsIt() {
        FeedArticleListFragment list = podcasts();
        menu(list, "episode1", Collections.singletonList(R.id.menu_media_download), R.id.menu_media_download);
        waitFor(() -> state("episode1") != -1);
        Download download = tracker().getDownload(MEDIA + "episode1.mp3");
        // The request id is the feed item id as text, the same key that MediaManager passes when
        // it pauses, resumes or removes a download.
        assertEquals(String.valueOf(episodes.get(0).getFeedItemId()), download.request.id);
        assertEquals(activity.getString(R.string.downloading) + ": episode1",
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // Polls the adapter's row until its state reaches completed.
        waitFor(() -> list.adapter.getItem(position(list, "episode1")).DownloadState == Download.STATE_COMPLETED);
        FeedItem row = list.adapter.getItem(position(list, "episode1"));
        assertEquals(100f, row.PercentDownloaded, 0.01);
        assertEquals("100%", ((TextView) list.recyclerView.findViewHolderForAdapterPosition(position(list, "episode1"))
                .itemView.findViewById(R.id.feeditem_download)).getText().toString());
    }

    @Test
    public void pauseResumeAndDeleteFollowTheDownloadsState() {
        FeedArticleListFragment list = podcasts();
        menu(list, "episode2", Collections.singletonList(R.id.menu_media_download), R.id.menu_media_download);
        // Pause is tried only once the download is running, the state in which the menu offers
        // pause and delete.
        waitFor(() -> state("episode2") == Download.STATE_DOWNLOADING);
        menu(list, "episode2", Arrays.asList(R.id.menu_pause, R.id.menu_delete), R.id.menu_pause);
        waitFor(() -> state("episode2") == Download.STATE_STOPPED);
        menu(list, "episode2", Arrays.asList(R.id.menu_resume, R.id.menu_delete), R.id.menu_resume);
        waitFor(() -> state("episode2") == Download.STATE_COMPLETED);
        menu(list, "episode2", Collections.singletonList(R.id.menu_delete), R.id.menu_delete);
        // A state() result of -1 means the tracker no longer holds the download.
        waitFor(() -> state("episode2") == -1);
        // With the download gone, the row's state goes back to none.
        waitFor(() -> list.adapter.getItem(position(list, "episode2")).DownloadState == -1);
    }

    @Test
    public void theDownloadModuleListsDownloadedItemsAndReloadsOnTheBroadcast() {
        FeedArticleListFragment home = startApp();
        // Module 6 opens the list checked here as the downloads list, and it starts empty.
        activity.openModule(true, true, 6);
        FeedArticleListFragment downloads = loadedAfter(home);
        assertTrue(titles(downloads).isEmpty());
        // Starts the download through the tracker directly, with no menu, keyed by episode2's item
        // id.
        tracker().download(null, String.valueOf(episodes.get(1).getFeedItemId()), "episode2", MEDIA + "episode2.mp3", "mp4", null);
        waitFor(() -> titles(downloads).equals(Collections.singletonList("episode2")));
        waitFor(() -> state("episode2") == Download.STATE_COMPLETED);
        // Episode1 was never requested, so the tracker holds nothing for it.
        assertNull(tracker().getDownload(MEDIA + "episode1.mp3"));
    }
}
