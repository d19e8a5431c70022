/*
 * Counts pages for an endlessly scrolling grid. Each scroll compares the adapter's item count with
 * the count seen when the last page arrived. Once the last visible row is within five of the end,
 * it asks the subclass for the next page. It then waits for the count to grow before asking again.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Calls onLoadMore once for each new page when the last rows come into view. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // A count below the last one means the list was replaced, so paging starts over at page 0
        // and waits for the new rows.
        if (total < previousTotal) {
            reset();
        }
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // Example: with 40 rows and row 35 the last one visible, 35 + 5 >= 40, so page 1 is
        // requested once and loading blocks further requests until the count passes 40.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    public void reset() {
        currentPage = 0;
        previousTotal = 0;
        loading = true;
    }

    public abstract void onLoadMore(int page);
}
