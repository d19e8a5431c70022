/*
 * Keeps a running vertical offset by summing scroll deltas and passes touch and scroll events to
 * one listener. On touch down it records the offset. Each scroll reports the offset along with the
 * first-scroll and dragging flags. On up or cancel it compares the current offset with the
 * recorded one and reports a direction.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports a touch's down, its scrolling, and its end with the direction it scrolled. */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * This is the sum of every dy received, not a value measured from the layout.
     */
    private int scrollY;
    private int downScrollY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        }
        // The flag is cleared after the first report, so only the first scroll after a touch down
        // carries firstScroll true.
        firstScroll = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (callbacks != null) {
                    // For example, a touch that goes down at 300 and ends at 450 reports UP, and
                    // equal offsets report STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                }
                break;
            default:
                break;
        }
        // The events are only observed here; the list still handles every one of them.
        return super.dispatchTouchEvent(ev);
    }

    private void onDown() {
        dragging = true;
        firstScroll = true;
        downScrollY = scrollY;
        if (callbacks != null) {
            callbacks.onDownMotionEvent();
        }
    }
}
