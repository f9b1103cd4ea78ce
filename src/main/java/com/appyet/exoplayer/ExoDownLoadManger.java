/*
 * Builds the download stack once: a database provider shared by the cache and the DownloadManager,
 * a cache folder named downloads that never evicts, and a tracker listening to the manager.
 * MediaHelper reaches it through getSingle to pause, resume and remove downloads and to get a data
 * source factory that plays cached media.
 */
package com.appyet.exoplayer;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

import app.core.util.ErrorLogger;

/**
 * The app's single ExoPlayer DownloadManager: downloads go over HTTP into a cache in the app's
 * files dir, recorded in ExoPlayer's own database. Created once by the application.
 */
public class ExoDownLoadManger {
    /**
     * Null until init succeeds; if construction throws, the error is logged and single keeps its
     * previous value.
     */
    private static ExoDownLoadManger single;
    private final Cache downloadCache;
    private final DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(ApplicationContext appContext) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(appContext);
        // NoOpCacheEvictor never evicts, so downloaded media stays on disk until its download is
        // removed. SimpleCache locks its folder, so a second instance over the same folder fails
        // while this one is alive.
        downloadCache = new SimpleCache(new File(appContext.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // The cached thread pool runs the download tasks; the HTTP factory is the same one
        // playback reads through.
        downloadManager = new DownloadManager(appContext, databaseProvider, downloadCache, httpDataSourceFactory, Executors.newCachedThreadPool());
        // A new DownloadManager starts paused; without a DownloadService the app resumes it.
        downloadManager.resumeDownloads();
        // The tracker is made last because it registers on this manager and reads its index.
        downloadTracker = new DownloadTracker(appContext, downloadManager);
    }

    public static void init(ApplicationContext appContext) {
        try {
            single = new ExoDownLoadManger(appContext);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Reads downloaded bytes from the cache and the rest over HTTP, without writing to the cache.
     */
    public CacheDataSource.Factory getCacheDataSourceFactory() {
        // Each call builds a new factory over the same cache and HTTP factory.
        return new CacheDataSource.Factory().setCache(downloadCache).setUpstreamDataSourceFactory(httpDataSourceFactory).setCacheWriteDataSinkFactory(null);
    }
}
