package app.feed.group;

import java.util.List;

/** A FeedGroup module's JSON data: the ids of the feeds it shows. */
public class FeedGroupData {
    public List<Long> feedIds;
}
