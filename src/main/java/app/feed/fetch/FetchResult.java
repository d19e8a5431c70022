/*
 * Pairs a fetch status with a feed: the parsed feed on Success, the caller's feed on NoChange and
 * null on Failed.
 */
package app.feed.fetch;

import com.appyet.data.Feed;

public class FetchResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FetchResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
