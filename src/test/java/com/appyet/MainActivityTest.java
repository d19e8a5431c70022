package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.actson.mobile.R;
import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.feed.list.FeedArticleListFragment;
import app.feed.list.ParentFeedFragment;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsOnTheModuleTabsWithTheFirstModulesList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getCurrentFragment() != null);

        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        assertEquals(7, tabs.getTabCount());
        assertEquals("News", tabs.getTabAt(0).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        ParentFeedFragment home = (ParentFeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        FeedArticleListFragment list = (FeedArticleListFragment) home.getChildFragmentManager().findFragmentById(R.id.parent_feed_content);
        assertEquals(Long.valueOf(1), list.moduleId);
        assertTrue(activity.getCurrentFragment() == list);
    }
}
