/*
 * Checks that launching the app with seeded feed data opens the home screen on its tab strip:
 * seven tabs with counts in their titles, the tab frame shown, and the list fragment that startApp
 * returns hosted inside the parent feed fragment for module 1.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.actson.mobile.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import app.feed.list.FeedArticleListFragment;
import app.feed.list.ParentFeedFragment;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsOnTheModuleTabsWithTheFirstModulesList() {
        // Starring one seeded item before start-up is what the Starred (1) title checked below
        // relies on.
        app.db.updateFeedItemStar(seed(1, "rss", 2).get(0).getFeedItemId(), true);
        FeedArticleListFragment list = startApp();

        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        assertEquals(7, tabs.getTabCount());
        assertEquals("News (2)", tabs.getTabAt(0).getText().toString());
        assertEquals("Starred (1)", tabs.getTabAt(3).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        ParentFeedFragment home = (ParentFeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // assertSame requires the list from startApp to be the very fragment nested in the home
        // fragment's child manager, not an equal copy.
        assertSame(list, home.getChildFragmentManager().findFragmentById(R.id.parent_feed_content));
        assertEquals(Long.valueOf(1), list.moduleId);
        // The search button has no icon art: it shows its title.
        assertEquals("Search", ((TextView) activity.findViewById(R.id.menu_search)).getText().toString());
    }
}
