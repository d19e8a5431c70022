/*
 * Pauses, resumes and removes an item's media download through the shared download manager, keying
 * each call by the item's id as a string. It also moves the player bar's bottom sheet between
 * collapsed and hidden. Show and hide do nothing until setPlayerBar has been called, and they also
 * do nothing while the application context records no playing item id.
 */
package com.appyet.exoplayer;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Pauses, resumes and removes an item's media download, and shows the player bar while
 * something plays. Playback itself is the player's, which this app does not hold.
 */
public class MediaManager {
    /**
     * A nonzero stop reason keeps a download stopped, and this value marks it paused.
     * Download.STOP_REASON_NONE clears it again so the download can resume.
     */
    private static final int STOP_REASON_PAUSED = 1;
    private final ApplicationContext appContext;
    private View playerBar;

    public MediaManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void setPlayerBar(View playerBar) {
        this.playerBar = playerBar;
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
    }

    public void removeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(item.getFeedItemId().toString());
    }

    public void showPlayerBar() {
        if (playerBar != null && appContext.playingFeedItemId != null) {
            BottomSheetBehavior.from(playerBar).setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void hidePlayerBar() {
        if (playerBar != null && appContext.playingFeedItemId != null) {
            BottomSheetBehavior.from(playerBar).setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }
}
