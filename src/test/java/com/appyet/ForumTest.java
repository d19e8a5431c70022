/*
 * Tests the forum account screen, the sign-in flow and the statistics screen. Each test runs
 * against a fresh StandInServer started before and stopped after it, so settings one test changes
 * through forumSettings do not reach the next. The home tab at index 6 hosts a
 * ForumAccountFragment, found either as the top fragment or as a child of it. Card rows are read
 * and tapped by label to check which rows show and which activity starts with which extras.
 * Credentials saved in forumStore before the tab opens decide whether the screen loads signed in.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.actson.mobile.R;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.model.forum.ForumAccount;
import app.core.model.forum.ForumStatistics;
import app.core.service.ForumService;
import app.core.storage.ForumStore;
import app.core.util.BackgroundTask;
import app.feed.list.FeedArticleListFragment;
import app.forum.account.ForumAccountFragment;
import app.forum.account.StatisticsFragment;
import it.gmariotti.cardslib.library.view.CardViewNative;
import standin.StandInServer;

public class ForumTest extends AppTestBase {
    /**
     * An instance field, because every test starts and stops its own server.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.fromProject().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the seventh home tab and waits for its forum fragment to finish loading the account.
     */
    private ForumAccountFragment forumTab() {
        startApp();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        tabs.getTabAt(6).select();
        return loadedForum(null);
    }

    /**
     * The fragment may be the top of main_content_frame or a child in the top fragment's
     * parent_feed_content. The wait ends only when one of them is a ForumAccountFragment other
     * than previous whose accountLoader has finished. The getHost check avoids asking a detached
     * fragment for its child manager, which AndroidX rejects with an exception.
     */
    private ForumAccountFragment loadedForum(Fragment previous) {
        waitFor(() -> {
            Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
            Fragment child = top.getHost() == null ? null : top.getChildFragmentManager().findFragmentById(R.id.parent_feed_content);
            Fragment forum = top instanceof ForumAccountFragment ? top : child;
            return forum instanceof ForumAccountFragment && forum != previous && ((ForumAccountFragment) forum).accountLoader != null
                    && ((ForumAccountFragment) forum).accountLoader.getStatus() == BackgroundTask.TaskStatus.FINISHED;
        });
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        return (ForumAccountFragment) (top instanceof ForumAccountFragment ? top
                : top.getChildFragmentManager().findFragmentById(R.id.parent_feed_content));
    }

    /**
     * A card's child 1 holds its rows; their row_label texts are returned in display order.
     */
    private static List<String> rows(CardViewNative card) {
        List<String> labels = new ArrayList<>();
        ViewGroup list = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return labels;
    }

    /**
     * An unknown label gives index -1, getChildAt returns null, and the click throws
     * NullPointerException.
     */
    private static void tapRow(CardViewNative card, String label) {
        ViewGroup list = (ViewGroup) card.getChildAt(1);
        list.getChildAt(rows(card).indexOf(label)).performClick();
    }

    /**
     * A card's child 0 holds its header.
     */
    private static String header(CardViewNative card) {
        return ((TextView) card.getChildAt(0).findViewById(R.id.card_header_title)).getText().toString();
    }

    @Test
    public void signedOutShowsSignInAndTheForumLinksAndRefreshReloads() {
        ForumAccountFragment forum = forumTab();
        assertEquals(View.VISIBLE, forum.accountCard.getVisibility());
        assertEquals("Account", header(forum.accountCard));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(forum.accountCard));
        assertEquals(Arrays.asList("People", "Statistics"), rows(forum.forumCard));

        server.forumSettings().addProperty("canShowPeople", false);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // A second refresh while the first load runs keeps the same loader instead of starting
        // another.
        BackgroundTask<?, ?, ?> running = forum.accountLoader;
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertSame(running, forum.accountLoader);
        waitFor(() -> running.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // The profile is kept once loaded, so the rows stay until the cache is cleared.
        assertEquals(Arrays.asList("People", "Statistics"), rows(forum.forumCard));
    }

    /**
     * Toasts are reset first so an older toast cannot end the wait early. The method builds the
     * sign-in activity from the intent the tab started with request code 3, submits the form, and
     * returns the activity's result intent if it finished, or null if it showed a toast instead.
     */
    private Intent signIn(String name, String password) {
        ShadowToast.reset();
        ForumAccountFragment forum = forumTab();
        tapRow(forum.accountCard, "Sign in");
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(3, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertEquals(ForumSignInActivity.class.getName(), request.getComponent().getClassName());
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_name)).setText(name);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> signIn.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return signIn.isFinishing() ? shadowOf(signIn).getResultIntent() : null;
    }

    @Test
    public void signingInShowsTheUsersRowsAndAWrongPasswordTheServersMessage() {
        assertNull(signIn("alice", "wrong"));
        // The toast text is the server's message for a failed sign-in.
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(app.forumService.isSignedIn());

        Intent result = signIn("alice", "wonderland");
        ForumAccountFragment before = loadedForum(null);
        // Passing the result back with RESULT_OK makes the activity load a new forum fragment,
        // which the next line waits for.
        shadowOf(activity).receiveResult(new Intent(activity, ForumSignInActivity.class), Activity.RESULT_OK, result);
        ForumAccountFragment forum = loadedForum(before);
        assertEquals("alice", header(forum.accountCard));
        assertEquals(Arrays.asList("Messages", "Profile", "Sign out"), rows(forum.accountCard));
        // The password and the user's JSON are both stored under module 7.
        ForumAccount account = app.forumService.getForumAccount(7);
        assertEquals("wonderland", app.forumStore.getPassword(account));
        assertTrue(app.getSharedPreferences("forum_7", 0).getString("User", "").contains("\"name\":\"alice\""));
        assertTabsWork(0, "News");
    }

    /** After a sign-in or sign-out the home tabs still switch the screen. */
    private void assertTabsWork(int tab, String name) {
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(tab).select();
        FeedArticleListFragment list = loaded();
        assertEquals(name, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Module ids here are the tab index plus one: tab 0 is module 1 and tab 1 is module 2.
        assertEquals(Long.valueOf(tab + 1), list.moduleId);
    }

    @Test
    public void aLaterLoadSignsInWithTheStoredCredentials() {
        // Saving credentials before the tab opens lets the account load sign in with them, with no
        // form shown.
        app.forumStore.saveAccount(app.forumService.getForumAccount(7), new ForumStore.Credentials("bob", "builder"));
        ForumAccountFragment forum = forumTab();
        assertEquals("bob", header(forum.accountCard));
        assertTrue(app.forumService.isSignedIn());
    }

    @Test
    public void eachRowAndSearchOpenItsScreenWithTheModule() {
        app.forumStore.saveAccount(app.forumService.getForumAccount(7), new ForumStore.Credentials("carol", "singer"));
        ForumAccountFragment forum = forumTab();
        tapRow(forum.accountCard, "Profile");
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Each forum screen receives the module id; the profile also gets the user's name and the
        // server's user id.
        assertEquals(7, profile.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("carol", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals(3, profile.getLongExtra("ARG_USER_ID", 0));
        tapRow(forum.forumCard, "People");
        assertEquals(ForumPeopleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tapRow(forum.forumCard, "Statistics");
        Intent statistics = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumStatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        assertEquals(7, statistics.getLongExtra("ARG_MODULE_ID", 0));
        forum.onQueryTextSubmit("feeds");
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("feeds", search.getStringExtra("ARG_SEARCH_QUERY"));
        // The search is started from the application context, where Android requires the NEW_TASK
        // flag.
        assertTrue((search.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Signing out alone is not enough. The cached profile and the saved credentials are
        // cleared too, so the reopened module shows the signed-out rows.
        app.forumService.signOut(7);
        app.forumService.clearCache();
        app.forumStore.saveAccount(app.forumService.getForumAccount(7), null);
        activity.openModule(true, false, 7);
        ForumAccountFragment signedOut = loadedForum(forum);
        tapRow(signedOut.accountCard, "Sign up");
        org.robolectric.shadows.ShadowActivity.IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        // The sign-up request code equals the module id, 7.
        assertEquals(7, signUp.requestCode);
        assertEquals(7, signUp.intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void signOutClearsTheStoredSignInEndsTheSessionAndReopensSignedOut() throws Exception {
        app.forumStore.saveAccount(app.forumService.getForumAccount(7), new ForumStore.Credentials("alice", "wonderland"));
        ForumAccountFragment forum = forumTab();
        tapRow(forum.accountCard, "Sign out");
        // Tapping Sign out first asks for confirmation; only the positive button goes ahead.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sign_out_prompt), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ForumAccountFragment reopened = loadedForum(forum);
        waitFor(() -> !app.forumService.isSignedIn());
        assertEquals(Long.valueOf(0), app.forumService.getForumStatistics(7).data.totalOnline);
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(reopened.accountCard));
        // Both the stored user name and the user JSON in forum_7 preferences are gone after
        // sign-out.
        assertNull(app.forumStore.getUserName(forum.forumUser));
        assertNull(app.getSharedPreferences("forum_7", 0).getString("User", null));
        assertTabsWork(1, "Science");
    }

    /**
     * Launches the statistics screen for module 7 and returns its fragment once the first load has
     * finished.
     */
    private StatisticsFragment statisticsScreen() {
        ForumStatisticsActivity screen = Robolectric.buildActivity(ForumStatisticsActivity.class,
                new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 7L)).setup().get();
        StatisticsFragment statistics = (StatisticsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.forum_statistics_frame);
        waitFor(() -> statistics.statisticsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        return statistics;
    }

    @Test
    public void statisticsShowTheServersCountsOrItsMessage() {
        StatisticsFragment statistics = statisticsScreen();
        assertEquals(Arrays.asList("Threads", "Posts", "Members", "Active members", "Online"), rows(statistics.statisticsCard));
        assertEquals(View.GONE, statistics.emptyView.getVisibility());

        // The screen's action bar shows its title and the Refresh button, which reloads.
        ActionBar bar = ((AppCompatActivity) statistics.getActivity()).getSupportActionBar();
        assertEquals("Statistics", bar.getTitle().toString());
        assertTrue(bar.isShowing());
        // Hiding statistics on the server before the refresh makes the reload fail and show the
        // server's message.
        server.forumSettings().addProperty("canShowStatistics", false);
        TextView refresh = statistics.getActivity().findViewById(R.id.menu_refresh);
        assertEquals("Refresh", refresh.getText().toString());
        refresh.performClick();
        waitFor(() -> statistics.statisticsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED && statistics.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, statistics.statisticsCard.getVisibility());
        assertEquals("Statistics are not public on this forum", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsRowsSkipNullFieldsGroupDigitsAndCutLongValues() {
        // Calling onPostExecute directly with a hand-built result tests row formatting without the
        // server.
        StatisticsFragment statistics = statisticsScreen();
        ForumService.ServiceResult<ForumStatistics> result = new ForumService.ServiceResult<>();
        result.success = true;
        result.data = new ForumStatistics();
        result.data.totalPosts = 1234567L;
        result.data.guestOnline = 1234567890123456789L;
        statistics.new LoadStatisticsTask().onPostExecute(result);
        // Null fields get no row, so only Posts and Guests online appear.
        assertEquals(Arrays.asList("Posts", "Guests online"), rows(statistics.statisticsCard));
        ViewGroup list = (ViewGroup) statistics.statisticsCard.getChildAt(1);
        assertEquals("1,234,567", ((TextView) list.getChildAt(0).findViewById(R.id.row_value)).getText().toString());
        // The value is grouped by thousands. The 25-character grouped value shows its first 19
        // characters followed by "...", and tapping the row toasts the full text.
        assertEquals("1,234,567,890,123,4...", ((TextView) list.getChildAt(1).findViewById(R.id.row_value)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals("1,234,567,890,123,456,789", ShadowToast.getTextOfLatestToast());

        // A result whose fields are all null yields no rows, so the empty view is shown.
        result.data = new ForumStatistics();
        statistics.new LoadStatisticsTask().onPostExecute(result);
        assertEquals(View.VISIBLE, statistics.emptyView.getVisibility());
    }

    @Test
    public void accountRowsFollowTheSignInStateAndTheForumsFeatures() {
        // Server features are set before the tab loads: no sign-up, conversations on, statistics
        // off.
        server.forumSettings().addProperty("canSignUp", false);
        server.forumSettings().addProperty("canShowConversations", true);
        server.forumSettings().addProperty("canShowStatistics", false);
        ForumAccountFragment forum = forumTab();
        assertEquals(Arrays.asList("Sign in"), rows(forum.accountCard));
        assertEquals(Arrays.asList("People"), rows(forum.forumCard));
        // Putting a user on forumUser makes the screen treat it as signed in. Clearing
        // accountLoader lets the refresh create a new loader, which the wait then reads.
        forum.forumUser.user = new ForumAccount.User();
        forum.forumUser.user.name = "dave";
        forum.accountLoader = null;
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> forum.accountLoader.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // Conversations appears because the server enabled it for this test.
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(forum.accountCard));
    }
}
