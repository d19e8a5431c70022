/*
 * Shows a paged list or grid of feed articles for a module, a search, a feed preview, downloads or
 * all articles, and lets the user star articles, mark them read or played, delete them, download
 * media, and change the sort order or layout. onActivityCreated decodes the arguments and calls
 * loadItems. Its RefreshItemsTask rebuilds the module and feed lookup tables, queries the first
 * rows, and inserts null placeholder slots plus a leading null. It then hands the list to
 * configureLayout, which picks item layouts and a GridLayoutManager from the module's layout
 * string. Further pages come from LoadMoreTask, started by the EndlessScrollListener, which pages
 * 50 rows at a time through the shared page, loadedCount and endReached fields. After a pause,
 * onResume runs ReloadStatesTask to refresh item states from the database, and
 * refreshVisibleRunnable re-checks the visible rows for download and playback changes about once a
 * second.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.actson.mobile.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.core.storage.ThemeHelper;
import app.feed.common.FeedListListener;
import app.feed.common.DownloadBroadcastReceiver;
import app.feed.cache.FeedSource;
import app.feed.fetch.AtomFetcher;
import app.feed.fetch.FetchResult;
import app.feed.fetch.RdfFetcher;
import app.feed.fetch.RssFetcher;
import app.feed.group.FeedGroupData;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.ui.ItemMenuDialog;
import app.feed.ui.OnFeedClickListener;
import app.core.util.BackgroundTask;
import app.core.util.ColorUtils;
import app.core.util.DensityHelper;
import app.core.util.ErrorLogger;
import app.core.util.FeedTitleHelper;
import app.core.util.IconTinter;
import app.ui.menu.ItemContextMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment implements the search, refresh, scroll, feed-click and layout-picker callbacks
 * itself, so the views and dialogs created here register this fragment directly as their listener.
 */
