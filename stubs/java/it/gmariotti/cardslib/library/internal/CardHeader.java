// Stand-in for the card library's CardHeader (no artifact of it is served): a header inflated
// from its layout, which a subclass binds in setupInnerViewElements.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected String mTitle;
    private final int innerLayout;

    public CardHeader(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
