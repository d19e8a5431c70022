// Stand-in for the ad network's banner view, which this build does not hold: a plain labelled
// box in the list's ad slot. It loads and shows no ad.
package app.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdSlotView extends TextView {
    public AdSlotView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }
}
