/*
 * Plain holder of one Feed row, plus the items parsed in a single fetch. getFeeds fills every
 * stored column. insertFeedItems uses the feed id as the owner of new items, and
 * updateFeedValidators writes back etag and lastModified.
 */
package com.appyet.data;

import java.util.List;

public class Feed {
    /**
     * A null FeedType column reads as RSS; any stored text must match one of these names exactly,
     * because valueOf does the conversion.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    /** Validators of the last fetch, sent back so that an unchanged feed answers 304. */
    private String etag;
    private String lastModified;
    /**
     * Not a table column: both getFeeds and the row reader in FeedDatabase leave it null.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public String getEtag() { return etag; }
    public void setEtag(String etag) { this.etag = etag; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
