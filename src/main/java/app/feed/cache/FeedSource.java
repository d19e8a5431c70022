/*
 * Groups two enums naming list display types and view sources.
 */
package app.feed.cache;

public final class FeedSource {
    private FeedSource() {
    }

    public enum DisplayType { All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media }

    public enum ViewSource { FeedArticleView }
}
