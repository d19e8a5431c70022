/*
 * Implemented by a fragment that reacts when the list header is tapped.
 */
package app.feed.ui;

public interface OnFeedClickListener {
    void onFeedClick();
}
