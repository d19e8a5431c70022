/*
 * Holds one article as FeedDatabase stores it, plus download and playback fields that FeedDatabase
 * neither reads nor writes. The private fields mirror the FeedItem columns. The attached Feed that
 * the database reader creates carries only its id. compare and applyChange work on just the four
 * state fields, the ones getFeedItemStates reads back from the database.
 */
package com.appyet.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FeedItem {
    public enum FlagEnum { None, New }

    /** ExoPlayer's Download state of the item's media; -1 when it has no download. */
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    /**
     * Filled from PubDate, the column queryItems sorts on; a NULL column reads as 0.
     */
    private long pubDate;
    /**
     * Starts as an empty list rather than null; insertFeedItems joins this list when it stores the
     * item.
     */
    private List<String> images = new ArrayList<>();
    private String enclosureLink;
    /**
     * Boxed so that a missing duration or position stays null rather than 0; the same holds for
     * the position below.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * None unless it is set; it is not stored in the database.
     */
    private FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public long getPubDate() { return pubDate; }
    public void setPubDate(long pubDate) { this.pubDate = pubDate; }
    public List<String> getImages() { return images; }
    public void setImages(List<String> images) { this.images = images; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    /** The media is the enclosure. */
    public String getMediaUrl() { return enclosureLink; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { this.enclosureCurrentPosition = position; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** True when the state fields that the database keeps are the same in both items. */
    public boolean compare(FeedItem other, Context context) {
        // The positions are compared with Objects.equals, so two null positions count as equal.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Takes the state fields that the database keeps from the other item. */
    public void applyChange(FeedItem other) {
        // Copies only these four fields; title, images and the download fields keep their values.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }
}
