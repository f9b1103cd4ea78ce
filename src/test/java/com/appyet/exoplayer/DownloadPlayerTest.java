/*
 * Tests enclosure downloads and playback of one podcast episode from the Media module's list,
 * driving the app through its UI and reading results from ExoDownLoadManger and the app's state.
 * setUp makes the network validated, starts the stub server, opens module 4 and waits until the
 * episode's row is laid out. tapSheet long-presses that row and taps a bottom-sheet entry.
 * waitForState polls the download tracker by the episode's media URL, and downloadView opens the
 * downloads list from the drawer. Every row lookup first runs the looper past the list's
 * one-second poll, so rows show the latest download state.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.rugby.league.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.feed.FeedArticleListFragment;
import sheet.menu.BottomSheetMenu;
import stubs.StubServer;
import testsupport.StubServers;
import testsupport.Wait;

/** Enclosure downloads and the player, run from the article list of the Podcasts module. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPlayerTest {
    private ApplicationContext app;
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FeedArticleListFragment media;
    /**
     * Set inside setUp's wait condition; row() finds its row again by title.
     */
    private FeedItem episode;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Robolectric's network is never validated, which ExoPlayer's download requirement asks for.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Callbacks already registered are told of the change directly.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        server = StubServers.start(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Wait.until(() -> fm.findFragmentByTag("ContentFrameFragment") != null, 20000);
        activity.openModule("Media", 4L, null, false, false);
        // Runs the replace now, so the tag lookup below gets the module 4 list, not the start
        // screen's.
        fm.executePendingTransactions();
        media = (FeedArticleListFragment) fm.findFragmentByTag("ContentFrameFragment");
        // The && order matters: find must set episode before row reads its title, and a null find
        // stops the chain before row runs.
        Wait.until(() -> app.getPendingSyncCount() == 0 && media.loadTask == null
                && (episode = find(media, "Episode 1: Round one review")) != null && row(media) != null, 60000);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // release stops the DownloadManager's downloads before the server they read from is
        // stopped.
        ExoDownLoadManger.getSingle().getDownloadManager().release();
        StubServers.stop();
    }

    private static FeedItem find(FeedArticleListFragment f, String title) {
        for (FeedItem item : f.feedAdapter == null ? new ArrayList<FeedItem>() : f.feedAdapter.getItems()) {
            if (item != null && title.equals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    /** The row of the item titled as the episode; reloads replace the list's items. */
    private View row(FeedArticleListFragment f) {
        settle();
        // Reloads replace the item objects, so the position is found again by title; -1 or a row
        // not laid out gives null.
        int position = f.feedAdapter.getItems().indexOf(find(f, episode.getTitle()));
        RecyclerView.ViewHolder holder = position < 0 ? null : f.recyclerView.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Lets the list's one-second poll run. */
    private static void settle() {
        // Advances the looper clock 1.1 s, just past one poll period, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private boolean shown(FeedArticleListFragment f, int id) {
        View row = row(f);
        return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String rowText(FeedArticleListFragment f, int id) {
        // A hidden or missing field reads as an empty string, so text waits keep polling.
        return shown(f, id) ? ((TextView) row(f).findViewById(id)).getText().toString() : "";
    }

    private Download download() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(episode.getMediaUrl());
    }

    /** Long-presses the episode's row and taps the sheet entry titled titleRes. */
    private void tapSheet(int titleRes) {
        row(media).performLongClick();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The menu sits some levels below the design_bottom_sheet frame; the loop follows first
        // children down to it.
        ViewGroup menu = sheet.findViewById(R.id.design_bottom_sheet);
        while (!(menu instanceof BottomSheetMenu)) {
            menu = (ViewGroup) menu.getChildAt(0);
        }
        // Entries match by the string resource's text; each matching one is clicked, and a sheet
        // without it clicks nothing.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView entry = (TextView) menu.getChildAt(i);
            if (entry.getText().toString().equals(activity.getString(titleRes))) {
                entry.performClick();
            }
        }
        settle();
    }

    private void waitForState(int state) {
        // Null until the tracker has the URL; each pass looks the download up again.
        Wait.until(() -> download() != null && download().state == state, 20000);
    }

    private List<String> downloadView() {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The downloads entry is the drawer's last; the assertion confirms that before it is
        // clicked.
        int last = drawer.getAdapter().getCount() - 1;
        assertEquals(activity.getString(R.string.drawer_downloads), drawer.getAdapter().getItem(last).toString());
        drawer.performItemClick(null, last, last);
        settle();
        FeedArticleListFragment f = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        Wait.until(() -> f.feedAdapter != null && f.loadTask == null, 20000);
        List<String> titles = new ArrayList<>();
        for (FeedItem item : f.feedAdapter.getItems()) {
            if (item != null) {
                titles.add(item.getTitle());
                if (item.getTitle().equals(episode.getTitle())) {
                    // The episode's row there must read as completed.
                    assertEquals(activity.getString(R.string.download_completed), rowText(f, R.id.feeditem_download));
                }
            }
        }
        return titles;
    }

    @Test
    public void downloadsAnEnclosureThatTheDownloadViewLists() {
        tapSheet(R.string.feed_download);
        waitForState(Download.STATE_COMPLETED);
        // The request id is the feed item's id as text.
        assertEquals(episode.getFeedItemId().toString(), download().request.id);
        assertEquals(79920, download().getBytesDownloaded());

        List<String> titles = downloadView();
        assertEquals(1, titles.size());
        assertEquals(episode.getTitle(), titles.get(0));
    }

    @Test
    public void pausesAndResumesADownload() {
        // The throttle keeps the download running long enough to pause; 0 lifts it before
        // resuming.
        server.getFeedServer().setThrottle(4000);
        tapSheet(R.string.feed_download);
        waitForState(Download.STATE_DOWNLOADING);
        tapSheet(R.string.feed_pause_download);
        waitForState(Download.STATE_STOPPED);
        Wait.until(() -> rowText(media, R.id.feeditem_download).equals(activity.getString(R.string.download_paused)), 20000);

        server.getFeedServer().setThrottle(0);
        tapSheet(R.string.feed_resume_download);
        waitForState(Download.STATE_COMPLETED);
    }

    @Test
    public void resumesAFailedDownloadOnceTheFileIsServed() throws Exception {
        int port = server.getPort();
        // Stopping clears StubServers' field, so tearDown's stop does nothing; the finally below
        // stops the restarted server instead.
        StubServers.stop();
        // With no retries, the DownloadManager fails the download at its first error instead of
        // retrying it.
        ExoDownLoadManger.getSingle().getDownloadManager().setMinRetryCount(0);
        tapSheet(R.string.feed_download);
        waitForState(Download.STATE_FAILED);

        // Same port, so the episode's media URL reaches this server again.
        server = StubServer.start(port);
        try {
            tapSheet(R.string.feed_resume_download);
            waitForState(Download.STATE_COMPLETED);
        } finally {
            server.stop();
        }
    }

    @Test
    public void deletesADownloadThatTheDownloadViewThenDrops() {
        tapSheet(R.string.feed_download);
        waitForState(Download.STATE_COMPLETED);
        tapSheet(R.string.feed_delete_download);
        Wait.until(() -> download() == null, 20000);
        assertTrue(downloadView().isEmpty());
    }

    @Test
    public void listPollShowsThePercentOfARunningDownload() {
        server.getFeedServer().setThrottle(4000);
        tapSheet(R.string.feed_download);
        // One or two digits, the first not zero: 1% to 99%, so the download is running.
        Wait.until(() -> rowText(media, R.id.feeditem_download).matches("[1-9][0-9]?%"), 20000);
        server.getFeedServer().setThrottle(0);
    }

    @Test
    public void playingAnItemMarksItsRow() {
        assertFalse(shown(media, R.id.feeditem_playing));
        row(media).performClick();
        // Tapping the row starts playback: the marker shows and currentPlayState is 1; the id
        // checked next is the episode's.
        Wait.until(() -> shown(media, R.id.feeditem_playing) && app.currentPlayState == 1, 20000);
        assertEquals(episode.getFeedItemId(), app.currentPlayingId);
        View bar = activity.findViewById(R.id.bottom_sheet_frame);
        assertEquals(episode.getTitle(), ((TextView) bar.findViewById(R.id.player_bar_title)).getText().toString());

        bar.findViewById(R.id.player_bar_play_pause).performClick();
        // Pausing from the player bar sets currentPlayState to 0 while the row keeps its marker.
        Wait.until(() -> shown(media, R.id.feeditem_playing) && app.currentPlayState == 0, 20000);
    }
}
