/*
 * Forwards every broadcast it receives, unchanged, to the RefreshListener given at construction;
 * which actions arrive depends only on the filter it is registered with.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each received broadcast (the app's DOWNLOAD_ACTION) on to its RefreshListener.
 */
public class DownloadReceiver extends BroadcastReceiver {
    private final RefreshListener listener;

    public DownloadReceiver(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onIntentReceived(intent);
    }
}
