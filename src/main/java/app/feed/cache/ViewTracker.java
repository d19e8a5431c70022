package app.feed.cache;

/** Which kind of screen the reader has in front. */
public class ViewTracker {
    private FeedSource.ViewSource currentView;

    public void setCurrentView(FeedSource.ViewSource currentView) {
        this.currentView = currentView;
    }
}
