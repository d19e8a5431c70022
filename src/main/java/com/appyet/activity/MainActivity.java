/*
 * Hosts the main content frame and the app chrome: toolbar, home tab strip, overlay and the bottom
 * player bar. On first creation it shows the home tabs, or a preview list when launched with a
 * data URI. Module screens come from createModuleFragment and replace the content frame. On the
 * home screen, a module is shown through its tab instead. Tab texts carry unread counts read from
 * the app database.
 */
package com.appyet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.actson.mobile.R;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.core.storage.ThemeHelper;
import app.feed.cache.FeedSource;
import app.feed.list.FeedArticleListFragment;
import app.feed.list.ParentFeedFragment;
import app.feed.list.adapter.ListConfig;
import app.forum.account.ForumAccountFragment;

/** The launcher screen: the home tabs, each module's screen, the all-articles list and feed previews. */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.OnArticleSelectedListener {
    private ApplicationContext appContext;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private boolean toolbarShown = true;
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = (ApplicationContext) getApplicationContext();
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        View playerBar = findViewById(R.id.bottom_sheet_frame);
        // The player bar starts hidden and is handed to the media manager, which controls it from
        // then on.
        BottomSheetBehavior.from(playerBar).setState(BottomSheetBehavior.STATE_HIDDEN);
        appContext.mediaManager.setPlayerBar(playerBar);
        // After a recreation the fragment manager restores the previous content, so the start
        // screen is only added on first creation.
        if (savedInstanceState == null) {
            Uri data = getIntent().getData();
            Fragment start = new ParentFeedFragment();
            if (data != null) {
                Bundle args = new Bundle();
                args.putString("DisplayType", "Preview");
                args.putString("PreviewLink", data.toString());
                String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
                // Without a title extra the link itself is used as the preview title.
                args.putString("PreviewTitle", title != null ? title : data.toString());
                start = new FeedArticleListFragment();
                start.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, start).commit();
        }
    }

    /** The screen of a module: its forum account, or its article list of the module type's display. */
    public static Fragment createModuleFragment(Module module, boolean hideTabStrip) {
        Bundle args = new Bundle();
        Fragment fragment;
        // A module whose type is Forum opens its account screen. Any other type, including null,
        // opens an article list whose DisplayType is the module type.
        if ("Forum".equals(module.getType())) {
            fragment = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", module.getModuleId());
        } else {
            fragment = new FeedArticleListFragment();
            args.putString("DisplayType", module.getType());
            args.putLong("ModuleId", module.getModuleId());
            args.putBoolean("HideTabStrip", hideTabStrip);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public void openModule(String type, Long moduleId, String guid, boolean reload, boolean addToBackStack) {
        Module module = appContext.db.getModule(moduleId);
        Fragment front = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // From any other front screen, or when a back-stack entry is wanted, the module's screen
        // replaces the content and hides the tab strip. An unknown module id then changes nothing.
        if (!addToBackStack && front instanceof ParentFeedFragment) {
            // On the home screen the module's tab shows it again, so the tabs keep working.
            ((ParentFeedFragment) front).openModule(moduleId);
        } else if (module != null) {
            showTopLevel(createModuleFragment(module, true), addToBackStack);
        }
    }

    public void openModule(boolean reload, boolean addToBackStack, long moduleId) {
        Module module = appContext.db.getModule(moduleId);
        if (module != null) {
            // Forwards the stored type and guid of the module; an id that finds no module does
            // nothing.
            openModule(module.getType(), moduleId, module.getGuid(), reload, addToBackStack);
        }
    }

    /** The all-articles list. */
    public void openFeeds() {
        showTopLevel(new FeedArticleListFragment(), true);
    }

    private void showTopLevel(Fragment fragment, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sign-in (3) or sign-up (7) reopens the forum module with its new state.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK && data != null) {
            // The extra falls back to 0 when absent.
            openModule(true, false, data.getLongExtra("ARG_MODULE_ID", 0));
        }
    }

    @Override
    public void onArticleSelected(List<FeedItem> items, Module module, FeedSource.DisplayType displayType, String searchTerm,
                                  int page, boolean endReached, int position, Long moduleId) {
        // A position past the end selects nothing; a found item with a link opens in whatever app
        // handles the URL.
        FeedItem item = position < items.size() ? items.get(position) : null;
        if (item != null && item.getLink() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(View source) {
        // toolbarShown records the requested state at once, while the app bar collapses with
        // animation.
        toolbarShown = false;
        appBarLayout.setExpanded(false, true);
    }

    public void showToolbar(View source) {
        toolbarShown = true;
        appBarLayout.setExpanded(true, true);
    }

    public void resetToolbar() {
        showToolbar(null);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public ListConfig getListConfig() {
        // A new config is built on each call, so it reflects the theme at that moment.
        return new ListConfig(appContext.themeManager.isDarkTheme());
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public boolean isOverlayShown() {
        return findViewById(R.id.main_overlay).getVisibility() == View.VISIBLE;
    }

    public void hideOverlay(View source, boolean animate) {
        findViewById(R.id.main_overlay).setVisibility(View.GONE);
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    /** Shows each module's unread count on its tab. */
    public void refreshUnreadCounts() {
        TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            Module module = (Module) tab.getTag();
            int unread = appContext.db.getUnreadCount(module);
            // The text is rebuilt from the module name each time, so counts never pile up: 3
            // unread shows "News (3)", 0 shows just "News". Every tab's tag must be a Module, as
            // ParentFeedFragment sets them.
            tab.setText(unread > 0 ? module.getName() + " (" + unread + ")" : module.getName());
        }
    }

    /** The ad stand-in shows fixed boxes, so there is nothing to load again. */
    public void refreshAds() {
    }
}
