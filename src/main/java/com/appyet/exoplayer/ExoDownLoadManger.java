/*
 * Builds a single DownloadManager on a SimpleCache in the app's files directory under downloads.
 * The manager shares a standalone database with its download index, runs two download threads and
 * fetches over plain HTTP. The tracker is created before resumeDownloads, so it has already loaded
 * the stored downloads and is listening by the time they resume.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's single holder of ExoPlayer's DownloadManager and of its DownloadTracker. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context, String downloadAction) {
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never removes content, so downloaded media stays until it is removed
        // explicitly.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        downloadTracker = new DownloadTracker(context, downloadManager, downloadAction);
        downloadManager.resumeDownloads();
    }

    /** Created once at the app's start. */
    public static synchronized void init(Context context, String downloadAction) {
        // Each call builds a new manager and replaces the one held; getSingle returns null before
        // the first call.
        single = new ExoDownLoadManger(context, downloadAction);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
