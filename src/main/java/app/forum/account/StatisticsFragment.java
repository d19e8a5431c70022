/*
 * Loads a forum's statistics for one module and shows them as a card with one row per available
 * count, or an empty view when nothing can be shown. onCreate stores the application context, and
 * onActivityCreated reads the module id, looks up the account and the views, and starts a
 * LoadStatisticsTask. The task loads forum info if it is missing, fetches the statistics, and
 * turns each non-null count into a StatisticItem. StatisticsListCard then turns those items into
 * StatisticRowCard rows. The refresh menu item and the result for request 111 start the same load
 * again, with a progress bar shown before the load and faded out after it.
 */
package app.forum.account;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.util.BackgroundTask;
import app.core.util.IconTinter;
import app.core.model.StatisticItem;
import app.core.model.forum.ForumAccount;
import app.core.model.forum.ForumStatistics;
import app.core.service.ForumService.ServiceResult;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import com.actson.mobile.R;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Relies on appContext being set in onCreate before onCreateView and onActivityCreated read it;
 * the card and empty views are found through the activity rather than through this fragment's own
 * view.
 */
public class StatisticsFragment extends Fragment {
    public ApplicationContext appContext;
    /**
     * Stays zero until onActivityCreated reads it, and Bundle.getLong returns 0 when the key is
     * absent; every forum service call here is keyed by this value.
     */
    public long moduleId = 0;
    /**
     * The latest load started; the refresh item checks its status, while onActivityCreated and
     * onActivityResult replace it without checking.
     */
    public LoadStatisticsTask statisticsTask;
    public ForumAccount forumAccount;
    public CardViewNative statisticsCard;
    public TextView emptyView;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumAccount = appContext.forumService.getForumAccount(moduleId);
        statisticsCard = getActivity().findViewById(R.id.card_statistics_stats);
        emptyView = getActivity().findViewById(R.id.empty);
        // Both views start hidden, and onPostExecute later makes exactly one of them visible.
        statisticsCard.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        statisticsTask = new LoadStatisticsTask();
        statisticsTask.execute();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload the statistics when returning from request 111
        if (requestCode == 111) {
            statisticsTask = new LoadStatisticsTask();
            statisticsTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
        // Set here because onCreateView, onCreateOptionsMenu and onActivityCreated all run after
        // onCreate and read appContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {

            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);


