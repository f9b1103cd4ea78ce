/*
 * Mirrors ExoPlayer's download index in a map keyed by media URI. The constructor first registers
 * a listener that updates the map and broadcasts on each change or removal, then fills the map
 * from the stored index, so downloads from earlier runs are known from the start. Lists look
 * entries up by FeedItem.getMediaUrl, while download, pause and delete requests use the feed item
 * id as the request id.
 */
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;

/**
 * Keeps the current Download of each media URL (changed on the main thread, read by the lists'
 * background tasks too) and sends appContext.DOWNLOAD_ACTION on every change.
 */
public class DownloadTracker {
    private final ApplicationContext appContext;
    private final DownloadManager downloadManager;
    /**
     * Key is the request uri; ConcurrentHashMap also rejects null keys and values.
     */
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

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
        // The cursor is closed by try-with-resources; an error while reading is logged and the map
        // keeps the rows read before it.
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
        // Returns the live map, not a copy, so readers see later changes and iteration is weakly
        // consistent.
        return downloads;
    }

    /**
     * Queues a progressive download whose request id is the feed item id. The fragment manager,
     * title, extension and renderers factory serve no progressive download.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri mediaUrl, String ext, RenderersFactory renderersFactory) {
        // Only id and uri go into the request; adding a request whose id already exists updates
        // that download instead of creating a second one.
        downloadManager.addDownload(new DownloadRequest.Builder(id, mediaUrl).build());
    }

    private void notifyChanged() {
        // setPackage keeps the broadcast inside this app, so only its own receivers react.
        appContext.sendBroadcast(new Intent(appContext.DOWNLOAD_ACTION).setPackage(appContext.getPackageName()));
    }
}
