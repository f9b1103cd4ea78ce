/*
 * Its single method gets the whole intent, so an implementer can check its action and extras.
 */
package app.receiver;

import android.content.Intent;

/**
 * Told by a DownloadReceiver of each broadcast it receives.
 */
public interface RefreshListener {
    void onIntentReceived(Intent intent);
}
