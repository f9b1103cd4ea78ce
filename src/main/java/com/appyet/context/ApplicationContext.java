/*
 * Builds the app-wide objects once in onCreate and exposes them as public fields that screens read
 * through the application object. The order of construction matters. Fresco is initialised before
 * anything can load images. The metadata is loaded before the database, so importMetadata can seed
 * it on first start. DatabaseHelper also reads settings and metadata back through this object, so
 * those fields must be set before it queries. clearCache drops only memory that can be loaded
 * again, and startActivity adds the new-task flag needed for launches from this non-activity
 * context.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.data.FeedCache;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.MediaHelper;
import com.appyet.manager.SyncManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.service.ForumService;

/**
 * The application object: creates the objects every screen reads from it, once each.
 */
public class ApplicationContext extends Application {
    public Settings settings;
    public ThemeManager themeManager;
    public Metadata metadata;
    public DatabaseHelper database;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaHelper mediaHelper;
    public ForumService forumManager;
    public Preferences preferences;
    public AppState appState;
    public ScreenTracker screenTracker;
    public Analytics analytics;
    public RecyclerView.RecycledViewPool recycledViewPool;
    /** Purchase check: the paid version has no ads. Nothing in the app turns it on. */
    public boolean isPro = false;
    /**
     * Shared playback state for screens that play media; currentPlayingId stays null and
     * currentPlayState 0 until something sets them.
     */
    public Long currentPlayingId;
    public int currentPlayState;
    public String DOWNLOAD_ACTION = "com.rugby.league.news.DOWNLOAD_ACTION";

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        settings = new Settings(this);
        themeManager = new ThemeManager(this);
        metadata = Metadata.load(this);
        database = new DatabaseHelper(this);
        database.importMetadata(metadata);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaHelper = new MediaHelper(this);
        forumManager = new ForumService(this);
        preferences = new Preferences(this);
        appState = new AppState();
        screenTracker = new ScreenTracker();
        analytics = new Analytics();
        // One view pool shared by every list that uses this field, so rows can be reused between
        // lists; clearCache empties it.
        recycledViewPool = new RecyclerView.RecycledViewPool();
        ExoDownLoadManger.init(this);
    }

    /** Frees what can be loaded again: cached feeds and items, decoded images and spare rows. */
    public void clearCache() {
        feedCache.clear();
        Fresco.getImagePipeline().clearMemoryCaches();
        recycledViewPool.clear();
    }

    public int getPendingSyncCount() {
        return syncManager.getPendingSyncCount();
    }

    /** Screens start activities through the application object, which needs a new task. */
    @Override
    public void startActivity(Intent intent) {
        // Without this flag, starting an activity from a non-activity context throws
        // AndroidRuntimeException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
