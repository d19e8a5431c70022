// Stand-in for the card library's CardViewNative (no artifact of it is served): shows a card's
// header layout and one row per child from the child layout, and calls a row's click listener on
// a tap.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // A card that is not a CardWithList leaves this view empty in this stub, unlike the card
        // library, which still draws a plain card's header and content.
        if (!(card instanceof CardWithList)) {
            return;
        }
        CardWithList listCard = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = listCard.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getInnerLayout(), this, false);
            header.setupInnerViewElements(this, headerView);
            addView(headerView);
        }
        LinearListView list = new LinearListView(getContext());
        for (int i = 0; i < listCard.getChildren().size(); i++) {
            CardWithList.ListObject child = listCard.getChildren().get(i);
            View row = listCard.setupChildView(i, child, inflater.inflate(listCard.getChildLayoutId(), list, false), list);
            int position = i;
            row.setOnClickListener(v -> {
                if (child.getOnItemClickListener() != null) {
                    child.getOnItemClickListener().onItemClick(list, v, position, child);
                }
            });
            list.addView(row);
        }
        addView(list);
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