            // A white contrast colour means the action bar is dark, so an icon of the refresh item
            // is tinted white; otherwise grey. It has none, so it shows its title.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                IconTinter.tint(appContext, menuRefresh, R.color.white);

            } else {
                IconTinter.tint(appContext, menuRefresh, R.color.grey600);
            }
        } catch (Exception ex) {
            // A tinting failure is only logged, and the inflated menu stays in place.
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (appContext.themeManager.isDarkTheme()) {
            // Inflated without a parent, so the root's layout attributes are not resolved against
            // container.
            view = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_statistics_light, null);
        }


        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A tap during a running load does not start a second task that would also replace
                // the card.
                if (statisticsTask == null || statisticsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    statisticsTask = new LoadStatisticsTask();
                    statisticsTask.execute();
                }

                break;
        }
        // The refresh case also reaches this line, so the result is whatever the base Fragment
        // returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    public final void fadeOutProgress() {
        try {
            // getView() is null before onCreateView or after the view is destroyed, and then
            // nothing is faded.
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The bar is set to GONE only when the fade ends, so it stays on screen while the
                // animation plays.
                fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    public final void showProgress() {
        try {
            // Unlike fadeOutProgress this has no null check, so a missing view ends in the catch
            // and is only logged.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Keeps the bar whose fade it watches; only the end event acts on it.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * showProgress runs in onPreExecute, the service calls run in doInBackground, and the views
     * are updated in onPostExecute; a null result means a service call threw.
     */
    public class LoadStatisticsTask extends BackgroundTask<Void, Void, ServiceResult<ForumStatistics>> {

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public ServiceResult<ForumStatistics> doInBackground(Void... params) {

            try {
                // The forum info has to be loaded before the statistics can be requested
                if (forumAccount.forumInfo == null) {
                    appContext.forumService.loadForumInfo(moduleId);
                }
                return appContext.forumService.getForumStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                // A thrown error becomes null, which onPostExecute treats as a failure with no
                // message to show.
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }


        @Override
        public void onPostExecute(ServiceResult<ForumStatistics> result) {
            // getString and the views need the fragment to be attached, so a result that arrives
            // after detachment is dropped and the progress bar is not faded either.
            if (!isAdded()) return;

            if (result != null && result.success && result.data != null) {
                // Uses the default locale's pattern with grouping, e.g. 1234567 becomes 1,234,567
                // in an English locale.
                DecimalFormat formatter = new DecimalFormat();
                // Rows keep this fixed order and each null count is skipped, so when only
                // totalPosts and totalOnline are set the card lists two rows.
                List<StatisticItem> statisticItems = new ArrayList<>();
                if (result.data.totalThreads != null) {
                    StatisticItem statisticItem = new StatisticItem();
                    statisticItem.label = getString(R.string.total_threads);
                    statisticItem.value = formatter.format(result.data.totalThreads);
                    statisticItems.add(statisticItem);
                }
                if (result.data.totalPosts != null) {
                    StatisticItem statisticItem = new StatisticItem();
                    statisticItem.label = getString(R.string.total_posts);
                    statisticItem.value = formatter.format(result.data.totalPosts);
                    statisticItems.add(statisticItem);
                }
                if (result.data.totalMembers != null) {
                    StatisticItem statisticItem = new StatisticItem();
                    statisticItem.label = getString(R.string.total_members);
                    statisticItem.value = formatter.format(result.data.totalMembers);
                    statisticItems.add(statisticItem);
                }
                if (result.data.activeMembers != null) {
                    StatisticItem statisticItem = new StatisticItem();
                    statisticItem.label = getString(R.string.active_members);
                    statisticItem.value = formatter.format(result.data.activeMembers);
                    statisticItems.add(statisticItem);
                }
                if (result.data.totalOnline != null) {
                    StatisticItem statisticItem = new StatisticItem();
                    statisticItem.label = getString(R.string.total_online);
                    statisticItem.value = formatter.format(result.data.totalOnline);
                    statisticItems.add(statisticItem);
                }
                if (result.data.guestOnline != null) {
                    StatisticItem statisticItem = new StatisticItem();
                    statisticItem.label = getString(R.string.guest_online);
                    statisticItem.value = formatter.format(result.data.guestOnline);
                    statisticItems.add(statisticItem);
                }
                // When every count is null, the result is shown like a failure: the empty view
                // appears instead of the card.
                if (statisticItems.size() > 0) {

                    // A fresh card is built on every load; setStatisticItems stores the items and
                    // runs init() to build the rows.
                    StatisticsListCard listCard = new StatisticsListCard(appContext);

                    listCard.setStatisticItems(statisticItems);

                    // The card is attached only when the view has none yet; later refreshes go
                    // through replaceCard instead.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(listCard);
                    } else {
                        statisticsCard.replaceCard(listCard);
                    }

                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // Reached for a null result, success false or missing data; a toast appears only
                // when the result carries a non-empty errorMessage.
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (result != null) {
                    if (result.errorMessage != null && result.errorMessage.length() > 0) {
                        Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Runs on every path past the attach check, so the bar shown in onPreExecute is faded
            // out.
            fadeOutProgress();
        }
    }


    /**
     * Turns the stored StatisticItems into one row each, under a themed header, using a row layout
     * that follows the theme.
     */
    public class StatisticsListCard extends CardWithList {

        /**
         * Rebuilt from scratch on each initChildren call.
         */
        public List<CardWithList.ListObject> rows;
        /**
         * Has to be set before init(), because initChildren iterates it.
         */
        public List<StatisticItem> statisticItems;


        public StatisticsListCard(Context context) {

            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            StatisticsHeaderCard mainHeaderCard = new StatisticsHeaderCard(getContext());
            // This getString belongs to the enclosing fragment, so it also needs the fragment to
            // be attached.
            mainHeaderCard.setTitle(getString(R.string.statistics));
            return mainHeaderCard;
        }

        @Override
        public int getChildLayoutId() {
            // Makes the same theme choice as onCreateView, so the rows match the page layout.
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_statistics_cardwithlist_item_dark;
            else
                return R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            rows = new ArrayList<>();
            for (StatisticItem statisticItem : statisticItems) {
                // Every row gets the same icon, and label and value are copied unchanged, so
                // shortening happens only at display time.
                StatisticRowCard child = new StatisticRowCard(this);
                child.label = statisticItem.label;
                child.value = statisticItem.value;
                child.iconRes = R.drawable.label_variant_outline;
                rows.add(child);
            }
            return rows;
        }

        @Override
        public void initCard() {

        }

        /**
         * Expects convertView to come from the layout returned by getChildLayoutId(), which holds row_label,
         * row_value and icon.
         */
        @Override
        public View setupChildView(int index, CardWithList.ListObject row, View convertView, ViewGroup parent) {

            TextView label;
            TextView value;
            ImageView icon;

            label = convertView.findViewById(R.id.row_label);
            value = convertView.findViewById(R.id.row_value);
            icon = convertView.findViewById(R.id.icon);
            // The cast holds because initChildren only adds StatisticRowCard rows.
            StatisticRowCard statisticRow = (StatisticRowCard) row;
            label.setText(statisticRow.label);
            // A value over 20 characters keeps its first 19 plus "...", so a 25-character value
            // shows as 22 characters, while exactly 20 shows whole; tapping the row still shows
            // the full value.
            if (statisticRow.value.length() > 20) {
                value.setText(statisticRow.value.substring(0, 19) + "...");
            } else {
                value.setText(statisticRow.value);
            }
            icon.setImageResource(statisticRow.iconRes);
            // Tints the icon with the value's text colour so it follows the row theme.
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        public class StatisticsHeaderCard extends CardHeader {


            /**
             * When this is null or empty, the header icon is hidden.
             */
            public String headerIconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // Setup header icon and title
                if (view != null) {

                    SimpleDraweeView icon = view.findViewById(R.id.card_header_ico);
                    if (icon != null) {
                        if (TextUtils.isEmpty(headerIconUrl)) {
                            icon.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it for the new
                                // request, and animated images do not start playing on their own.
                                icon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder
                                                .newBuilderWithSource(Uri.parse(headerIconUrl))
                                                .build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(icon.getController())
                                        .build());
                            } catch (Exception ex) {
                                ErrorLogger.logError(ex);
                            }
                        }
                    }

                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the text given to setTitle in initCardHeader.
                        title.setText(mTitle);

                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }

            }
        }

        /**
         * The list is stored before init() runs, so anything init() triggers already sees the new items.
         */
        public void setStatisticItems(List<StatisticItem> statisticItems) {
            this.statisticItems = statisticItems;
            init();
        }

        public class StatisticRowCard extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes = 0;


            public StatisticRowCard(Card parentCard) {
                super(parentCard);
                // Each row registers its own listener when it is built, so every row added by
                // initChildren can be tapped.
                setupClickListener();
            }

            // Shows the full value of a row when it is tapped
            public final void setupClickListener() {
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int position, CardWithList.ListObject o) {
                        // The toast uses the application context, so it does not depend on the
                        // fragment staying attached.
                        StatisticRowCard item = (StatisticRowCard) o;
                        Toast.makeText(appContext, item.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }


    }
}
