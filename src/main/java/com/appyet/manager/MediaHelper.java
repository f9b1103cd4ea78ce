/*
 * Drives downloads and playback of feed items through the ExoDownLoadManger singleton. Download
 * calls address the DownloadManager by the item id as a string, matching the request ids
 * DownloadTracker.download uses, while resumeDownload reads the tracker by media URL to see
 * whether the download failed. play creates one ExoPlayer lazily, reads through the download cache
 * and keeps appContext.currentPlayingId and the player bar in step with the current item.
 */
package com.appyet.manager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.rugby.league.news.R;

import app.core.util.ErrorLogger;

/**
 * Pauses, resumes and deletes the enclosure downloads of feed items (keyed by the item id), and
 * plays enclosures in the player bar of MainActivity's bottom_sheet_frame.
 * appContext.currentPlayState is 1 while the player plays (Player.isPlaying()), else 0.
 */
public class MediaHelper {
    /**
     * Any stop reason other than Download.STOP_REASON_NONE keeps a download stopped; setting it
     * back to none lets it continue.
     */
    private static final int STOP_REASON_PAUSED = 1;
    private final ApplicationContext appContext;
    private ExoPlayer player;
    private View playerBar;

    public MediaHelper(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void pauseDownload(FeedItem item) {
        // For item id 42 the request id is "42"; the download stays in the index with its
        // progress.
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(String.valueOf(item.getFeedItemId()), STOP_REASON_PAUSED);
    }

    /**
     * A failed download is started again from its request; a stopped one has its stop reason
     * cleared.
     */
    public void resumeDownload(FeedItem item) {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        // A failed download is in a terminal state where a stop reason does not apply, so its
        // stored request is added again; an item with no download at all takes the stop-reason
        // branch.
        if (download != null && download.state == Download.STATE_FAILED) {
            ExoDownLoadManger.getSingle().getDownloadManager().addDownload(download.request);
        } else {
            ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(String.valueOf(item.getFeedItemId()), Download.STOP_REASON_NONE);
        }
    }

    public void deleteDownload(FeedItem item) {
        // Removal deletes the cached data; the manager then calls the tracker's onDownloadRemoved,
        // which drops the entry and broadcasts.
        ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(String.valueOf(item.getFeedItemId()));
    }

    public void showPlayer() {
        // Before the first play there is no bar, so showing and hiding do nothing.
        if (playerBar != null) {
            playerBar.setVisibility(View.VISIBLE);
        }
    }

    public void hidePlayer() {
        if (playerBar != null) {
            playerBar.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the item's enclosure, from the download cache where it is downloaded, else over HTTP.
     */
    public void play(MainActivity activity, FeedItem item) {
        try {
            if (player == null) {
                // Built once and reused; the listener is added only here, so it is never
                // registered twice.
                player = new ExoPlayer.Builder(appContext).setMediaSourceFactory(new DefaultMediaSourceFactory(ExoDownLoadManger.getSingle().getCacheDataSourceFactory())).build();
                player.addListener(new Player.Listener() {
                    @Override
                    public void onIsPlayingChanged(boolean isPlaying) {
                        appContext.currentPlayState = isPlaying ? 1 : 0;
                        if (playerBar != null) {
                            ((Button) playerBar.findViewById(R.id.player_bar_play_pause)).setText(isPlaying ? R.string.player_pause : R.string.player_play);
                        }
                    }
                });
            }
            appContext.currentPlayingId = item.getFeedItemId();
            // Stays 0 until the listener reports that playback of the new item has started.
            appContext.currentPlayState = 0;
            // setMediaItem replaces whatever was playing; prepare and play then start the new
            // item.
            player.setMediaItem(MediaItem.fromUri(item.getMediaUrl()));
            player.prepare();
            player.play();

            ViewGroup frame = activity.findViewById(R.id.bottom_sheet_frame);
            playerBar = frame.findViewById(R.id.player_bar);
            // The bar is inflated and added only when the frame has none yet, and its click
            // listener toggles play and pause of the one player.
            if (playerBar == null) {
                playerBar = LayoutInflater.from(activity).inflate(R.layout.player_bar, frame, false);
                frame.addView(playerBar);
                playerBar.findViewById(R.id.player_bar_play_pause).setOnClickListener(v -> {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                });
            }
            ((TextView) playerBar.findViewById(R.id.player_bar_title)).setText(item.getTitle());
            showPlayer();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