public class FeedArticleListFragment extends Fragment implements FeedListListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, OnFeedClickListener, LayoutDialogFragment.OnLayoutSelectedListener {
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * A Handler bound to the looper of the thread that creates the fragment. onRefresh uses it to
     * drop the pull-to-refresh spinner after one second, whether or not the load it starts has
     * finished.
     */
    public final Handler uiHandler = new Handler();
    public ApplicationContext appContext;
    public SearchView searchView;
    /**
     * Stays null when there are no arguments or no DisplayType. With a DisplayType, Bundle.getLong
     * makes it 0 when ModuleId was not put, and onPrepareOptionsMenu treats that 0 as no module.
     */
    public Long moduleId = null;
    /**
     * Looked up again from modulesById by every RefreshItemsTask, or replaced by a new empty
     * Module for a preview. Its layout string drives both configureLayout and addNullPlaceholders.
     */
    public Module module;
    public FeedSource.DisplayType displayType;
    public String searchTerm;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    /**
     * Null until onCreateOptionsMenu finds the search item. onQueryTextSubmit and onPause check
     * for null before collapsing it.
     */
    public MenuItem searchMenuItem = null;
    public TextView searchButton;
    public RelativeLayout tabFrame;
    /**
     * Saved layout-manager scroll state. The next configureLayout that builds a layout manager
     * restores it and then clears it, so each saved state is applied at most once.
     */
    public Parcelable listState;
    public MainActivity mainActivity;
    public int minItemWidth;
    public ObservableRecyclerView recyclerView;
    /**
     * The two pause flags only travel through the instance-state bundle here: onSaveInstanceState
     * writes them, and onActivityCreated reads them back with defaults false and true.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Counts refresh requests since the last stop. beginRefreshDelayed increments it, and
     * stopRefreshAfterDelay sets it back to 0 rather than decrementing it.
     */
    public int pendingRefreshes = 0;
    public TextView emptyView;
    /**
     * Both lookup tables are filled by RefreshItemsTask. Each load puts every returned row, and a
     * table is cleared only when its query returns null.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    /**
     * The number of real items from the last refresh, counted before placeholders. LoadMoreTask
     * overwrites it with the adapter count, which includes the null slots.
     */
    public int itemCount = 0;
    /**
     * Stays -1 until onActivityCreated reads the current orientation. onConfigurationChanged and
     * onResume compare against it to detect a rotation.
     */
    public int orientation = -1;
    public boolean hideTabStrip = true;
    /**
     * The number of LoadMoreTask pages fetched since the last reset. RefreshItemsTask and
     * setupScrollListener set it back to 0.
     */
    public int page = 0;
    /**
     * The rows covered by the initial load, never below 50. LoadMoreTask pages start at this
     * offset. Example: with loadedCount 50, page 1 reads from offset 50 and page 2 from offset
     * 100.
     */
    public long loadedCount;
    /**
     * Initialised true, then set false in onCreate and by each refresh. It becomes true when a
     * page comes back short or empty, and while it is true LoadMoreTask runs no query.
     */
    public boolean endReached = true;
    /**
     * The id of the first fully visible article, recorded in onConfigurationChanged.
     * scrollToSavedItem looks it up by id and always clears it afterwards.
     */
    public Long lastFeedItemId;
    /**
     * Set by onPause. The next onResume reloads item states only when this flag is set, then
     * clears it.
     */
    public boolean paused = false;
    /**
     * The preview link, title and image list are read from the arguments only for DisplayType
     * Preview. The first image becomes the preview feed's image link.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    public FeedItemAdapter adapter;
    public OnArticleSelectedListener listener;
    public EndlessScrollListener scrollListener;
    /**
     * A pixel value converted from 0 dp. configureLayout and addNullPlaceholders add it twice to
     * their 660 dp and 980 dp width thresholds.
     */
    public int gutterPx;
    public int cardSpacingPx;
    /**
     * A new receiver is created and registered in every onResume and unregistered in onPause.
     */
    public DownloadBroadcastReceiver downloadReceiver;
    /**
     * onResume posts the first visible-state check here, and onPause removes every callback and
     * message queued on it.
     */
    public Handler delayHandler = new Handler();
    /**
     * Cleared at the end of its onPostExecute. loadItems starts a new task only when this is null
     * or FINISHED.
     */
    public RefreshItemsTask loadItemsTask;
    /**
     * A scroll-triggered load replaces this task only when none exists or the previous one is
     * pending or finished.
     */
    public LoadMoreTask loadMoreTask = null;
    /**
     * Cleared at the end of its onPostExecute. loadItemStates guards on it the same way loadItems
     * guards on loadItemsTask.
     */
    public ReloadStatesTask reloadStatesTask;
    /**
     * The polling step. updateVisibleItemStates reposts this runnable on the fragment's view after
     * 1000 ms, so once started it keeps repeating while the view exists.
     */
    public final Runnable refreshVisibleRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItemStates();
        }
    };
    /**
     * Added to the behaviour of the activity's bottom_sheet_frame in onResume and removed in
     * onPause. Sheet state changes therefore reload the list only while this fragment is resumed.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            // Hiding or collapsing the sheet triggers a full reload; other states do nothing.
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    private void hideSwipeRefreshing() {
        // Clear the refresh indicator once the delayed check runs.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Registered through ItemClickSupport. The raw adapter position goes straight to openArticle,
     * so it counts the leading null and the placeholder slots.
     */
    private void onItemClick(RecyclerView parent, int position, View view) {
        openArticle(position);
    }

    private boolean onItemLongClick(RecyclerView parent, int position, View view) {
        // Long-press opens the item menu.
        showItemMenu(position);
        return true;
    }

    /**
     * An identity mapping. Adapter positions and data positions are the same index here, with the
     * leading null included.
     */
    public final int toDataPosition(int position) {
        return position;
    }

    /**
     * Setting the query with submit true sends the chosen suggestion through onQueryTextSubmit. It
     * is therefore saved and opens a search list just like typed text. Returning true tells
     * SearchView the click was handled.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    /**
     * Returning false leaves suggestion highlighting to SearchView's default behaviour.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Saves the query for recent suggestions under the authority made of the package name plus
     * ".suggestion.provider". Then it replaces main_content_frame with a new Search-mode instance
     * that keeps this fragment's module id. The transaction goes on the back stack, so Back
     * returns to this list.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                getActivity(),
                getActivity().getPackageName() + ".suggestion.provider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
        );
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        FeedArticleListFragment feedItemListFragment = new FeedArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        // putLong takes a primitive, so ModuleId is put only when moduleId is set.
        if (moduleId != null) bundle.putLong("ModuleId", moduleId);
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);
        feedItemListFragment.setArguments(bundle);
        // The new search list is retained across activity recreation. onActivityCreated then finds
        // its adapter still set and reattaches it instead of querying again.
        feedItemListFragment.setRetainInstance(true);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, feedItemListFragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();

        // Closes the expanded search field in the toolbar after the new list is committed.
        // Returning true reports the submit as handled.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onFeedClick() {
        mainActivity.openFeeds();
    }

    /**
     * Reads the suggestion text from the SUGGEST_COLUMN_TEXT_1 column of the cursor row that the
     * suggestions adapter holds at this position.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(
                cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)
        );
    }

    /**
     * The item's module is looked up off the UI thread, and the activity opens it when the task
     * finishes.
     */
    public final void goToChannel(int position) {
        new OpenChannelTask(position).execute();
    }

    /**
     * Delays the spinner so that quick tasks never flash it. The counter is raised now, and the
     * spinner is shown after 500 ms only if no stop has reset the counter in between.
     */
    public final void beginRefreshDelayed() {
        pendingRefreshes++;

        // Show the refresh indicator only if the work is still running after the delay.
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshes > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Because the counter is reset rather than decremented, the first task to finish also cancels
     * the pending show of any other task. Example: a task ending at 200 ms leaves 0 for the 500 ms
     * check, so nothing shows. A task ending at 2 s is shown at 500 ms and hidden at 2.5 s.
     */
    public final void stopRefreshAfterDelay() {
        pendingRefreshes = 0;
        swipeRefresh.postDelayed(() -> hideSwipeRefreshing(), 500);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * A gesture ending in ScrollState.UP hides the toolbar and the player bar, and one ending in
     * DOWN shows them. Checking isToolbarShown first means a state that already matches makes no
     * call.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hidePlayerBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.showPlayerBar();
            }
        }
    }

    /**
     * The spinner from the pull gesture is cleared after one second no matter how long the reload
     * or the sync takes.
     */
    @Override
    public void onRefresh() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        loadItems();

        // A preview list is fetched straight from its link, so it has nothing to sync.
        if (displayType != FeedSource.DisplayType.Preview) {
            // A Feed module syncs only its own module. Otherwise a full sync starts only when
            // getSyncCount reports none running, and the sync-started toast appears in both cases.
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else if (appContext.getSyncCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * The toggle itself runs in TogglePlayedTask. This method only logs an exception raised while
     * creating or starting the task.
     */
    public final void togglePlayed(int i) {
        try {
            new TogglePlayedTask(i).execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * The same pattern as togglePlayed: ToggleReadTask does the work and persists the new read
     * state.
     */
    public final void toggleRead(int i) {
        try {
            new ToggleReadTask(i).execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * The same pattern again: ToggleStarTask flips the star and may also mark the item unread.
     */
    public final void toggleStar(int i) {
        try {
            new ToggleStarTask(i).execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Runs once the view exists. It binds the activity's app bar and tab views and this fragment's
     * own list views, decodes the arguments into displayType and related fields, and restores the
     * pause flags. It then either starts the first load or reattaches a retained adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View rootView = getView();

            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            emptyView = rootView.findViewById(R.id.empty);
            // The empty-view text uses the dark or light footer colour to match the current theme.
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = rootView.findViewById(R.id.feeditem_recycler);
            // The RecyclerView shares the application's RecycledViewPool, so view holders can be
            // reused across list fragments. setHasFixedSize declares that adapter changes never
            // resize the RecyclerView itself.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = rootView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light
            );
            swipeRefresh.setSwipeableChildren(
                    R.id.feeditem_recycler,
                    R.id.feeditem_empty_container,
                    R.id.empty
            );

            Bundle args = getArguments();
            // Only the string form of DisplayType is decoded. "Feed" maps to Module, and an
            // unrecognised string leaves displayType null. Without arguments or a DisplayType, the
            // list shows all articles and moduleId stays null.
            if (args != null && args.containsKey("DisplayType")) {
                String displayTypeStr = args.getString("DisplayType");
                // getLong returns 0 when ModuleId was not put, for example for a search submitted
                // from a list without a module.
                moduleId = args.getLong("ModuleId");
                if (displayTypeStr.equals("Module")) {
                    displayType = FeedSource.DisplayType.Module;
                } else if (displayTypeStr.equals("Search")) {
                    displayType = FeedSource.DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (displayTypeStr.equals("FeedQuery")) {
                    displayType = FeedSource.DisplayType.FeedQuery;
                } else if (displayTypeStr.equals("Feed")) {
                    displayType = FeedSource.DisplayType.Module;
                } else if (displayTypeStr.equals("FeedGroup")) {
                    displayType = FeedSource.DisplayType.FeedGroup;
                } else if (displayTypeStr.equals("Preview")) {
                    displayType = FeedSource.DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayTypeStr.equals("Download")) {
                    displayType = FeedSource.DisplayType.Download;
                } else if (displayTypeStr.equals("Media")) {
                    displayType = FeedSource.DisplayType.Media;
                }
            } else {
                displayType = FeedSource.DisplayType.All;
            }

            // A missing HideTabStrip argument counts as true. The tab strip is only ever hidden
            // here, never shown.
            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Only a fragment that is not nested in a ParentFeedFragment resets the activity
            // toolbar. A nested one leaves its parent's toolbar as it is.
            if (!(getParentFragment() instanceof ParentFeedFragment)) {
                mainActivity.resetToolbar();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");

            // This recorded orientation is the baseline for the rotation checks in
            // onConfigurationChanged and onResume.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A retained instance keeps its adapter across recreation. It is reattached here
            // without reloading, and a count of 0 shows the empty view; paused stays set, so
            // onResume reloads its item states.
            if (adapter == null) {
                loadItems();
                paused = false;
            } else {
                // The retained adapter is kept (swapAdapter false). A layout manager is built only
                // because the freshly inflated RecyclerView has none.
                configureLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            listener = (OnArticleSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    /**
     * Shows the entries of sortarticleby_entries with the stored index checked.
     */
    public final void showSortDialog() {
        try {

            CharSequence[] list = getResources().getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(list, appContext.preferences.getSortArticleBy(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dropping the adapter and detaching it from the RecyclerView makes the next
                    // RefreshItemsTask build a new adapter through configureLayout instead of
                    // swapping items into the old one.
                    appContext.preferences.setSortArticleBy(which);
                    adapter = null;
                    recyclerView.setAdapter(null);
                    loadItems();
                    dialog.dismiss();
                }
            });
            builder.show();

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Syncs visible rows with download and playback state that changes outside the database. Only
     * positions between the first and last visible ones are checked, and a row is redrawn through
     * notifyItemChanged only when something it shows has changed.
     */
    public final void updateVisibleItemStates() {
        try {
            int firstVisiblePosition;
            int lastVisiblePosition;
            Download download;
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle()
                    .getExoDownloadTracker();
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // There is no layout manager before the first configureLayout or while a rotation
            // rebuild is in progress, so the check is skipped then.
            if (layoutManager == null)
                return;

            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

            int i;
            for (i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                FeedItem itemAt = adapter.getItem(i);
                // Null placeholder slots and rows with a missing or negative id are skipped.
                // Preview rows have ids from 0 upward, so they are still checked.
                if (itemAt == null || itemAt.getFeedItemId() == null || itemAt.getFeedItemId() < 0) {
                    continue;
                }

                // Rows with an enclosure take their download state and percentage from the
                // ExoPlayer tracker, looked up by media URL. They are redrawn only when either
                // value differs from what the row holds.
                if (itemAt.getEnclosureLink() != null && downloadTracker != null) {
                    download = downloadTracker.getDownload(itemAt.getMediaUrl());
                    if (download != null) {
                        if (itemAt.DownloadState != download.state ||
                                itemAt.PercentDownloaded != download.getPercentDownloaded()) {
                            itemAt.DownloadState = download.state;
                            itemAt.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, itemAt);
                            ErrorLogger.logDebug("mAdapter: " + i);
                        }
                    } else {
                        // With no tracked download, the state becomes -1 unless it is already -1
                        // or -2. An unchanged row is therefore not redrawn on every pass.
                        if (itemAt.DownloadState != -2 &&
                                itemAt.DownloadState != -1
                        ) {
                            itemAt.DownloadState = -1;
                            adapter.notifyItemChanged(i, itemAt);
                            ErrorLogger.logDebug("mAdapter: " + i);
                        }

                    }
                }
                // A row is redrawn when its isPlaying flag disagrees with whether its id is the
                // one the application is playing. This covers both playback starting and stopping.
                // The flag itself is not changed here.
                if ((!itemAt.isPlaying && itemAt.getFeedItemId().equals(appContext.playingFeedItemId)) || (itemAt.isPlaying && !itemAt.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    adapter.notifyItemChanged(i, itemAt);
                    ErrorLogger.logDebug("mAdapter: " + i);
                }

                // A row already marked as playing is also redrawn when the application's play
                // state differs from the one stored on the row.
                if (itemAt.isPlaying && itemAt.getFeedItemId().equals(appContext.playingFeedItemId) && itemAt.playState != appContext.playState) {
                    adapter.notifyItemChanged(i, itemAt);
                    ErrorLogger.logDebug("mAdapter: " + i);
                }

            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
        // The repost sits outside the try, so an exception in one pass does not stop later passes.
        // Once the view is gone, polling ends.
        if (getView() != null) {
            getView().postDelayed(refreshVisibleRunnable, 1000);
        }
    }

    /**
     * Installs a fresh EndlessScrollListener bound to the current GridLayoutManager, and
     * clearOnScrollListeners makes it the only scroll listener. When a listener already existed,
     * page is reset to 0 and loadedCount to the rows in the adapter, with a minimum of 50.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener =
                        new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A new LoadMoreTask starts only when there is none, or the last one is
                        // pending or finished. Scroll events during a running load are ignored,
                        // not queued.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            }
            else {
                scrollListener =
                        new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // No reload follows, so paging restarts after the rows shown: the header and slot
                // nulls are not rows.
                page = 0;
                // Example: 61 adapter entries of which 6 are null gives a loadedCount of 55. With
                // 40 entries, or with no adapter, it stays 50.
                if (adapter != null && adapter.getItemCount() > 50) {
                    loadedCount = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                } else {
                    loadedCount = 50;
                }
            }
        }

        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes the decoration at index 0 until none remain, so decorations do not pile up each time
     * configureLayout rebuilds the layout manager.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Builds the adapter only when swapAdapter is set, and the GridLayoutManager only when none is
     * attached or resetLayoutManager is set. baseColumns is 2 when the window is at least
     * gutterPx*2+660 dp wide, otherwise 1. Example with gutterPx 0: a 411 dp phone gets 1 column
     * and an 800 dp tablet gets 2. Grid layouts multiply that by 3, TILE by 2, and the X2 and X3
     * magazine cards by 2 and 3. Each module branch returns, so the default block runs only when
     * there is no module or the layout string is unknown.
     */
    public final void configureLayout(boolean swapAdapter, List<FeedItem> feedItems, boolean scrollToSaved, boolean resetLayoutManager) {
        // Detect current display density and width dynamically from window metrics for responsive column count
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density = this.getResources().getDisplayMetrics().density;
        // The width in dp is the window's pixel width divided by the density. Example: 1080 px at
        // density 2.625 is about 411 dp.
        float widthDp = displayMetrics.widthPixels / density;
        int baseColumns = 2;

        if (getActivity() != null) {
            int columnsForWidth = widthDp >= gutterPx * 2 + 640 + 20 ? 2 : 1;
            if (!(widthDp >= gutterPx * 2 + 960 + 20)) {
                baseColumns = columnsForWidth;
            }
        } else {
            baseColumns = 1;
        }

        if (module != null) {
            // An empty layout string is replaced by the default-layout preference and stored on
            // the module, so later calls and addNullPlaceholders see the same choice.
            if (TextUtils.isEmpty(module.getLayout())) {
                // 默认规则
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                // Example: a baseColumns of 2 gives 6 columns for GRID and GRID_COMPACT, and TILE
                // below gives 4.
                int gridColumns = baseColumns * 3;
                int itemLayoutRes;
                int columnCount;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    itemLayoutRes = R.layout.feeditem_grid_item_classic_simple_compact;
                    columnCount = gridColumns;
                } else if (module.getLayout().equals("TILE")) {
                    itemLayoutRes = R.layout.feeditem_tile_item_classic_simple;
                    columnCount = baseColumns * 2;
                } else {
                    itemLayoutRes = R.layout.feeditem_grid_item_classic_simple;
                    columnCount = gridColumns;
                }
                // Without swapAdapter, the current adapter keeps the item layouts it was built
                // with. Only the layout manager can be rebuilt then.
                if (swapAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, this.feedsById, this.modulesById, itemLayoutRes, -1, DensityHelper.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getListConfig(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }
                // onConfigurationChanged and onLayoutSelected detach the manager first, so this
                // block rebuilds it with the freshly computed column count.
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    GridLayoutManager lm = new GridLayoutManager(appContext, columnCount);
                    // The span lookup reads the adapter field at call time, so it sees a later
                    // adapter swap without being rebuilt. View types -2, -1 and 0 fill the whole
                    // row, and every other type takes one column.
                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (FeedArticleListFragment.this.adapter == null) {
                                return 1;
                            }
                            switch (FeedArticleListFragment.this.adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    // Special rows span all columns.
                                    return columnCount;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // A saved scroll state is restored into the new manager before it is attached,
                    // then cleared so it applies only once.
                    if (listState != null) {
                        lm.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(lm);
                    // After the manager is attached, the order is: a fresh scroll listener bound
                    // to this manager, cleared decorations, click listeners, then the optional
                    // jump to the saved article.
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setItemClickListeners();
                    if (scrollToSaved) {
                        // Shifting back by the column count lands one full grid row before the
                        // saved article.
                        scrollToSavedItem(columnCount);
                    }
                }
                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {

                // In the light theme, list layouts use the card background colour instead of the
                // main background colour that the other layouts use.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (swapAdapter) {
                    // LIST_RICH uses the rich_ex item layout and LIST the plain rich one. Both
                    // pass the three-thumbnail layout as the second layout.
                    adapter = new FeedItemAdapter(appContext, feedItems, module, this.feedsById, this.modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DensityHelper.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getListConfig(), baseColumns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    GridLayoutManager lm = new GridLayoutManager(appContext, baseColumns);
                    // fullSpan copies baseColumns because baseColumns is reassigned above, which
                    // means the anonymous span lookup cannot capture it directly.
                    final int fullSpan = baseColumns;
                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (FeedArticleListFragment.this.adapter == null) {
                                return 1;
                            }
                            switch (FeedArticleListFragment.this.adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    // Special rows span all columns.
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        lm.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(lm);
                    setupScrollListener();
                    clearItemDecorations();

                    getHeaderOffset();

                    setItemClickListeners();
                    if (scrollToSaved) {
                        // List layouts jump exactly to the saved article, with no shift.
                        scrollToSavedItem(0);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                    module.getLayout().equals("CARD_MAGAZINE_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")
            ) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int magazineColumns;
                int primaryLayoutRes;
                int detailCardLayoutRes;

                // FLAT variants use the flat card layouts. X2 and X3 multiply the columns by 2 and
                // 3, and the plain variant keeps baseColumns. Within each variant, both layout ids
                // passed to the adapter are the same.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        magazineColumns = baseColumns * 2;
                        primaryLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        detailCardLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        magazineColumns = baseColumns * 3;
                        primaryLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        detailCardLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        magazineColumns = baseColumns;
                        primaryLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        detailCardLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        magazineColumns = baseColumns * 2;
                        primaryLayoutRes = R.layout.feeditem_list_item_classic_mg_card_light;
                        detailCardLayoutRes = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        magazineColumns = baseColumns * 3;
                        primaryLayoutRes = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        detailCardLayoutRes = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        magazineColumns = baseColumns;
                        primaryLayoutRes = R.layout.feeditem_list_item_classic_mg_card_light;
                        detailCardLayoutRes = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }
                if (swapAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, this.feedsById, this.modulesById, primaryLayoutRes, detailCardLayoutRes, DensityHelper.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getListConfig(), magazineColumns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    // magazineColumns is assigned exactly once in every branch above, so the span
                    // lookup can capture it directly.
                    GridLayoutManager lm = new GridLayoutManager(appContext, magazineColumns);
                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (FeedArticleListFragment.this.adapter == null) {
                                return 1;
                            }
                            switch (FeedArticleListFragment.this.adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    // Special rows span all columns.
                                    return magazineColumns;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        lm.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(lm);
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setItemClickListeners();
                    if (scrollToSaved) {
                        // Magazine and card layouts shift back by one position when jumping to the
                        // saved article.
                        scrollToSavedItem(1);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                if (swapAdapter) {
                    // CARD_FLAT uses the stroked flat card layouts, with a three-thumbnail variant
                    // as the second layout.
                    adapter = new FeedItemAdapter(appContext, feedItems, module, this.feedsById, this.modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DensityHelper.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getListConfig(), baseColumns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    GridLayoutManager lm = new GridLayoutManager(appContext, baseColumns);
                    final int fullSpan = baseColumns;
                    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (FeedArticleListFragment.this.adapter == null) {
                                return 1;
                            }
                            switch (FeedArticleListFragment.this.adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    // Special rows span all columns.
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        lm.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(lm);
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setItemClickListeners();
                    if (scrollToSaved) {
                        scrollToSavedItem(1);
                    }
                }
                return;
            }
        }

        // Default layout.
        if (appContext.themeManager.isDarkTheme()) {
            // Reached with no module (all articles, or before the first load has set one) or with
            // an unrecognised layout string. The adapter is told LIST when there is no module.
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }
        if (swapAdapter) {
            adapter = new FeedItemAdapter(appContext, feedItems, module, this.feedsById, this.modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DensityHelper.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getListConfig(), baseColumns + 1);
            adapter.setHasStableIds(false);
        }
        if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
            GridLayoutManager lm = new GridLayoutManager(appContext, baseColumns);
            final int fullSpan = baseColumns;
            lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (FeedArticleListFragment.this.adapter == null) {
                        return 1;
                    }
                    switch (FeedArticleListFragment.this.adapter.getItemViewType(position)) {
                        case -2:
                        case -1:
                        case 0:
                            // Special rows span all columns.
                            return fullSpan;
                        default:
                            return 1;
                    }
                }
            });
            if (listState != null) {
                lm.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(lm);
            setupScrollListener();
            clearItemDecorations();
            getHeaderOffset();
            setItemClickListeners();
            if (scrollToSaved) {
                scrollToSavedItem(1);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        try {
            // Theme and column count both depend on the new configuration.
            ThemeHelper.applyTheme(getActivity());
            // Records the id of the first fully visible article before anything is rebuilt.
            // scrollToSavedItem finds it by id whenever a layout asks it to.
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (item != null) {
                    lastFeedItemId = item.getFeedItemId();
                }
            }

            // Only a real change of orientation saves the scroll state and detaches the layout
            // manager. Detaching forces configureLayout to build a new manager with the new column
            // count.
            if (configuration.orientation != orientation) {
                orientation = configuration.orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                // Re-insert the placeholder slots for the new column count.
                if (adapter != null && adapter.getItems() != null && !appContext.adsDisabled) {
                    // removeExisting strips every null, the leading one included, so the leading
                    // null is put back at index 0 afterwards. With ads disabled, no slots were
                    // ever inserted and the list is left alone.
                    addNullPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }
            // Runs on every configuration change. While a manager is still attached, it only
            // refreshes the background colour.
            configureLayout(false, null, false, false);

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast assumes AdapterView context-menu info. Unknown menu ids fall through to super,
        // as does any failure after logging.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = toDataPosition(menuInfo.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
            return super.onContextItemSelected(item);
        }
    }

    public final void showLayoutDialog() {

        // The picked layout comes back through onLayoutSelected because this fragment is set as
        // the dialog's listener.
        final LayoutDialogFragment layoutDialogFragment = LayoutDialogFragment.newInstance();
        layoutDialogFragment.moduleId = moduleId;
        layoutDialogFragment.module = module;
        layoutDialogFragment.layoutListener = this;
        layoutDialogFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        layoutDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The activity must be a MainActivity. Both references are cached here because later
        // callbacks use them without calling getActivity.
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
        this.mainActivity = (MainActivity) getActivity();
        // Paging starts from scratch, so the first RefreshItemsTask queries from row 0 and
        // scrolling is allowed to request more pages.
        page = 0;
        endReached = false;
        lastFeedItemId = null;

        setHasOptionsMenu(true);

        appContext.preferences.reload();

        // The minimum item width is 150 dp on tablets and 130 dp otherwise, converted to pixels
        // with the application's display metrics.
        minItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        // Layout spacing is configured in dp, then converted to pixels.
        gutterPx = DensityHelper.dpToPx(appContext, 0);
        cardSpacingPx = DensityHelper.dpToPx(appContext, 2);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // Null slots produce no menu. The title becomes the menu header when the item has one.
            FeedItem item = getItemAt(toDataPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position));
            if (item == null) {
                return;
            }

            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            // The per-feed metadata decides whether Delete is shown. A feed without metadata
            // always shows it.
            MetadataModuleFeed pm = appContext.feedCache.moduleFeeds.get(item.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (pm != null) {
                deleteItem.setVisible(pm.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {

            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search mode 1 shows the search item in the options menu. Mode 2 uses the toolbar
            // search button that onResume sets up instead.
            if (appContext.uiSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            initSearchView();

            // The icon tint follows the action bar colour: white when its contrast colour is
            // white, grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout_ attributes on the root of feeditem are not
        // applied from the container.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                // Detaches the adapter but keeps the field set, so a retained instance can
                // reattach the same adapter in onActivityCreated.
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }

    }

    @Override
    public void onLowMemory() {
        // Frees the application-wide memory cache before passing the low-memory event on.
        appContext.clearMemoryCache();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every case falls through to super, and super's result is returned. Showing or hiding
        // read items stores the preference and reloads the list.
        switch (item.getItemId()) {
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                loadItems();
                break;

            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                loadItems();
                break;

            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;

            case R.id.menu_delete_all:
                confirmDelete(false);
                break;

            case R.id.menu_deleteallread:
                confirmDelete(true);
                break;

            case R.id.menu_sortby:
                showSortDialog();
                break;

            case R.id.menu_layout:
                showLayoutDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void confirmMarkAllRead() {
        try {
            // One listener serves both buttons, and only BUTTON_POSITIVE starts the task.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };

            // When the confirm preference is off, marking starts at once with no dialog.
            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog d = new SweetAlertDialog(this.getActivity(), SweetAlertDialog.WARNING_TYPE);
            d.setContentText(getResources().getString(R.string.confirm_message));
            d.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            d.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            d.setCancelable(true);

            d.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Unsubscribing runs in ClearFeedsTask, which leaves this list when it is
                    // done.
                    new ClearFeedsTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            d.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            });
            d.show();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * readItemsOnly limits deletion to read items. Passing null items tells DeleteAllTask to collect
     * its targets itself.
     */
    public void confirmDelete(boolean readItemsOnly) {
        try {
            SweetAlertDialog d = new SweetAlertDialog(this.getActivity(), SweetAlertDialog.WARNING_TYPE);
            d.setContentText(getResources().getString(R.string.confirm_message));
            d.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            d.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            d.setCancelable(true);

            d.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // A confirmed delete is permanent. The undo snackbar in DeleteAllTask replays
                    // the collected items with permanent false.
                    new DeleteAllTask(null, true, readItemsOnly).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            d.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            });
            d.show();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the registrations made in onResume: the adapter becomes inactive, the receiver is
        // unregistered, the scroll state is saved, delayHandler callbacks are removed, and the
        // bottom-sheet callback is detached.
        if (adapter != null)
            adapter.setActive(false);

        unregisterDownloadReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        // Makes the next onResume refresh item states that may have changed while this list was
        // not in front.
        paused = true;

        delayHandler.removeCallbacksAndMessages(null);

        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showRead = menu.findItem(R.id.menu_show_read);
        MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem unSubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortBy = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);

        // Preview hides every data action. The layout item is not touched in this branch, so it
        // keeps its current visibility.
        if (displayType == FeedSource.DisplayType.Preview) {
            showRead.setVisible(false);
            hideRead.setVisible(false);
            search.setVisible(false);
            markAllRead.setVisible(false);
            deleteAll.setVisible(false);
            deleteAllRead.setVisible(false);
            sortBy.setVisible(false);

            unSubscribe.setVisible(false);

        } else {
            showRead.setEnabled(true);
            hideRead.setEnabled(true);
            // The read toggles show the opposite of the current hide-read preference, and the
            // metadata setting can hide both of them.
            if (appContext.preferences.isHideRead()) {
                showRead.setVisible(true);
                hideRead.setVisible(false);
            } else {
                showRead.setVisible(false);
                hideRead.setVisible(true);
            }

            if (appContext.metadata.MetadataSetting.IsAllowHideRead == false) {
                showRead.setVisible(false);
                hideRead.setVisible(false);
            }

            // The global delete setting hides both bulk delete actions. Unsubscribe is hidden in
            // every case.
            if (appContext.metadata.MetadataSetting.IsAllowDelete == false) {
                deleteAll.setVisible(false);
                deleteAllRead.setVisible(false);
            }

            unSubscribe.setVisible(false);

            // The layout picker needs a module id (0 where none was put), and the metadata setting
            // can still hide it.
            layout.setVisible(moduleId != null && moduleId != 0);

            if (appContext.metadata.MetadataSetting.IsAllowSwitchLayout == false) {
                layout.setVisible(false);
            }

        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tells the activity that this list is the fragment currently shown.
        mainActivity.setCurrentFragment(this);

        if (adapter != null)
            adapter.setActive(true);

        // Reminds the user on every resume that read items are hidden.
        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        appBarLayout.setExpanded(true);

        if (mainActivity.isOverlayShown()) {
            mainActivity.hideOverlay(null, false);
        }

        searchButton = getActivity().findViewById(R.id.app_bar_search);

        // Inside a ParentFragmentMarker, or while previewing, the toolbar search button is hidden.
        // Otherwise it expands the search action view and is visible only in search mode 2.
        if ((getParentFragment() instanceof ParentFragmentMarker) || displayType == FeedSource.DisplayType.Preview) {
            searchButton.setVisibility(View.GONE);
        } else {
            if (searchButton != null) {
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });

                if (appContext.uiSettings.getSearchMode() == 2) {
                    searchButton.setVisibility(View.VISIBLE);
                } else {
                    searchButton.setVisibility(View.GONE);
                }

            }
        }

        registerDownloadReceiver();

        appContext.viewTracker.setCurrentView(FeedSource.ViewSource.FeedArticleView);

        // Catches a rotation that happened while the fragment was not resumed: the scroll state is
        // saved, configureLayout runs, and the new orientation is recorded.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {

            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            configureLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Only a return from onPause reloads states; the first resume, and a view made again with a
        // new load, rely on the load started in onActivityCreated.
        if (paused) {
            loadItemStates();
            paused = false;
        }

        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        // Starts the visible-state polling one second after resume. Each pass then reschedules
        // itself.
        delayHandler.postDelayed(refreshVisibleRunnable, 1000);

        // The spinner's start and end offsets are pushed down by the header height. Example: a
        // top-level list in portrait adds 56 dp converted to pixels.
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarSize = getHeaderOffset();
        swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + actionBarSize, progressBarEndMargin + actionBarSize);

        // Ads are refreshed on each resume unless they are disabled.
        if (!appContext.adsDisabled)
            mainActivity.refreshAds();
    }

    @Override
    public void onLayoutSelected(String layout) {
        // Rebuilds the list with the same items. Placeholders are recomputed for the new layout's
        // column count because addNullPlaceholders reads module.getLayout. Then the adapter and
        // the manager are detached so configureLayout creates both.
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        if (!appContext.adsDisabled) {
            addNullPlaceholders(items, true, false);
            items.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        configureLayout(true, items, false, true);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls to the article whose id is in lastFeedItemId, shifted back by positionsBack positions.
     * Example: a match at index 20 in a 6-column grid scrolls to 14. The loop continues after a
     * match, so the last matching index wins.
     */
    public final void scrollToSavedItem(int positionsBack) {
        // After theme or layout changes, restore the same visible article by id.
        try {
            if (lastFeedItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); ++i) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null) {
                        if (item.getFeedItemId().equals(lastFeedItemId)) {
                            recyclerView.getLayoutManager().scrollToPosition(i - positionsBack);
                            continue;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        } finally {
            lastFeedItemId = null;  // only scroll to it once (after layout changes)
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save list state.
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // save RecyclerView state
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // restore RecyclerView state
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    public final void openArticle(int position) {
        // Passes the adapter's whole list, nulls included, together with the raw position, the
        // paging state and the module to the host activity.
        listener.onArticleSelected(adapter.getItems(), module, displayType, searchTerm, page, endReached, position, moduleId);
    }

    /**
     * Builds the bottom-sheet item menu. Nothing is shown without a module, in preview mode, for a
     * null slot, or when an enclosure item finds no download manager. hiddenMenu collects the ids
     * to hide.
     */
    public final void showItemMenu(int position) {
        if (module == null) {
            return;
        }

        if (displayType == FeedSource.DisplayType.Preview) {
            return;
        }

        FeedItem feedItem = getItemAt(toDataPosition(position));
        if (feedItem == null) {
            return;
        }

        MetadataModuleFeed pm = appContext.feedCache.moduleFeeds.get(feedItem.getFeed().getFeedId());

        int themeResId;
        if (appContext.themeManager.isDarkTheme()) {
            themeResId = R.style.BottomSheetDialogDark;
        } else {
            themeResId = R.style.BottomSheetDialogLight;
        }

        final ItemMenuDialog dialog = new ItemMenuDialog(getActivity(), themeResId);

        final ItemContextMenu menu = new ItemContextMenu(getActivity(), ItemContextMenu.Style.LIST, null, new ItemContextMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Every pick first dismisses the sheet. The played and pause actions fall through
                // to the final return true.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    goToChannel(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadMedia(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    // Download actions act directly on the clicked FeedItem and redraw that row
                    // through updateItem.
                    appContext.mediaManager.removeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                }

                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        List<Integer> hiddenMenu = new ArrayList<>();

        // Delete is hidden when the feed's metadata or the global setting forbids it. The global
        // setting is consulted here only when the feed has metadata.
        if (pm != null && (pm.IsAllowDelete == false || appContext.metadata.MetadataSetting.IsAllowDelete == false)) {
            hiddenMenu.add(R.id.feeditem_context_menu_delete);
        }

        // Go-to-channel is offered only in FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hiddenMenu.add(R.id.feeditem_context_menu_goto_channel);
        }

        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle()
                    .getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            // With no download, only Download is offered. While downloading, Resume is hidden.
            // When failed, stopped or queued, Pause is hidden. When completed, both are hidden,
            // which leaves Delete.
            if (download == null) {
                hiddenMenu.add(R.id.menu_resume);
                hiddenMenu.add(R.id.menu_pause);
                hiddenMenu.add(R.id.menu_delete);
            } else {

                hiddenMenu.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenMenu.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED ||
                        download.state == Download.STATE_STOPPED ||
                        download.state == Download.STATE_QUEUED
                ) {
                    hiddenMenu.add(R.id.menu_pause);
                }

                if (download.state == Download.STATE_COMPLETED) {
                    hiddenMenu.add(R.id.menu_resume);
                    hiddenMenu.add(R.id.menu_pause);
                }
            }

        } else {
            // An item without an enclosure has no media, so every download action and the played
            // toggle are hidden.
            hiddenMenu.add(R.id.menu_resume);
            hiddenMenu.add(R.id.menu_pause);
            hiddenMenu.add(R.id.menu_delete);
            hiddenMenu.add(R.id.menu_media_download);
            hiddenMenu.add(R.id.feeditem_context_menu_toggle_played);
        }

        boolean isShowDownloadMenu;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle()
                    .getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            isShowDownloadMenu = download != null;
        } else {
            isShowDownloadMenu = true;
        }
        // menu_download is hidden whenever a download exists or the item has no enclosure, so it
        // appears only for an enclosure that has not been downloaded yet.
        if (isShowDownloadMenu == true) {
            hiddenMenu.add(R.id.menu_download);
        }

        // When podcast downloads are disallowed, every download control except menu_download is
        // hidden as well.
        if (appContext.metadata.MetadataSetting.IsAllowPodcastDownload == false) {
            hiddenMenu.add(R.id.menu_resume);
            hiddenMenu.add(R.id.menu_pause);
            hiddenMenu.add(R.id.menu_delete);
            hiddenMenu.add(R.id.menu_media_download);
        }

        menu.setMenu(R.menu.feeditem_context_menu, hiddenMenu);

        if (appContext.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                // The sheet opens fully expanded and skips the collapsed state, so dragging it
                // down hides it instead of collapsing it.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public final FeedItem getItemAt(int i) {
        return adapter.getItem(i);
    }

    public void downloadMedia(int position) {
        // Null slots and a missing download manager are ignored without any message.
        FeedItem item = getItemAt(position);
        if (item == null) {
            return;
        }
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle()
                .getExoDownloadTracker();
        Download download = downloadTracker.getDownload(item.getMediaUrl());
        // A download starts only when the tracker has none for this media URL. The feed item id
        // string becomes the request id, which loadDownloadIds later parses back into a Long.
        if (download == null) {
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(),
                    item.getTitle(), item.getMediaUrl(), "mp4",
                    new DefaultRenderersFactory(getContext()));

            // The snackbar stays for 6000 ms and names the article being downloaded.
            Snackbar snackbarTrack = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbarTrack);
            snackbarTrack.show();

            mainActivity.refreshAds();
        }
    }

    public void deleteItem(int i) {
        FeedItem item = getItemAt(i);
        if (item == null) {
            return;
        }
        // Flagging the item as deleted before the task runs means a second request for the same
        // row starts no second task. The background delete still checks the feed's delete
        // permission.
        if (item.getIsDeleted() == false) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Switches an enclosure item between fully played and unplayed, saving the position and read
     * state to the database. The item is read on the UI thread in onPreExecute and changed in
     * doInBackground.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefreshDelayed();

            try {

                item = getItemAt(position);
                if (item == null)
                    return;

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A known duration equal to the position means fully played, so the position goes
                // back to 0 and the item becomes unread. Example: position 3600 of 3600 becomes 0.
                if (item.getEnclosureCurrentPosition() != null &&
                        item.getEnclosureDuration() != null &&
                        item.getEnclosureDuration() > 0 &&
                        item.getEnclosureDuration()
                                .equals(item.getEnclosureCurrentPosition())
                ) {

                    if (item.getIsRead() == true) {
                        item.setIsRead(false);
                        appContext.db.updateFeedItemRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.db.updateEnclosureCurrentPosition(item.getFeedItemId(), 0);
                } else {
                    // Without a duration, the position acts as a flag: above 0 it resets to 0 and
                    // the item becomes unread, otherwise it becomes 1 and the item read.
                    if (item.getEnclosureDuration() == null ||
                            item
                                    .getEnclosureDuration() == 0) {

                        if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                            item.setEnclosureCurrentPosition(0);

                            if (item.getIsRead() == true) {
                                item.setIsRead(false);
                                appContext.db.updateFeedItemRead(item, false);
                            }

                        } else {
                            item.setEnclosureCurrentPosition(1);
                            if (item.getIsRead() == false) {
                                item.setIsRead(true);
                                appContext.db.updateFeedItemRead(item, true);
                            }
                        }

                    } else {
                        // A known duration not yet reached jumps to the end. Example: position
                        // 1200 of 3600 becomes 3600, and the item is marked read.
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());

                        if (item.getIsRead() == false) {
                            item.setIsRead(true);
                            appContext.db.updateFeedItemRead(item, true);
                        }
                    }
                    // One write stores the position for both of the non-finished branches. The
                    // finished branch stored 0 above.
                    appContext.db.updateEnclosureCurrentPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Results are applied only while the fragment is added. The spinner stops, the row
            // redraws, and the tab unread counts refresh because the read state may have changed.
            if (isAdded() == false)
                return;
            stopRefreshAfterDelay();
            adapter.updateItem(item);
            mainActivity.refreshUnreadCounts();
        }
    }

    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefreshDelayed();

            try {

                item = getItemAt(position);
                if (item == null)
                    return;

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Flips the read flag in memory and saves the same value to the database.
                if (item.getIsRead() == true) {
                    item.setIsRead(false);
                    appContext.db.updateFeedItemRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.db.updateFeedItemRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded() == false)
                return;
            stopRefreshAfterDelay();
            adapter.updateItem(item);

            // Unread counts are refreshed because this task changes the read state.
            mainActivity.refreshUnreadCounts();
        }
    }

    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefreshDelayed();

            try {

                item = getItemAt(position);
                if (item == null)
                    return;

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item != null) {

                    // Unstarring leaves the read state alone. Starring also marks the item unread
                    // when isMarkUnreadOnStar is set.
                    if (item.getIsStar() == true) {
                        item.setIsStar(false);
                        appContext.db.updateFeedItemStar(item.getFeedItemId(), false);
                    } else {
                        item.setIsStar(true);
                        appContext.db.updateFeedItemStar(item.getFeedItemId(), true);
                        if (appContext.preferences.isMarkUnreadOnStar()) {
                            item.setIsRead(false);
                            appContext.db.updateFeedItemRead(item, false);
                        }

                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded() == false)
                return;
            stopRefreshAfterDelay();
            adapter.updateItem(item);
        }
    }

    /**
     * Finds the clicked item's feed in feedsById and loads that feed's module in the background,
     * then opens it in the activity. A null slot, an unknown feed or a missing module opens
     * nothing.
     */
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {

        public final int position;
        /**
         * This field shadows the fragment's own module, so the lookup never replaces the module of
         * the current list.
         */
        public Module module;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                beginRefreshDelayed();
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(position);

                if (item == null || item.getFeed() == null) {
                    return null;
                }

                Feed feed = feedsById.get(item.getFeed().getFeedId());
                if (feed != null) {
                    module = appContext.db.getModule(feed.getModuleId());
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

        }
    }

    /**
     * A full reload from the first row. onPreExecute resets paging and sizes the query to the rows
     * already shown. doInBackground rebuilds the lookup tables and runs the query. onPostExecute
     * either swaps the items into the attached adapter or builds a new adapter.
     */
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginRefreshDelayed();

            page = 0;
            endReached = false;

            if (scrollListener != null)
                // Reset the pagination state.
                scrollListener.reset();

            // A refresh keeps the depth already scrolled in. Example: a first load asks for 50
            // rows, but after paging to 160 adapter entries a refresh asks for 160, with
            // placeholder and leading nulls counted.
            if (adapter != null && adapter.getItemCount() > 50) {
                loadedCount = adapter.getItemCount();
            } else {
                loadedCount = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                List<Module> modules = appContext.db.getModules();
                // The module table is created on the first load. After that, entries are put again
                // on each load and the table is cleared only when the query returns null.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }
                if (modules != null) {
                    for (Module item : modules) {
                        modulesById.put(item.getModuleId(), item);
                    }
                } else {
                    modulesById.clear();
                }

                // get current module
                if (moduleId != null) {
                    // The list's module is replaced by the object from this query on every load,
                    // or set to null when there is no module id.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.db.getFeeds();
                appContext.feedCache.feeds = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // The shared per-feed metadata map is emptied and rebuilt. Each feed maps to the
                // first metadata entry whose Guid matches its own.
                if (appContext.feedCache.moduleFeeds == null) {
                    appContext.feedCache.moduleFeeds = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.moduleFeeds.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        // 处理过滤订阅源和写入缓存
                        for (MetadataModuleFeed pm : appContext.metadata.MetadataModuleFeeds) {
                            if (pm.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.moduleFeeds.put(feed.getFeedId(), pm);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                // Shares this fragment's table through the application feed cache. Both names
                // refer to the same Hashtable, so later puts through either are seen by both.
                appContext.feedCache.feedsById = feedsById;

                // Each case asks for loadedCount*(page+1) rows from offset 0. Because onPreExecute
                // set page to 0, this is just loadedCount.
                switch (displayType) {
                    case All:
                        // 全部文章
                        items = appContext.db.getAllFeedItems(loadedCount * (page + 1), 0);
                        break;
                    case Module:
                    case Media:
                        // 订阅源文章
                        items = appContext.db.getModuleFeedItems(moduleId, (page + 1) * loadedCount, 0);
                        break;
                    case FeedQuery:
                        // FeedQuery文章
                        items = appContext.feedCache.getFeedQueryItems(module, (page + 1) * loadedCount, 0);
                        break;
                    case Download:
                        // Download文章
                        items = appContext.db.getDownloadFeedItems(
                                "EnclosureLink is not null AND IsDeleted = 0",
                                loadDownloadIds(),
                                (page + 1) * loadedCount,
                                0);
                        break;
                    case FeedGroup://订阅组
                        // 订阅组文章
                        String feedgroupdata = module.getJsonData();
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        FeedGroupData json = gson.fromJson(feedgroupdata, FeedGroupData.class);
                        if (json != null && json.feedIds != null && json.feedIds.size() > 0)
                            items = appContext.db.getFeedGroupFeedItems(json, (page + 1) * loadedCount, 0);
                        break;
                    case Search:
                        // 搜索文章
                        items = appContext.db.searchFeedItems(searchTerm, (page + 1) * loadedCount, 0);
                        break;
                    case Preview:
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        FetchResult fetchResult = null;
                        try {
                            // The preview link is tried as RSS, then Atom, then RDF. Each later
                            // parser runs only when the previous result is null or Failed, and a
                            // success stamps the matching feed type.
                            fetchResult = new RssFetcher(appContext).fetch(feed);
                            if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed) {
                                fetchResult = new AtomFetcher(appContext).fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed) {
                                fetchResult = new RdfFetcher(appContext).fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            if (fetchResult != null && fetchResult.getStatus() != FetchResult.Status.Failed && fetchResult.getFeed() != null
                                    && fetchResult.getFeed().getFeedItems() != null) {
                                // NoChange returns before the empty-list fallback and the leading
                                // null, so items stays null.
                                if (fetchResult.getStatus() == FetchResult.Status.NoChange) {
                                    return null;
                                }
                                items = fetchResult.getFeed().getFeedItems();

                                module = new Module();

                                Feed previewFeed = new Feed();
                                // The preview feed gets id -1, and its items get ids from 0
                                // upward. The feed is put into the shared feed table so that
                                // lookups by the items' feed id find it.
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(previewLink);
                                previewFeed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    previewFeed.setImageLink(previewImages.get(0));
                                }
                                appContext.feedCache.feedsById.put(previewFeed.getFeedId(), previewFeed);

                                long i = 0;
                                for (FeedItem item : items) {
                                    item.setFeed(previewFeed);
                                    item.setFeedItemId(i);
                                    appContext.syncManager.prepareFeedItem(previewFeed, item);
                                    ++i;
                                }
                                appContext.syncManager.processFeedItems(items, false);
                            } else {
                                return null;
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logError(ex);
                        }
                        break;
                }

                // A failed or empty query still produces a list, so the later steps always have
                // something to work on.
                if (items == null)
                    items = new ArrayList<FeedItem>();

                // Counts only the real items, before any nulls are inserted.
                itemCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); ++i) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.adsDisabled) {
                    // Placeholders go in first, then the leading null shifts everything by one.
                    // Example with interval 10, a first slot at 1 and 25 items: slots at 1, 12 and
                    // 23, which become 2, 13 and 24 after the leading null, for 29 entries in
                    // total.
                    addNullPlaceholders(items, false, false);
                }
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (isAdded() == false)
                    return;
                stopRefreshAfterDelay();

                // Nested lists leave the title to their parent fragment.
                if (!(getParentFragment() instanceof ParentFeedFragment)) {
                    updateTitle();
                }

                // An attached adapter takes the new list. Otherwise configureLayout builds a new
                // adapter, and builds the layout manager too only if none exists.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    configureLayout(true, items, false, false);
                }

                // A count of 1 means only the leading null is left, so the empty view replaces the
                // list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            // Clearing the field lets the next loadItems start a new task.
            loadItemsTask = null;
        }
    }

    /**
     * Appends the next page of 50 rows. page is incremented on the background thread before the
     * query, and the offset skips the initial load plus the earlier pages. Preview has no case, so
     * items stays null and the first scroll-triggered load sets endReached.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                page++;

                if (adapter != null) {
                    if (!endReached) {
                        switch (displayType) {
                            case All:
                                // Example: with loadedCount 50, the third page uses offset 50 +
                                // 2*50 = 150 and limit 50.
                                items = appContext.db.getAllFeedItems(50, loadedCount + ((page - 1) * 50L));
                                break;
                            case Module:
                            case Media:
                                items = appContext.db.getModuleFeedItems(moduleId, 50, loadedCount + ((page - 1) * 50L));
                                break;
                            case FeedQuery:
                                items = appContext.feedCache.getFeedQueryItems(module, 50, loadedCount + ((page - 1) * 50L));
                                break;
                            case Download:
                                items = appContext.db.getDownloadFeedItems(
                                        "EnclosureLink is not null AND IsDeleted = 0",
                                        loadDownloadIds(),
                                        50,
                                        loadedCount + ((page - 1) * 50L));
                                break;
                            case FeedGroup:
                                String feedgroupdata = module.getJsonData();
                                com.google.gson.Gson gson = new com.google.gson.Gson();
                                FeedGroupData json = gson.fromJson(feedgroupdata, FeedGroupData.class);
                                if (json != null && json.feedIds != null && json.feedIds.size() > 0)
                                    items = appContext.db.getFeedGroupFeedItems(json, 50, loadedCount + ((page - 1) * 50L));
                                break;
                            case Search:
                                items = appContext.db.searchFeedItems(searchTerm, 50, loadedCount + ((page - 1) * 50L));
                                break;
                        }
                    }
                }

                if (!appContext.adsDisabled) {
                    // In append mode, slot positions continue the interval from the adapter's
                    // current list instead of restarting at the first slot.
                    addNullPlaceholders(items, false, true);
                }

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (isAdded() == false)
                    return;

                if (items != null && items.size() != 0) {
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();
                    // A page with fewer than 50 entries, counted after its placeholders were
                    // inserted, ends paging. An empty or null page ends it too.
                    if (items.size() < 50) {
                        endReached = true;
                    }
                } else {
                    endReached = true;
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }
    }

    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read by module id. FeedQuery runs
                // the first metadata query whose module Guid matches. Any other type, and the
                // all-articles list (no module), marks only the items currently in the adapter, so
                // rows not yet paged in are left as they are.
                if (module == null || !module.getType().equals("Feed") && !module.getType().equals("Media")
                        && !module.getType().equals("FeedGroup")) {
                    if (module != null && module.getType().equals("FeedQuery")) {
                        // Mark read through the query that defines this module.
                        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                    appContext.db.markQueryRead(sql.Query);
                                    return null;
                                }
                            }
                        }
                    } else {
                        List<FeedItem> items = adapter.getItems();
                        appContext.db.markFeedItemsRead(items);
                    }
                } else {
                    appContext.db.markModuleRead(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded() == false)
                return;
            // After marking, the whole list is queried again so the read states come from the
            // database, and the tab unread counts refresh.
            loadItems();
            stopRefreshAfterDelay();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Deletes one item, permanently or not, subject to the feed's IsAllowDelete. A permanent run
     * removes the row at once and offers undo. The undo run uses permanent false and reloads the
     * list 500 ms later instead.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean permanent;

        public DeleteItemTask(FeedItem item, boolean permanent) {
            this.item = item;
            this.permanent = permanent;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed pm = appContext.feedCache.moduleFeeds.get(item.getFeed().getFeedId());
                // An item whose feed has no metadata may always be deleted.
                if (pm == null || pm.IsAllowDelete == true)
                    appContext.db.deleteFeedItem(item, permanent);

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        /**
         * Undo replays the same item through deleteFeedItem with permanent false.
         */
        private void undoDelete(View v) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isAdded() == false)
                return;

            if (permanent) {
                // The adapter drops the row, and the item is also removed from the list that
                // getItems returns.
                adapter.removeItem(item);
                List<FeedItem> items = adapter.getItems();
                if (appContext.feedCache != null && items != null) {
                    items.remove(item);
                }

                // The snackbar always reports exactly one deleted item and stays for 6000 ms.
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, v -> undoDelete(v));
                snackbar.show();

                mainActivity.refreshAds();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadItems();
                    }
                }, 500);
            }
            stopRefreshAfterDelay();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * The bulk delete. With items null, it collects its targets from the current view in
     * doInBackground. With a list, as in undo, it passes those items straight to deleteFeedItems.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        public int deleteCount = 0;
        public final boolean permanent;
        public List<FeedItem> items;
        public List<FeedItem> feedItems;
        public boolean readItemsOnly;
        public boolean predefinedItems;

        public DeleteAllTask(List<FeedItem> items, boolean permanent, boolean readItemsOnly) {
            this.permanent = permanent;

            if (items == null) {
                // Collected targets go into this new list, which undo later replays.
                this.items = new ArrayList<FeedItem>();
                this.readItemsOnly = readItemsOnly;
                this.predefinedItems = false;
            } else {
                this.items = items;
                this.readItemsOnly = readItemsOnly;
                this.predefinedItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginRefreshDelayed();
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!predefinedItems) {

                    // Gathers up to 50000 rows of the current view. Starred items are always kept,
                    // readItemsOnly keeps unread ones as well, and feeds whose metadata forbids
                    // deletion are skipped.
                    switch (displayType) {
                        case All:
                            // 全部文章
                            feedItems = appContext.db.getAllFeedItems(50000, 0);
                            break;
                        case Module:
                        case Media:
                            // 订阅源文章
                            feedItems = appContext.db.getModuleFeedItems(moduleId, 50000, 0);
                            break;
                        case FeedQuery:
                            // FeedQuery文章
                            feedItems = appContext.feedCache.getFeedQueryItems(module, 50000, 0);
                            break;
                        case Download:
                            feedItems = appContext.db.getDownloadFeedItems(
                                    "EnclosureLink is not null AND IsDeleted = 0",
                                    loadDownloadIds(),
                                    50000,
                                    0);
                            break;
                        case FeedGroup://订阅组
                            // 订阅组文章
                            String feedgroupdata = module.getJsonData();
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            FeedGroupData json = gson.fromJson(feedgroupdata, FeedGroupData.class);
                            if (json != null && json.feedIds != null && json.feedIds.size() > 0) {
                                feedItems = appContext.db.getFeedGroupFeedItems(json, 50000, 0);
                            }
                            break;
                        case Search:
                            // 搜索文章
                            feedItems = appContext.db.searchFeedItems(searchTerm, 50000, 0);
                            break;
                    }

                    for (FeedItem item : feedItems) {
                        if (readItemsOnly == false || item.getIsRead() == true) {
                            if (item.getIsStar() == false) {
                                MetadataModuleFeed pm = appContext.feedCache.moduleFeeds.get(item.getFeed().getFeedId());
                                if (pm == null || pm.IsAllowDelete == true) {
                                    items.add(item);
                                }
                            }
                        }
                    }
                }

                if (items != null) {
                    // deleteCount is whatever the database reports, and the snackbar shows it.
                    deleteCount = appContext.db.deleteFeedItems(items, permanent);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }


        /**
         * Undo passes the exact collected items, now marked as predefined, with permanent false.
         */
        private void undoDelete(View v) {
            new DeleteAllTask(items, false, readItemsOnly).execute();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (isAdded() == false)
                    return;
                if (permanent) {
                    // After a permanent bulk delete, the list reloads and the unread counts
                    // refresh before the undo snackbar appears.
                    loadItems();

                    stopRefreshAfterDelay();
                    mainActivity.refreshUnreadCounts();

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deleteCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, v -> undoDelete(v));
                    snackbar.show();

                    mainActivity.refreshAds();
                } else {
                    loadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }
    }

    /**
     * Refreshes item states in memory without querying the list again. getFeedItemStates returns
     * rows for the adapter's items, which are matched by id. Any item whose stored state differs
     * takes the change, and one notifyDataSetChanged redraws the whole list.
     */
    public class ReloadStatesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // get all item states
                items = appContext.db.getFeedItemStates(adapter.getItems());

                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                // check for changes
                for (int i = 0; i < adapter.getItemCount(); ++i) {
                    FeedItem listItem = adapter.getItem(i);
                    // Null slots and rows with a negative or missing id are not compared.
                    if (listItem != null && listItem.getFeedItemId() != null && listItem.getFeedItemId() >= 0) {
                        FeedItem itemFromDb = itemsById.get(listItem.getFeedItemId());
                        if (itemFromDb != null && !itemFromDb.compare(listItem, appContext)) {
                            listItem.applyChange(itemFromDb);
                            changed = true;
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (isAdded() == false)
                    return;

                stopRefreshAfterDelay();

                if (!(getParentFragment() instanceof ParentFeedFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Builds a layout manager only when none is attached. Otherwise it only refreshes
                // the background colour.
                configureLayout(false, null, false, false);

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            reloadStatesTask = null;
        }
    }

    /**
     * Unsubscribes the list's module, runs the database clean-up, then pops this fragment off the
     * back stack. It shows no spinner.
     */
    public class ClearFeedsTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            appContext.db.unsubscribeModule(moduleId, false);
            appContext.db.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded() == false)
                return;
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Returns the header height in pixels: 56 dp in portrait or 48 dp in landscape for a top-level
     * fragment, and 102 or 94 dp when nested. Any orientation other than landscape, including -1
     * before onActivityCreated, takes the portrait values.
     */
    public int getHeaderOffset() {
        int headerOffset;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.getParentFragment() != null) {
                headerOffset = DensityHelper.dpToPx(appContext, 94);
            } else {
                headerOffset = DensityHelper.dpToPx(appContext, 48);
            }
        } else {
            if (this.getParentFragment() != null) {
                headerOffset = DensityHelper.dpToPx(appContext, 102);
            } else {
                headerOffset = DensityHelper.dpToPx(appContext, 56);
            }
        }
        return headerOffset;
    }

    /**
     * Inserts null placeholder slots into the list at a fixed interval that depends on the layout's column count.
     */
    public final void addNullPlaceholders(List<FeedItem> items, boolean removeExisting, boolean append) {
        // removeExisting first strips every null, placeholders and the leading one alike, so slots
        // can be laid out again for a new column count.
        if (removeExisting) {
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == null) {
                    iterator.remove();
                }
            }
        }
        // Defaults are a slot every 10 items, with the first slot after 1 item, or after 2 when
        // the window is at least gutterPx*2+660 dp wide. Wider windows stay at 2 columns.
        int interval = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density = getResources().getDisplayMetrics().density;
        float widthDp = displayMetrics.widthPixels / density;
        int columns = 1;
        int firstPosition;
        if (getActivity() != null) {
            if (widthDp >= gutterPx * 2 + 640 + 20) {
                columns = 2;
                firstPosition = 2;
            } else {
                firstPosition = 1;
            }
            if (widthDp >= gutterPx * 2 + 960 + 20) {
                columns = 2;
                firstPosition = 2;
            }
        } else {
            firstPosition = 1;
        }
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            if (!module.getLayout().equals("GRID") && !module.getLayout().equals("GRID_COMPACT") && !module.getLayout().equals("TILE")) {
                // X2 and X3 magazine cards scale the columns by 2 and 3 and use five rows per
                // interval. The plain and FLAT variants keep the interval at 10. Every magazine
                // variant puts its first slot after one row. Example: X3 with 1 base column gives
                // columns 3, interval 15 and first slot 3.
                if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    if (module.getLayout().contains("FLAT")) {
                        if (!module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                                columns *= 3;
                                interval = columns * 5;
                            }
                        } else {
                            columns *= 2;
                            interval = columns * 5;
                        }
                    } else if (!module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                            columns *= 3;
                            interval = columns * 5;
                        }
                    } else {
                        columns *= 2;
                        interval = columns * 5;
                    }
                    firstPosition = columns;
                }
            } else {
                // Grid layouts put the first slot after three rows and then one every 15 rows.
                // Example: 1 column gives a first slot at 3 and an interval of 15. TILE overrides
                // this with 2 columns, an interval of 10 and a first slot at 2.
                firstPosition = columns * 3;
                interval = firstPosition * 5;
                if (module.getLayout().equals("TILE")) {
                    columns *= 2;
                    interval = columns * 5;
                    firstPosition = columns;
                }
            }
        }
        if (append && !removeExisting) {
            // Continue the interval from the items already in the adapter.
            int offset = (adapter.getItems().size() - firstPosition - 2) % (interval + 1);
            if (items != null) {
                for (int position = interval - offset; position <= items.size(); position++, position += interval) {
                    items.add(position, null);
                }
            }
        } else if (items != null) {
            // Each insert shifts the later items, so the extra increment makes the step interval+1
            // and leaves exactly interval items between slots. Example: interval 10 on 25 items
            // puts slots at 1, 12 and 23.
            for (; firstPosition <= items.size(); firstPosition++, firstPosition += interval) {
                items.add(firstPosition, null);
            }
        }
    }

    /**
     * Reloads the items from the start.
     */
    public void loadItems() {
        try {
            // A request made while a load is pending or running is dropped, not queued.
            if (loadItemsTask == null || loadItemsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadItemsTask = new RefreshItemsTask();
                loadItemsTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * load item states only
     */
    public void loadItemStates() {
        try {
            // States are reloaded only when no reload is pending or running. Overlapping requests
            // are dropped.
            if (reloadStatesTask == null || reloadStatesTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                reloadStatesTask = new ReloadStatesTask();
                reloadStatesTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onBroadcastReceived(Intent intent) {
        try {
            // Download and sync broadcasts reload the list and the tabs' counts only while it is visible.
            if (isVisible()) {
                loadItems();
                mainActivity.refreshUnreadCounts();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Update Title
     */
    public void updateTitle() {
        try {
            // searchButton is first set in onResume, so no title is set before then. Priority goes
            // search term, then preview title, then module name, then the all-articles list's name.
            if (searchButton != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String moduleName = FeedTitleHelper.resolveTitle(appContext, module.getName());
                    mainActivity.setToolbarTitle(moduleName);
                } else if (displayType == FeedSource.DisplayType.All) {
                    mainActivity.setToolbarTitle(getString(R.string.all_articles));
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are not logged.
            if (ex.getMessage() != null)
                ErrorLogger.logError(ex);
        }
    }

    /**
     * Implemented by the host activity and checked in onAttach. It receives the full list, the
     * position and the paging state when an article is opened.
     */
    public interface OnArticleSelectedListener {
        void onArticleSelected(List<FeedItem> items, Module module, FeedSource.DisplayType displayType, String searchTerm, int page, boolean endReached, int position, Long moduleId);
    }

    public final void registerDownloadReceiver() {
        // A new receiver for appContext.downloadAction is registered on every resume, and onPause
        // unregisters it.
        downloadReceiver = new DownloadBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.downloadAction);
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Collects the ids of every download the ExoPlayer tracker knows, parsing each request id as a
     * Long. downloadMedia uses the feed item id as the request id, so these parse back to feed
     * item ids for the Download queries.
     */
    public final List<Long> loadDownloadIds() {
        ArrayList<Long> downloadIds = new ArrayList<>();
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    downloadIds.add(Long.valueOf(request.id));
                }
            }
        }
        return downloadIds;
    }

    /**
     * Called each time configureLayout builds a layout manager. Clicks open the article and long
     * presses show the item menu.
     */
    public final void setItemClickListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, view) -> onItemClick(parent, position, view));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, view) -> onItemLongClick(parent, position, view));
    }

    /**
     * Sets up the action-view search field: iconified until tapped, given a hint, and tied to the
     * activity's searchable configuration so suggestions work. This fragment receives submit,
     * close and suggestion events.
     */
    public final void initSearchView() {

        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        // Hook up search suggestions.
        SearchManager manager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

        if (manager != null) {
            SearchableInfo info = manager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }


        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }
}
