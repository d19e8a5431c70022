/*
 * Adapts a list of FeedItems to RecyclerView rows with four view types: header, ad slot, plain
 * article and three-thumbnail article. A null entry is the header at position 0 and an ad slot
 * anywhere else. Articles are bound with their title, read state, feed title from feedsById, date,
 * star and download progress. The list object is held and changed in place by addItems and
 * removeItem, with the matching notify calls.
 */
package app.feed.list.adapter;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.actson.mobile.R;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.ads.AdSlotView;
import app.core.util.FeedTitleHelper;
import app.feed.ui.OnFeedClickListener;

/**
 * The article rows of a list. The null at 0 is the header (the module's name; a tap calls the
 * list's onFeedClick); other nulls are ad slots. Items with several images take the 3-thumb layout.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The thumbnail views are filled in this order from images 0, 1 and 2.
     */
    private static final int[] THUMBS = {R.id.feeditem_thumb1, R.id.feeditem_thumb2, R.id.feeditem_thumb3};
    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Module module;
    private final Hashtable<Long, Feed> feedsById;
    private final int itemLayoutRes;
    private final int thumbLayoutRes;
    private final int spacingPx;
    private final ListConfig config;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayoutRes, int thumbLayoutRes, int spacingPx,
                           boolean grid, boolean list, String layout, ListConfig config, int spanCount) {
        this.appContext = appContext;
        this.items = withHeader(items);
        this.module = module;
        this.feedsById = feedsById;
        this.itemLayoutRes = itemLayoutRes;
        this.thumbLayoutRes = thumbLayoutRes;
        this.spacingPx = spacingPx;
        this.config = config;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** A list that came to nothing (null) still holds the header. */
    private static List<FeedItem> withHeader(List<FeedItem> items) {
        // A null list becomes a growable ArrayList holding one null, i.e. just the header, so
        // addItems can still append. A non-null list is kept as the same object, so later adds and
        // removes change it too.
        return items != null ? items : new ArrayList<>(Collections.singletonList(null));
    }

    public void setItems(List<FeedItem> items) {
        this.items = withHeader(items);
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        // Rows are appended after the current last one, so the insert notice starts at the old
        // size, e.g. 21 rows plus 10 gives positions 21 to 30.
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        // Looks the item up by equals; an item not in the list changes nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void updateItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /** An inactive list (its screen paused) lets images wait. */
    public void setActive(boolean active) {
        // The Fresco pipeline is shared, so pausing here holds back image loading app-wide until
        // some caller resumes it.
        if (active) {
            Fresco.getImagePipeline().resume();
        } else {
            Fresco.getImagePipeline().pause();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = getItem(position);
        if (item == null) {
            // View type 0 is the header and -1 an ad slot; onCreateViewHolder and onBindViewHolder
            // branch on these values.
            return position == 0 ? 0 : -1;
        }
        // Type 2 needs both a thumbnail layout (anything but -1) and at least three images;
        // otherwise the plain layout (1) is used.
        return thumbLayoutRes != -1 && item.getImages().size() >= 3 ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType == 0) {
            view = inflater.inflate(R.layout.feeditem_header, parent, false);
        } else if (viewType == -1) {
            view = new AdSlotView(parent.getContext());
        } else {
            // Only article rows get the spacing padding; the header and ad slots keep their own
            // sizes.
            view = inflater.inflate(viewType == 2 ? thumbLayoutRes : itemLayoutRes, parent, false);
            view.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        FeedItem item = getItem(position);
        int type = getItemViewType(position);
        if (type == 0) {
            TextView title = view.findViewById(R.id.feeditem_header_title);
            title.setText(module != null ? FeedTitleHelper.resolveTitle(appContext, module.getName())
                    : appContext.getString(R.string.all_articles));
            title.setOnClickListener(v -> {
                // Finds the fragment that hosts the header view and forwards the tap only if it
                // implements OnFeedClickListener.
                Fragment list = FragmentManager.findFragment(v);
                if (list instanceof OnFeedClickListener) {
                    ((OnFeedClickListener) list).onFeedClick();
                }
            });
        } else if (item != null) {
            TextView title = view.findViewById(R.id.feeditem_title);
            title.setText(item.getTitle());
            title.setTextColor(config.darkTheme ? Color.WHITE : Color.BLACK);
            // Read articles are drawn at half opacity.
            title.setAlpha(item.getIsRead() ? 0.5f : 1f);
            // The feed title is looked up by the item's feed id; a missing feed, map or entry
            // leaves the text empty. A publish time of 0 likewise leaves the date empty.
            Feed feed = item.getFeed() == null || feedsById == null ? null : feedsById.get(item.getFeed().getFeedId());
            ((TextView) view.findViewById(R.id.feeditem_feed)).setText(feed == null ? "" : feed.getTitle());
            ((TextView) view.findViewById(R.id.feeditem_date)).setText(item.getPubDate() == 0 ? ""
                    : DateFormat.getDateFormat(appContext).format(new Date(item.getPubDate())));
            view.findViewById(R.id.feeditem_star).setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
            TextView download = view.findViewById(R.id.feeditem_download);
            // A negative DownloadState hides the progress; otherwise the percentage is rounded
            // after clamping negatives to 0, e.g. 42.6 shows 43%.
            download.setVisibility(item.DownloadState < 0 ? View.GONE : View.VISIBLE);
            download.setText(Math.round(Math.max(item.PercentDownloaded, 0)) + "%");
            // Type 2 guarantees at least three images, so indexes 0 to 2 are in range.
            if (type == 2) {
                for (int i = 0; i < THUMBS.length; i++) {
                    ((SimpleDraweeView) view.findViewById(THUMBS[i])).setImageURI(item.getImages().get(i));
                }
            }
        }
    }
}
