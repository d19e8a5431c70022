package app.feed.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the app's download and sync broadcasts to a list. */
public class DownloadBroadcastReceiver extends BroadcastReceiver {
    private final FeedListListener listener;

    public DownloadBroadcastReceiver(FeedListListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcastReceived(intent);
    }
}
