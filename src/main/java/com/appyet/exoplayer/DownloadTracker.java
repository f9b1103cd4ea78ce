package com.appyet.exoplayer;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/**
 * Keeps the current Download of each media URL and sends appContext.DOWNLOAD_ACTION on every
 * change.
 */
public class DownloadTracker {
    private final ApplicationContext appContext;
    private final DownloadManager downloadManager;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(ApplicationContext appContext, DownloadManager downloadManager) {
        this.appContext = appContext;
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
                notifyChanged();
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
                notifyChanged();
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public Download getDownload(Uri mediaUrl) {
        return downloads.get(mediaUrl);
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /**
     * Queues a progressive download whose request id is the feed item id and whose data is the
     * title. The fragment manager, extension and renderers factory serve no progressive download.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri mediaUrl, String ext, RenderersFactory renderersFactory) {
        byte[] data = title == null ? null : title.getBytes(StandardCharsets.UTF_8);
        downloadManager.addDownload(new DownloadRequest.Builder(id, mediaUrl).setData(data).build());
    }

    private void notifyChanged() {
        appContext.sendBroadcast(new Intent(appContext.DOWNLOAD_ACTION).setPackage(appContext.getPackageName()));
    }
}
