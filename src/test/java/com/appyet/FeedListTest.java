/*
 * Robolectric tests that drive the article list through the running main activity. They seed
 * items, then open home tabs, the all-articles screen and search, and check which titles load, the
 * grid's column count, where null entries sit in the adapter list, paging on scroll, and how the
 * toolbar and player bar react to touch scrolling. Every step that replaces the list fragment
 * passes the old one to loadedAfter, and the returned fragment is used from then on. A reference
 * kept across a tab switch or screen change points at a list that is no longer shown.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;

import com.actson.mobile.R;
import com.appyet.data.FeedItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.feed.cache.FeedSource;
import app.core.util.BackgroundTask;
import app.feed.list.FeedArticleListFragment;
import app.feed.list.LayoutDialogFragment;

public class FeedListTest extends AppTestBase {
    /**
     * Selects each tab whose label starts with name. A prefix is used because tab labels can carry
     * a count, as in "News (5)". If several tabs match, each is selected in turn and the last one
     * stays. If none match, nothing changes, but loadedAfter is still called with current.
     */
    private FeedArticleListFragment openTab(FeedArticleListFragment current, String name) {
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getText().toString().startsWith(name)) {
                tabs.getTabAt(i).select();
            }
        }
        return loadedAfter(current);
    }

    /**
     * Both lists are sorted before they are compared, so order is ignored but each title must
     * appear as often as expected. For example, expected "rss 2", "atom 1" matches a list showing
     * "atom 1", "rss 2".
     */
    private static void assertTitles(FeedArticleListFragment list, String... expected) {
        List<String> titles = titles(list);
        Collections.sort(titles);
        List<String> sorted = new ArrayList<>(Arrays.asList(expected));
        Collections.sort(sorted);
        assertEquals(sorted, titles);
    }

    /**
     * The cast assumes a GridLayoutManager; any other manager throws ClassCastException. A
     * single-column list reports 1.
     */
    private static int spans(FeedArticleListFragment list) {
        return ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void eachDisplayTypeListsItsItems() {
        // The assertions below fix the grouping: feeds 1 and 2 show in the first module tab, feed
        // 4 under Podcasts, and feeds 1 and 3 under Mix.
        seed(1, "rss", 2);
        seed(2, "atom", 1);
        List<FeedItem> rdf = seed(3, "rdf", 1);
        seed(4, "cast", 1);
        // Starring the only rdf item is what puts it, and nothing else, in the Starred tab.
        app.db.updateFeedItemStar(rdf.get(0).getFeedItemId(), true);

        FeedArticleListFragment list = startApp();
        assertEquals(FeedSource.DisplayType.Module, list.displayType);
        assertTitles(list, "rss 1", "rss 2", "atom 1");
        list = openTab(list, "Podcasts");
        assertEquals(FeedSource.DisplayType.Media, list.displayType);
        assertTitles(list, "cast 1");
        list = openTab(list, "Starred");
        assertEquals(FeedSource.DisplayType.FeedQuery, list.displayType);
        assertTitles(list, "rdf 1");
        list = openTab(list, "Mix");
        assertEquals(FeedSource.DisplayType.FeedGroup, list.displayType);
        assertTitles(list, "rss 1", "rss 2", "rdf 1");
        // Leaving the tabs for the all-articles screen replaces the fragment, so the list is
        // fetched again.
        activity.openFeeds();
        list = loadedAfter(list);
        assertEquals(FeedSource.DisplayType.All, list.displayType);
        assertTitles(list, "rss 1", "rss 2", "atom 1", "rdf 1", "cast 1");
        // A submitted query swaps in a Search list limited to matching titles.
        list.onQueryTextSubmit("atom");
        list = loadedAfter(list);
        assertEquals(FeedSource.DisplayType.Search, list.displayType);
        assertTitles(list, "atom 1");
    }

    @Test
    public void layoutsGiveTheirColumnsAndAdSlotsAndThePickerSwitchesThem() {
        // Thirty items are enough to produce three ad slots in the single-column layout.
        seed(1, "rss", 30);
        FeedArticleListFragment list = startApp();
        assertEquals(1, spans(list));
        // LIST on one column: the header, then a slot after the first item and after every 10 more.
        assertEquals(Arrays.asList(0, 2, 13, 24), nulls(list.adapter.getItems()));
        // The Science module opens in a three-column layout.
        list = openTab(list, "Science");
        assertEquals(3, spans(list));

        list = openTab(list, "News");
        // The picker dialog appears asynchronously after the menu click, so the test waits for it
        // before reading it.
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row index is looked up in LAYOUTS, so the test follows that array's order rather
        // than a fixed position.
        shadowOf(picker.getListView()).performItemClick(Arrays.asList(LayoutDialogFragment.LAYOUTS).indexOf("TILE"));
        // Spans are read only after the dialog has closed and the choice has been applied.
        waitFor(() -> !picker.isShowing());
        assertEquals(2, spans(list));
        // With two columns every slot moves one place later. That gives header 0, items 1–2, slot
        // 3, ten items 4–13, slot 14, ten items 15–24, and slot 25. In both layouts the first slot
        // follows the first row of items.
        assertEquals(Arrays.asList(0, 3, 14, 25), nulls(list.adapter.getItems()));
        // The choice is kept for the module: the tab shown again has it.
        list = openTab(openTab(list, "Science"), "News");
        assertEquals(2, spans(list));

        // With ads disabled, the reload below builds a list without slots.
        app.adsDisabled = true;
        // A separate local is needed because the lambdas below can only capture an effectively
        // final variable, and list has been reassigned.
        FeedArticleListFragment news = list;
        news.loadItems();
        waitFor(() -> news.loadItemsTask == null);
        // Calling onLayoutSelected directly skips the dialog. The three-column card layout then
        // leaves only the header as a null entry.
        news.onLayoutSelected("CARD_MAGAZINE_FLAT_X3");
        assertEquals(3, spans(news));
        assertEquals(Collections.singletonList(0), nulls(news.adapter.getItems()));
    }

    /**
     * Returns the indexes of null entries in adapter order. In these tests those are the header
     * and the ad slots; an empty list gives an empty result.
     */
    private static List<Integer> nulls(List<FeedItem> items) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                positions.add(i);
            }
        }
        return positions;
    }

    @Test
    public void scrollingToTheEndLoadsPagesOfFiftyUntilTheEnd() {
        // 120 items make two full pages of 50 and a last page of 20.
        seed(1, "item", 120);
        FeedArticleListFragment list = startApp();
        assertEquals(50, titles(list).size());
        // Each large scroll reaches the bottom and loads one page: 50 → 100 → 120. The test also
        // waits for loadMoreTask to finish, so the next scroll starts with no load running.
        for (int expected : new int[]{100, 120}) {
            list.recyclerView.scrollBy(0, 1_000_000);
            waitFor(() -> titles(list).size() == expected && list.loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        }
        // One more scroll finds no further rows and sets endReached.
        list.recyclerView.scrollBy(0, 1_000_000);
        waitFor(() -> list.endReached);
        // The HashSet size proves no item arrived twice across pages, and the last title proves
        // the seed order was kept.
        assertEquals(120, new HashSet<>(titles(list)).size());
        assertEquals("item 120", titles(list).get(119));
    }

    @Test
    public void aReloadKeepsTheLengthAndTheNextPageContinuesAfterIt() {
        // Three hundred items leave room to page well past a reload.
        seed(1, "item", 300);
        FeedArticleListFragment list = startApp();
        list.recyclerView.scrollBy(0, 1_000_000);
        waitFor(() -> titles(list).size() == 100);
        // The adapter count includes the header and ad slots, so it is larger than the 100 titles
        // shown.
        int entries = list.adapter.getItemCount();
        list.loadItems();
        waitFor(() -> list.loadItemsTask == null);
        // The reload asks for as many rows as the list held, slots and header included.
        assertEquals(entries, titles(list).size());
        list.recyclerView.scrollBy(0, 1_000_000);
        // The next page adds exactly 50 rows after the reloaded length.
        waitFor(() -> titles(list).size() == entries + 50);
        // Rotating rebuilds the manager and the scroll listener without a reload; the next page
        // still follows the rows shown.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Rotation recreates the layout manager, so the scroll waits until a new one is attached.
        waitFor(() -> list.recyclerView.getLayoutManager() != null);
        list.recyclerView.scrollBy(0, 1_000_000);
        waitFor(() -> titles(list).size() == entries + 100);
        List<String> titles = titles(list);
        // Titles must run item 1, item 2, … with no gap or repeat, which shows every page started
        // where the last one ended.
        for (int i = 0; i < titles.size(); i++) {
            assertEquals("item " + (i + 1), titles.get(i));
        }
    }

    @Test
    public void searchSubmitSavesASuggestionAndASuggestionTapSearchesIt() {
        seed(1, "rss", 2);
        seed(3, "rdf", 1);
        startApp();
        activity.openFeeds();
        FeedArticleListFragment all = loadedAfter(null);
        // Skips any fragment that loads before the list with no module and the All type.
        while (all.moduleId != null || all.displayType != FeedSource.DisplayType.All) {
            all = loadedAfter(all);
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("All articles", toolbar.getTitle().toString());
        // onQueryTextSubmit returns true when it handles the query.
        assertTrue(all.onQueryTextSubmit("rdf"));
        FeedArticleListFragment search = loadedAfter(all);
        assertEquals("rdf", search.searchTerm);
        // There is no module to lay out, so the picker is not offered.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_layout).isVisible());
        assertTitles(search, "rdf 1");
        assertEquals("rdf", toolbar.getTitle().toString());

        // Queries the app's search-suggestion provider. The first row must be the term just
        // submitted.
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.actson.mobile.suggestion.provider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[]{""}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("rdf", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The search view gets a cursor adapter over those rows so onSuggestionClick(0) has a row
        // to read.
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        search.onSuggestionClick(0);
        FeedArticleListFragment again = loadedAfter(search);
        assertEquals("rdf", again.searchTerm);
        // A search started from a suggestion carries module id 0, not null.
        assertEquals(Long.valueOf(0), again.moduleId);
    }

    @Test
    public void searchModeTwoShowsTheAppBarButtonWhichOpensTheSearch() {
        // The mode is set before startApp so it is in force when the screen is built.
        app.metadata.MetadataSetting.SearchMode = 2;
        FeedArticleListFragment list = startApp();
        // The returned fragment is not kept; the list is read again after openFeeds.
        openTab(list, "Science");
        activity.openFeeds();
        list = loaded();
        TextView button = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(list.searchMenuItem.isActionViewExpanded());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    public void tapsScrollingAndRotationActOnTheList() {
        seed(1, "rss", 40);
        seed(3, "rdf", 40);
        FeedArticleListFragment list = startApp();
        assertEquals("News", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Position 1 is the first article, after the header at 0. Tapping it starts an ACTION_VIEW
        // for the item's link.
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(list.adapter.getItem(1).getLink(), opened.getDataString());

        // With an item marked as playing, the assertions show the bottom sheet following the
        // scroll direction: collapsed on the way up, hidden on the way down.
        app.playingFeedItemId = 1L;
        BottomSheetBehavior<View> playerBar = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame));
        // A downward drag of 600 hides the toolbar; an upward drag of 300 brings it back.
        touchScroll(list, 600);
        assertFalse(activity.isToolbarShown());
        touchScroll(list, -300);
        assertTrue(activity.isToolbarShown());
        waitFor(() -> playerBar.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        touchScroll(list, 300);
        waitFor(() -> !activity.isToolbarShown() && playerBar.getState() == BottomSheetBehavior.STATE_HIDDEN);
        touchScroll(list, -600);

        list.recyclerView.scrollToPosition(0);
        waitFor(() -> list.recyclerView.findViewHolderForAdapterPosition(0) != null);
        // Tapping the header title at position 0 opens the all-articles list, which has no module.
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.feeditem_header_title).performClick();
        FeedArticleListFragment all = loadedAfter(list);
        assertNull(all.moduleId);
        assertEquals(FeedSource.DisplayType.All, all.displayType);

        // The home tab strip is hidden on the all-articles screen, and going back brings it back.
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        activity.onBackPressed();
        FeedArticleListFragment home = loadedAfter(all);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        FeedArticleListFragment science = openTab(home, "Science");
        assertEquals(3, spans(science));
        RuntimeEnvironment.setQualifiers("w891dp-h411dp-land");
        controller.configurationChange();
        // The rebuilt manager must pick up the new width before the span count is checked.
        waitFor(() -> science.recyclerView.getLayoutManager() != null && spans(science) == 6);
    }

    /**
     * Wraps scrollBy in a down and up pair at the same point so listeners that watch touch
     * gestures see a drag. Both events share the same downTime; the up event comes 10 ms later.
     */
    private static void touchScroll(FeedArticleListFragment list, int dy) {
        long now = SystemClock.uptimeMillis();
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
        list.recyclerView.scrollBy(0, dy);
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 500, 0));
    }
}
