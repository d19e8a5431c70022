/*
 * Shows a forum module's account screen as two cards, one with account actions and one with forum
 * links, plus a search box and a refresh item in the options menu. onCreate keeps the application
 * context, and onActivityCreated reads the module id, fetches the module's account, hides both
 * cards and starts LoadAccountTask. That task shows the progress bar, loads the account and user
 * in the background (signing in with stored credentials when needed), then builds fresh cards and
 * fades the bar out. The refresh item and a result with request code 111 run the load again. The
 * inner cards and rows read the fragment's moduleId and forumUser fields directly, so those must
 * be set before any card is built.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.actson.mobile.R;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.util.BackgroundTask;
import app.core.util.IconTinter;
import app.core.model.forum.ForumAccount;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the SearchView listeners so the search box's submit, text change and close events
 * arrive at the three overrides below.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Read from the "ARG_MODULE_ID" argument in onActivityCreated; every intent the fragment
     * starts carries it under the same key, and the service calls use it to pick the module.
     */
    public long moduleId;
    /**
     * The most recent load task; each new load replaces it, and only the refresh item checks its
     * status before starting another.
     */
    public LoadAccountTask accountLoader;
    public ApplicationContext appContext;
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    public SearchView searchView;
    /**
     * Fetched once in onActivityCreated and read by the menu, the cards and the load task, which
     * checks its profile and user fields to choose which service calls to make; sign-out sets user
     * back to null.
     */
    public ForumAccount forumUser;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit tests it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;

    /**
     * Called from LoadAccountTask.onPostExecute; it returns early when the fragment's view no
     * longer exists, since the task can finish after the view is gone.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() == null)
                return;

            ProgressBar progressBar = getView().findViewById(R.id.progress);
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            // The animation by itself does not change visibility; the listener sets the bar to
            // GONE when the fade ends, so it no longer takes layout space.
            fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
            progressBar.startAnimation(fadeOut);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Precondition: searchView must already hold the menu item's action view, as
     * onCreateOptionsMenu arranges just before calling this.
     */
    public final void setupSearchView() {

        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Looks up searchable configuration for the host activity's component; when the
                // platform service is unavailable this step is skipped and the view works without
                // it.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // Pointing both listeners at this fragment routes a submitted query to
            // onQueryTextSubmit instead of any default search handling.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Called from LoadAccountTask.onPreExecute; if the view does not exist yet, getView returns
     * null and the resulting exception is logged rather than thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false leaves the close to the SearchView's default behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false means typing does nothing here; only a submitted query is acted on.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query opens the search screen for this module with the text under
        // "ARG_SEARCH_QUERY".
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        // Collapsing the action view after starting the search returns the bar to its icon, so the
        // old query is not left open on this screen.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        // True tells the SearchView the query was handled here.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getLong returns 0 when the key is absent, so a missing argument yields module 0 rather
        // than an error.
        moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        forumUser = appContext.forumService.getForumAccount(moduleId);
        // Both cards are looked up through the activity and hidden until the load task fills them,
        // so no empty card shows while loading.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        // Started only after moduleId and forumUser are set, because the task and the cards it
        // builds read both.
        accountLoader = new LoadAccountTask();
        accountLoader.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload; results with any other code are passed to super
        // and otherwise ignored.
        if (requestCode == 111) {
            accountLoader = new LoadAccountTask();
            accountLoader.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment receives no onCreateOptionsMenu or onOptionsItemSelected
        // calls.
        setHasOptionsMenu(true);
        // Must be set here, before onCreateView and onActivityCreated, which both read appContext.
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // If forumUser is still null at this point, the exception is logged and the items keep
        // their inflated visibility.
        try {
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search is hidden when the user can neither search nor is signed in, or when the host
            // is not MainActivity; for example canSearch false, signed in, hosted by MainActivity
            // gives a visible search item.
            if ((!forumUser.canSearch() && !forumUser.isSignedIn()) || !(getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                // The action view is taken from the menu item and configured here, so
                // setupSearchView always sees the current SearchView.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();

                // tint the icons so they stand out against the action bar colour
                int contrastColor = ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor);
                // Both branches differ only in tint: white on dark bars, grey600 otherwise. The items
                // have no icon art, so they show their titles and the tint leaves them as they are.
                if (contrastColor == Color.WHITE) {
                    IconTinter.tint(appContext, refresh, R.color.white);

                    IconTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    IconTinter.tint(appContext, refresh, R.color.grey600);

                    IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The layout is picked by theme and inflated without a parent, so the root's layout
        // parameters from the XML are not applied against the container.
        if (this.appContext.themeManager.isDarkTheme())
            view = inflater.inflate(R.layout.forum_account_dark, null);
        else
            view = inflater.inflate(R.layout.forum_account_light, null);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A refresh is ignored while the current load is pending or running; a new task
                // starts only when there is none or the last one has finished.
                if (accountLoader != null && accountLoader.getStatus() != BackgroundTask.TaskStatus.FINISHED)
                    break;
                accountLoader = new LoadAccountTask();
                accountLoader.execute();
                break;
            default:
                break;
        }
        // The result of super is returned in every case, so handling the refresh here does not
        // mark the item as consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items visible again each time it resumes.
        setMenuVisibility(true);
    }

    /**
     * Runs the network sign-out off the main thread; the sign-out dialog calls it after the stored
     * user and account have already been cleared.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        public boolean result = false;

        @Override
        public Void doInBackground(Void... params) {
            result = appContext.forumService.signOut(moduleId);
            // The service cache is cleared whatever signOut returned, so cached data from the
            // signed-in session is not reused.
            appContext.forumService.clearCache();
            return null;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void v) {
            try {
                // Only checks that the fragment is still attached; the sign-out result does not
                // change anything on screen.
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }
    }

    /**
     * Loads what the cards need in the background and then rebuilds both cards; the Boolean result
     * is ignored by onPostExecute, so a failed load still shows cards built from the current
     * forumUser state.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The account is loaded only while its profile is missing, so later reloads skip
                // this call once a profile is present.
                if (forumUser.profile == null)
                    appContext.forumService.loadAccount(moduleId);

                // With no user yet, the service signs in first when needed, using the name and
                // password from forumStore, and then loads the user; an existing user skips both
                // steps.
                if (forumUser.user == null) {
                    if (!appContext.forumService.isSignedIn()) {
                        String userName = appContext.forumStore.getUserName(forumUser);
                        String password = appContext.forumStore.getPassword(forumUser);
                        appContext.forumService.signIn(userName, password);
                    }

                    appContext.forumService.loadUser(moduleId);
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                return false;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The task can finish after the fragment is detached; stopping here avoids building
            // cards and calling getString without a host.
            if (!isAdded())
                return;

            CardViewNative card = accountCard;
            AccountCard accountCardData = new AccountCard(appContext);
            accountCardData.init();
            // The first load attaches a new card and later loads replace it, so a refresh shows
            // rows built from the newest account state.
            if (card.getCard() == null) {
                card.setCard(accountCardData);
            } else {
                card.replaceCard(accountCardData);
            }
            card.setVisibility(View.VISIBLE);

            card = forumCard;
            ForumLinksCard forumCardData = new ForumLinksCard(appContext);
            forumCardData.init();
            if (card.getCard() == null) {
                card.setCard(forumCardData);
            } else {
                card.replaceCard(forumCardData);
            }
            card.setVisibility(View.VISIBLE);

            // The bar fades only after both cards are visible, so the two cards appear together
            // before it goes.
            fadeOutProgress();
        }
    }

    /**
     * Hides the given progress bar when its fade animation finishes; the repeat and start
     * callbacks do nothing.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Builds the forum card; init(), called in onPostExecute, creates its header and rows through
     * the overrides below from forumUser's capability flags.
     */
    public class ForumLinksCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public ForumLinksCard(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // A new list on each build; when neither flag is set the card has a header and no
            // rows.
            items = new ArrayList<CardWithList.ListObject>();

            if (forumUser.canShowPeople()) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (forumUser.canShowStatistics()) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = getString(R.string.statistics);
                item.action = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }

        /**
         * Fills one row view from a ForumLinkItem; the cast holds because initChildren adds only
         * that type.
         */
        @Override
        public View setupChildView(int id, CardWithList.ListObject object, View view, ViewGroup parent) {

            TextView labelText = view.findViewById(R.id.row_label);
            TextView valueText = view.findViewById(R.id.row_value);
            ImageView icon = view.findViewById(R.id.icon);

            ForumLinkItem item = (ForumLinkItem) object;
            labelText.setText(item.title);
            valueText.setText(item.subtitle);
            icon.setImageResource(item.iconRes);
            // Tinting the icon with the value text's colour makes the icon follow the row text
            // colour of the themed layout.
            icon.setColorFilter(valueText.getCurrentTextColor());
            return view;
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the theme the same way onCreateView picks the screen layout.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {
        }

        /**
         * One forum card row; its action string picks which screen a click opens, and subtitle is
         * left unset by initChildren so the value text stays empty.
         */
        public class ForumLinkItem extends CardWithList.DefaultListObject {
            public String action;
            public String title;
            public String subtitle;
            public int iconRes;

            public ForumLinkItem(Card parentCard) {
                super(parentCard);
                // The click listener is attached in the constructor, so every row built by
                // initChildren responds to clicks.
                addClickListener();
            }

            public final void addClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        ForumLinkItem item = (ForumLinkItem) object;
                        // A null action would throw here. The rows built in initChildren always set one.
                        if (item.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * As built in ForumLinksCard.initCardHeader, avatarUrl is never set, so this header shows the title
         * without an avatar.
         */
        public class ForumHeaderCard extends CardHeader {
            public String avatarUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Fills the header's avatar and title views when they exist in the inflated layout; a
             * missing view is skipped.
             */
            @Override
            public void setupInnerViewElements(ViewGroup group, View view) {
                if (view != null) {
                    // card header avatar
                    SimpleDraweeView ico = view.findViewById(R.id.card_header_ico);
                    if (ico != null) {
                        // An empty or null URL hides the avatar view entirely instead of showing a
                        // placeholder.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            ico.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it, and animated
                                // images do not start playing on their own; a failure to parse or
                                // build is logged and leaves the avatar as it was.
                                ico.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(ico.getController())
                                        .build());
                            } catch (Exception ex) {
                                ErrorLogger.logError(ex);
                            }
                        }
                    }

                    // card header title
                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the text given to setTitle, and its colour follows the dark
                        // or light theme.
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme())
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * Builds the account card, whose header and rows depend on whether forumUser is signed in and
     * on its capability flags.
     */
    public class AccountCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeaderCard header = new AccountHeaderCard(getContext());
            // A signed-in user with a name gets that name and avatar in the header; for example
            // signed in with an empty name falls back to the generic account title and no avatar
            // URL.
            if (forumUser.isSignedIn() && !TextUtils.isEmpty(forumUser.user.name)) {
                header.setTitle(forumUser.user.name);
                header.avatarUrl = forumUser.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<CardWithList.ListObject>();

            // Rows are added in a fixed order: signed out gives Sign in, then Sign up if allowed;
            // signed in gives Messages and Conversations if allowed, then Profile and Sign out.
            if (!forumUser.isSignedIn()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            // Sign up is offered only to a signed-out user and only when the forum allows it.
            if (!forumUser.isSignedIn() && forumUser.canSignUp()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (forumUser.isSignedIn() && forumUser.canShowMessages()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (forumUser.isSignedIn() && forumUser.canShowConversations()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            // Profile and Sign out are always present for a signed-in user, so a signed-in card
            // has at least two rows.
            if (forumUser.isSignedIn()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (forumUser.isSignedIn()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                items.add(item);
            }

            return items;
        }

        /**
         * Same row filling as the forum card, for AccountLinkItem rows.
         */
        @Override
        public View setupChildView(int id, CardWithList.ListObject object, View view, ViewGroup parent) {

            TextView labelText = view.findViewById(R.id.row_label);
            TextView valueText = view.findViewById(R.id.row_value);
            ImageView icon = view.findViewById(R.id.icon);

            AccountLinkItem item = (AccountLinkItem) object;
            labelText.setText(item.title);
            valueText.setText(item.subtitle);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(valueText.getCurrentTextColor());
            return view;
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {
        }

        /**
         * One account card row; the click handler compares its action string with the values set
         * in initChildren.
         */
        public class AccountLinkItem extends CardWithList.DefaultListObject {
            public String action;
            public String title;
            public String subtitle;
            public int iconRes;

            public AccountLinkItem(Card parentCard) {
                super(parentCard);
                // As with the forum rows, the listener is set in the constructor so each row is
                // clickable from creation.
                addClickListener();
            }

            public final void addClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        AccountLinkItem item = (AccountLinkItem) object;
                        if (item.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // The profile opens only while still signed in, and passes the user's
                            // name and id with the module id.
                            if (forumUser.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", forumUser.user.name);
                                intent.putExtra("ARG_USER_ID", forumUser.user.id);
                                appContext.startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in and sign-up are started through the host activity with
                            // request codes 3 and 7, so their results go to the activity's
                            // onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Sign-out first asks for confirmation; the No button has no listener,
                            // so it only closes the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The in-memory user and the stored user and account
                                            // are cleared before the background sign-out, so
                                            // anything built after this sees a signed-out state.
                                            forumUser.user = null;

                                            appContext.forumStore.saveUser(forumUser, null);
                                            appContext.forumStore.saveAccount(forumUser, null);
                                            // The module is reopened right after the task starts,
                                            // without waiting for it; the cast requires the host
                                            // to be MainActivity.
                                            new SignOutTask().execute();
                                            ((MainActivity) getActivity()).openModule(true, false, moduleId);
                                        }

                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Header for the account card; unlike the forum header it always shows an avatar, falling
         * back to a theme-specific default image when avatarUrl is empty.
         */
        public class AccountHeaderCard extends CardHeader {
            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup group, View view) {
                if (view != null) {
                    // card header avatar
                    SimpleDraweeView ico = view.findViewById(R.id.card_header_ico);
                    if (ico != null) {
                        try {
                            // An empty URL loads the bundled default avatar for the current theme,
                            // dark or light; otherwise the user's avatar URL is loaded.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    ico.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(ico.getController())
                                            .build());
                                } else {
                                    ico.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(ico.getController())
                                            .build());
                                }
                            } else {
                                ico.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(ico.getController())
                                        .build());
                            }
                        } catch (Exception ex) {
                            // A failure while building the image request is logged and the avatar
                            // view keeps its previous image.
                            ErrorLogger.logError(ex);
                        }
                    }

                    // card header title
                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // The title text and its theme colour are applied the same way as in the
                        // forum card header.
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme())
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }
}
