// Stand-in for the card library's CardWithList (no artifact of it is served): a card with a
// header and one row per child, each bound through the card's callbacks.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public abstract class CardWithList extends Card {
    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();

        void setOnItemClickListener(OnItemClickListener listener);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener onItemClickListener;

        public DefaultListObject(Card parentCard) {
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return onItemClickListener;
        }

        @Override
        public void setOnItemClickListener(OnItemClickListener listener) {
            onItemClickListener = listener;
        }
    }

    private CardHeader header;
    private List<ListObject> children;

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the header and the rows, then lets the card finish its set-up. */
    public void init() {
        header = initCardHeader();
        children = initChildren();
        initCard();
    }

    public CardHeader getCardHeader() {
        return header;
    }

    public List<ListObject> getChildren() {
        return children;
    }

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();

    public abstract void initCard();
}
