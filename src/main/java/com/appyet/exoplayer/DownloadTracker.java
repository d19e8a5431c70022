/*
 * Mirrors ExoPlayer's download index in a map keyed by media URI. The constructor loads every
 * stored download, then registers as a listener, so each change or removal updates the map and
 * sends the app's download broadcast to this package only. getDownload looks first in the
 * manager's current downloads, whose progress is live, and only then in the map's stored copy.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/** Keeps the downloads by media URI current from the manager and broadcasts each change. */
public class DownloadTracker implements DownloadManager.Listener {
    private final Context context;
    private final DownloadManager downloadManager;
    private final String downloadAction;
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(Context context, DownloadManager downloadManager, String downloadAction) {
        this.context = context;
        this.downloadManager = downloadManager;
        this.downloadAction = downloadAction;
        // If reading the index fails, the error is logged and the tracker keeps whatever it had
        // loaded before the failure.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                // Keyed by request URI, so when two downloads share a URI only the later one is
                // kept.
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (IOException ex) {
            ErrorLogger.logError(ex);
        }
        downloadManager.addListener(this);
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the map itself, not a copy, so callers see later changes.
        return downloads;
    }

    /** The media's download, with its live progress while it runs; null when it has none. */
    public Download getDownload(String mediaUrl) {
        // Parsed the same way as in download, so the same URL string gives an equal URI.
        Uri uri = Uri.parse(mediaUrl);
        for (Download current : downloadManager.getCurrentDownloads()) {
            if (current.request.uri.equals(uri)) {
                return current;
            }
        }
        return downloads.get(uri);
    }

    /** Adds a download of the media whose request id is the item's id. */
    public void download(FragmentManager fragmentManager, String id, String title, String mediaUrl, String ext,
                         RenderersFactory renderersFactory) {
        // The title is carried in the request data as UTF-8 bytes.
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(mediaUrl)).setData(Util.getUtf8Bytes(title)).build());
    }

    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
        broadcast();
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        downloads.remove(download.request.uri);
        broadcast();
    }

    private void broadcast() {
        // setPackage keeps this broadcast inside the app.
        context.sendBroadcast(new Intent(downloadAction).setPackage(context.getPackageName()));
    }
}
