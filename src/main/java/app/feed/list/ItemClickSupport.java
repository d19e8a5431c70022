/*
 * Attaches row click and long-click handling to a RecyclerView in one place. addTo keeps one
 * instance per RecyclerView by storing it as a view tag, so repeated calls share the same
 * listeners. Each child view gets click handlers when it attaches to the window. The handlers look
 * up the row's adapter position at tap time and only then call whichever listener is currently
 * set.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Click and long-click listeners for a RecyclerView's rows, kept on the view as a tag. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView parent, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView parent, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is what addTo reads, so a second addTo on the same view returns this instance
        // instead of adding a second attach listener.
        recyclerView.setTag(com.actson.mobile.R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    int position = recyclerView.getChildAdapterPosition(v);
                    // A view being removed or not yet bound reports NO_POSITION, and such taps are
                    // dropped.
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        clickListener.onItemClicked(recyclerView, position, v);
                    }
                });
                view.setOnLongClickListener(v -> {
                    int position = recyclerView.getChildAdapterPosition(v);
                    // Returns false when no listener is set or the position is unknown, so the
                    // long press is not consumed.
                    return longClickListener != null && position != RecyclerView.NO_POSITION
                            && longClickListener.onItemLongClicked(recyclerView, position, v);
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(com.actson.mobile.R.id.item_click_support);
        // Chained setters on the result replace the listeners of the shared instance.
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
