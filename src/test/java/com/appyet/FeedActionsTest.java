/*
 * Exercises list and item actions end to end. Each test seeds items in the app's database and
 * starts MainActivity. It then triggers an action through an options menu item, the long-press
 * sheet or a fragment method. Finally it waits on the main looper until the stored states and the
 * shown titles match. Helpers return the newest showing dialog, press the alert's confirm button,
 * wait for a list's reloads to settle, and read an item's stored flags back. Seeded items are
 * numbered newest first, so "x 1" leads the default order.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.actson.mobile.R;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.feed.list.FeedArticleListFragment;
import app.ui.menu.ItemContextMenu;

public class FeedActionsTest extends AppTestBase {
    private Dialog nextDialog(Dialog previous) {
        // The dialog must differ from previous and be showing, so an earlier or dismissed one is
        // never returned; passing null accepts any showing dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void confirmSweetAlert() {
        // Used right after a menu click, when the confirmation dialog is the latest one shown.
        nextDialog(null).findViewById(R.id.confirm_button).performClick();
    }

    private FeedArticleListFragment reloaded(FeedArticleListFragment list) {
        // The list counts as settled only when no load task is running and no refresh is pending.
        waitFor(() -> list.loadItemsTask == null && list.pendingRefreshes == 0);
        return list;
    }

    private FeedItem stored(FeedItem item) {
        // Reads the flags back from the database rather than from the object the test holds, which
        // is not updated.
        return app.db.getFeedItemStates(Collections.singletonList(item)).get(0);
    }

    /** Opens the item menu of the row by a long press and taps one of its actions. */
    private void itemMenu(FeedArticleListFragment list, int position, int action, Integer... hidden) {
        Dialog previous = ShadowDialog.getLatestDialog();
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        Dialog sheet = nextDialog(previous);
        ItemContextMenu menu = (ItemContextMenu) ((android.view.ViewGroup) sheet.findViewById(R.id.design_bottom_sheet)).getChildAt(0);
        // Each id in hidden must be absent from the sheet before the action is tapped.
        for (int id : hidden) {
            assertNull(menu.findViewById(id));
        }
        menu.findViewById(action).performClick();
        // Tapping an action must also dismiss the sheet.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void hideAndShowReadAndSortReorderTheList() {
        List<FeedItem> items = seed(1, "a", 3);
        // Marks the middle item, "a 2", read, so hiding read items leaves "a 1" and "a 3".
        app.db.updateFeedItemRead(items.get(1), true);
        FeedArticleListFragment list = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        assertEquals(Arrays.asList("a 1", "a 3"), titles(reloaded(list)));
        // Pausing and resuming while read items are hidden shows the hint toast.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.read_hidden_hint), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        assertEquals(Arrays.asList("a 1", "a 2", "a 3"), titles(reloaded(list)));

        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        AlertDialog sort = (AlertDialog) nextDialog(null);
        // Choice 1 puts the oldest first: pubDate is 1,000,000,000 minus i×1000, so "a 3"
        // (999,997,000) has the smallest date.
        shadowOf(sort.getListView()).performItemClick(1);
        waitFor(() -> list.adapter != null && titles(list).size() == 3 && titles(list).get(0).equals("a 3"));
        assertEquals(Arrays.asList("a 3", "a 2", "a 1"), titles(list));
    }

    @Test
    public void markAllReadForAFeedModuleAQueryModuleAndTheAllList() {
        List<FeedItem> news = seed(1, "news", 2);
        List<FeedItem> science = seed(3, "sci", 2);
        // Only "sci 1" is starred, so module 4's mark-all-read later marks it and leaves "sci 2"
        // unread.
        app.db.updateFeedItemStar(science.get(0).getFeedItemId(), true);
        FeedArticleListFragment list = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) nextDialog(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored(news.get(1)).getIsRead());
        // The home list's mark-all-read reached the news items but not this item of feed 3.
        assertFalse(stored(science.get(0)).getIsRead());

        // With the confirmation turned off, the next mark-all-read acts without a dialog.
        app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        activity.openModule(true, true, 4);
        FeedArticleListFragment starred = loadedAfter(list);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        waitFor(() -> stored(science.get(0)).getIsRead());
        assertFalse(stored(science.get(1)).getIsRead());

        activity.openFeeds();
        loadedAfter(starred);
        // The all-feeds list finally marks the remaining "sci 2" read.
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        waitFor(() -> stored(science.get(1)).getIsRead());
    }

    @Test
    public void deleteAllAndDeleteAllReadWithUndoAndUnsubscribe() {
        // With "n 1" starred and "n 2" read, deleting read items removes only "n 2".
        List<FeedItem> items = seed(1, "n", 4);
        app.db.updateFeedItemStar(items.get(0).getFeedItemId(), true);
        app.db.updateFeedItemRead(items.get(1), true);
        FeedArticleListFragment list = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        confirmSweetAlert();
        waitFor(() -> titles(list).equals(Arrays.asList("n 1", "n 3", "n 4")));
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        confirmSweetAlert();
        // Starred items are kept.
        waitFor(() -> titles(list).equals(Collections.singletonList("n 1")));
        // The snackbar's undo brings back the items that delete-all removed.
        activity.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> titles(list).size() == 3);

        // Opens feed 1 as its own module so that it can be unsubscribed.
        activity.openModule("Feed", 1L, "news", true, true);
        FeedArticleListFragment module = loadedAfter(list);
        shadowOf(activity).clickMenuItem(R.id.menu_unsubscribe);
        confirmSweetAlert();
        // Waits both for the module to leave the front and for feed 1's items to be gone.
        waitFor(() -> activity.getCurrentFragment() != module && app.db.getModuleFeedItems(1L, 50, 0).isEmpty());
        // Only feeds 3 and 4 remain after unsubscribing from feed 1.
        assertEquals(Arrays.asList(3L, 4L), feedIds());
    }

    private List<Long> feedIds() {
        List<Long> ids = new java.util.ArrayList<>();
        for (Feed feed : app.db.getFeeds()) {
            ids.add(feed.getFeedId());
        }
        return ids;
    }

    @Test
    public void itemMenuActsOnTheRowAndTheDatabase() {
        List<FeedItem> items = seed(1, "n", 2);
        app.db.updateFeedItemRead(items.get(0), true);
        // With MarkUnreadOnStar on, starring the read "n 1" also marks it unread.
        app.getSharedPreferences("settings", 0).edit().putBoolean("MarkUnreadOnStar", true).commit();
        FeedArticleListFragment list = startApp();
        // Position 1 holds "n 1", the newest item, because position 0 is a null slot. In this list
        // the sheet must hide the played, go-to-channel, download and pause actions.
        itemMenu(list, 1, R.id.feeditem_context_menu_toggle_star, R.id.feeditem_context_menu_toggle_played,
                R.id.feeditem_context_menu_goto_channel, R.id.menu_media_download, R.id.menu_pause);
        waitFor(() -> stored(items.get(0)).getIsStar() && !stored(items.get(0)).getIsRead());
        waitFor(() -> list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_star).getVisibility() == View.VISIBLE);
        itemMenu(list, 1, R.id.feeditem_context_menu_toggle_read);
        waitFor(() -> stored(items.get(0)).getIsRead());

        // Deleting removes the row and flags the item deleted, and undo then clears the flag.
        itemMenu(list, 1, R.id.feeditem_context_menu_delete);
        waitFor(() -> titles(list).equals(Collections.singletonList("n 2")) && stored(items.get(0)).getIsDeleted());
        activity.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> titles(list).size() == 2 && !stored(items.get(0)).getIsDeleted());

        // The context menu takes the same actions.
        RoboMenuItem read = new RoboMenuItem(R.id.feeditem_context_menu_toggle_read) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position 1 selects the same row, "n 1".
                return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
            }
        };
        // This clears the read flag that the earlier menu action set on "n 1".
        assertTrue(list.onContextItemSelected(read));
        waitFor(() -> !stored(items.get(0)).getIsRead());

        activity.openModule(true, true, 5);
        FeedArticleListFragment group = loadedAfter(list);
        // From module 5's list, go-to-channel opens the item's own feed as a module, with moduleId
        // 1.
        itemMenu(group, 1, R.id.feeditem_context_menu_goto_channel);
        FeedArticleListFragment channel = loadedAfter(group);
        assertEquals(Long.valueOf(1), channel.moduleId);
    }

    @Test
    public void togglePlayedFollowsThePositionAndDuration() {
        Feed feed = new Feed();
        feed.setFeedId(4L);
        // One episode is at its full 3600 s, one has no duration, and one is at 1200 s of 3600 s.
        List<FeedItem> items = Arrays.asList(media("finished", 3600), media("unknown", null), media("halfway", 3600));
        app.db.insertFeedItems(feed, items);
        app.db.updateEnclosureCurrentPosition(items.get(0).getFeedItemId(), 3600);
        app.db.updateEnclosureCurrentPosition(items.get(2).getFeedItemId(), 1200);
        app.db.updateFeedItemRead(items.get(0), true);
        FeedArticleListFragment list = startApp();
        activity.openModule(true, true, 3);
        FeedArticleListFragment cast = loadedAfter(list);
        for (int position = 0; position < cast.adapter.getItemCount(); position++) {
            if (cast.adapter.getItem(position) != null) {
                // Toggles every item row and skips the null slots.
                cast.togglePlayed(position);
            }
        }
        // Finished: back to 0 and unread; unknown duration: the marker 1 and read; halfway: the end and read.
        waitFor(() -> played(items.get(0), 0, false) && played(items.get(1), 1, true) && played(items.get(2), 3600, true));
        // The played marker of an unknown duration toggles back.
        FeedItem unknown = cast.adapter.getItems().stream().filter(i -> i != null && i.getTitle().equals("unknown")).findFirst().get();
        cast.togglePlayed(cast.adapter.getItems().indexOf(unknown));
        waitFor(() -> played(items.get(1), 0, false));
    }

    private boolean played(FeedItem item, int position, boolean read) {
        FeedItem stored = stored(item);
        // Compares with equals on the boxed value, so a null stored position never matches.
        return Integer.valueOf(position).equals(stored.getEnclosureCurrentPosition()) && stored.getIsRead() == read;
    }

    private static FeedItem media(String title, Integer duration) {
        FeedItem item = new FeedItem();
        item.setTitle(title);
        item.setGuid(title);
        item.setEnclosureLink("http://localhost:18642/media/" + title + ".mp3");
        item.setEnclosureDuration(duration);
        return item;
    }

    @Test
    public void feedsWhoseMetadataForbidsDeleteKeepTheirItems() {
        List<FeedItem> science = seed(3, "sci", 2);
        FeedArticleListFragment list = startApp();
        // In module 2's list of "sci" items, the menu hides delete, and both delete-all and
        // deleteItem leave the items stored.
        activity.openModule(true, true, 2);
        FeedArticleListFragment module = loadedAfter(list);
        itemMenu(module, 1, R.id.feeditem_context_menu_toggle_read, R.id.feeditem_context_menu_delete);
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        confirmSweetAlert();
        waitFor(() -> module.pendingRefreshes == 0 && module.loadItemsTask == null);
        // Calls the fragment directly to check that the rule holds beyond the hidden menu entry.
        module.deleteItem(1);
        waitFor(() -> module.pendingRefreshes == 0);
        assertFalse(stored(science.get(0)).getIsDeleted());
        assertFalse(stored(science.get(1)).getIsDeleted());
    }

    @Test
    public void returningAfterAPauseReloadsChangedStates() {
        List<FeedItem> items = seed(1, "n", 1);
        FeedArticleListFragment list = startApp();
        controller.pause();
        // A star stored while the activity is paused must show on the row after resume.
        app.db.updateFeedItemStar(items.get(0).getFeedItemId(), true);
        controller.resume();
        waitFor(() -> list.adapter.getItem(1).getIsStar());
        assertNotNull(list.adapter.getItem(1));

        // Back from a search to the list it replaced shows the states stored meanwhile.
        activity.openFeeds();
        FeedArticleListFragment all = loadedAfter(list);
        // The search opens a new list in front, and a read flag toggled there must appear in the
        // all-feeds list after going back.
        all.onQueryTextSubmit("n 1");
        FeedArticleListFragment search = loadedAfter(all);
        search.toggleRead(1);
        waitFor(() -> app.db.getFeedItemStates(items).get(0).getIsRead());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back returns to the same fragment instance, which must then show the read state stored
        // meanwhile.
        assertSame(all, loadedAfter(search));
        waitFor(() -> all.adapter.getItem(1).getIsRead());
    }
}
