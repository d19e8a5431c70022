/*
 * Callback a list implements to receive the broadcast intents DownloadBroadcastReceiver forwards.
 */
package app.feed.common;

import android.content.Intent;

public interface FeedListListener {
    void onBroadcastReceived(Intent intent);
}
