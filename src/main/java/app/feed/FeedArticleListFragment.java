/*
 * Shows a feed's articles in a RecyclerView and lets the user refresh, page, search, sort, star,
 * mark read, delete and download them. On first creation, onActivityCreated reads the display type
 * from the arguments, and RefreshItemsTask loads modules, feeds and the first page off the main
 * thread. buildLayout then picks the adapter and a GridLayoutManager from the module's layout
 * string, and the endless scroll listener runs LoadMoreItemsTask for batches of 50. When
 * appContext.isPro is false, padWithNulls puts null placeholder slots into item lists, and every
 * full load adds a leading null row, so an adapter count of 1 means no articles. Background tasks
 * share pendingRequests and the swipe spinner through showRefreshDelayed and resetAndHideRefresh.
 * While resumed, updateVisibleItems polls download and playback state every second; onPause stops
 * the polling, unregisters the download receiver and saves the list state.
 */
package app.feed;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.rugby.league.news.R;

import app.core.ThemeHelper;
import app.dialog.ReloadListener;
import app.dialog.ThemedBottomSheetDialog;
import app.feed.adapter.FeedAdapter;
import app.core.util.BackgroundTask;
import app.core.util.MenuIconTinter;
import app.helper.NameUtils;
import app.json.FeedGroupData;
import app.model.ArticleTypes;
import app.parser.feed.AtomParser;
import app.parser.feed.FeedParseResult;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;
import app.receiver.DownloadReceiver;
import app.receiver.RefreshListener;
import app.core.util.ColorUtils;
import app.core.util.DimenUtils;
import app.core.util.ErrorLogger;

import sheet.menu.BottomSheetMenu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment implements the refresh, search, scroll, reload and speed-dialog callbacks itself,
 * so the swipe layout, search view, observable recycler view, SpeedDialogFragment and
 * DownloadReceiver all call back into this instance.
 */
public class FeedArticleListFragment extends Fragment
        implements
        RefreshListener,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks,
        ReloadListener, SpeedDialogFragment.SpeedCallbacks {
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * A main-thread handler that onRefresh uses to clear the swipe indicator one second after a
     * pull.
     */
    public final Handler handler = new Handler();
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public Module module;
    public ArticleTypes.ArrangeType arrangeType;
    /**
     * Null for the All view, which has no arguments. Otherwise it is read from the ModuleId
     * argument, and a missing key yields 0 from Bundle.getLong.
     */
    public Long moduleId = null;
    /**
     * Id of the first fully visible item, captured in onConfigurationChanged.
     * scrollToSavedPosition consumes it once and then clears it.
     */
    public Long scrollAnchorId;
    /**
     * Row limit of a full refresh (pageSize times pageIndex + 1, with pageIndex at 0). It is also
     * the start offset for the load-more batches of 50.
     */
    public long pageSize;
    public ObservableRecyclerView recyclerView;
    public FeedAdapter feedAdapter;
    public TextView appBarSearchView;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    /**
     * Both pause flags are written to the saved instance state and read back from it. Nothing else
     * in this class reads them.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public String searchTerm;
    public OnFeedItemsRequestListener callbacks;
    public DownloadReceiver downloadReceiver;
    /**
     * Built by RefreshItemsTask, passed to each new FeedAdapter and also published as
     * appContext.feedCache.feeds, so other code shares this map.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    /**
     * These task fields let reloadModules, reloadItems and the load-more callback skip starting a
     * second copy while one is still in flight.
     */
    public ReloadItemsTask reloadTask;
    public RefreshItemsTask loadTask;
    public LoadMoreItemsTask loadMoreTask = null;
    /**
     * Set in onCreate. itemSizePx is 150 dp on tablets and 130 dp otherwise. sidePaddingPx is 0
     * dp, so the width thresholds in buildLayout and padWithNulls work out to 660 and 980 dp.
     */
    public int itemSizePx;
    public int sidePaddingPx;
    public int gapPx;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;

    public RelativeLayout homeTabFrame;
    public boolean hideTabStrip = true;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Layout manager state saved on pause, on rotation or on instance save. The next buildLayout
     * that makes a new GridLayoutManager restores it once and sets this field back to null.
     */
    public Parcelable savedListState;
    public TextView emptyView;
    public EndlessScrollListener endlessScrollListener;
    /**
     * Article count from the last full refresh, taken before placeholders are added. After a
     * load-more it holds the adapter count instead.
     */
    public int itemCount = 0;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Count of background tasks that asked for the spinner. showRefreshDelayed raises it and
     * resetAndHideRefresh sets it back to zero.
     */
    public int pendingRequests = 0;
    /**
     * Stays -1 until onActivityCreated reads the real orientation. onConfigurationChanged and
     * onResume compare against it to decide whether to rebuild the grid.
     */
    public int orientation = -1;
    /**
     * Number of load-more batches fetched since the last full refresh. RefreshItemsTask resets it
     * to 0, and LoadMoreItemsTask raises it before each query.
     */
    public int pageIndex = 0;
    /**
     * Once true, LoadMoreItemsTask skips its query. It is set when a batch comes back empty or
     * with fewer than 50 entries, and each full refresh clears it.
     */
    public boolean reachedEnd = true;
    /**
     * Set in onPause so that the next onResume runs ReloadItemsTask to pick up changes.
     * onActivityCreated clears it because the fragment has just loaded.
     */
    public boolean needsReload = false;
    /**
     * Carries only the polling runnable below, so onPause can stop polling by removing all of this
     * handler's callbacks.
     */
    public Handler refreshHandler = new Handler();
    /**
     * Runs updateVisibleItems, which posts this same runnable again every second while the
     * fragment has a view.
     */
    public final Runnable updateVisibleItemsRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };

    /**
     * Reloads the list when the activity's bottom sheet is hidden or collapsed. It is added in
     * onResume and removed in onPause, so a paused fragment does not reload from it.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadModules();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadModules();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * resetAndHideRefresh calls this after a delay, to switch off a spinner that
     * showRefreshDelayed turned on.
     */
    private void hideRefreshIndicator() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * A row tap opens the reader at the tapped adapter position; the parent and view are not
     * needed.
     */
    private void onItemClicked(RecyclerView parent, int position, View v) {
        openFeedItems(position);
    }

    /**
     * Returning true consumes the long press, so no tap is delivered after it.
     */
    private boolean onItemLongClicked(RecyclerView parent, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * Wires the search view to this fragment's query, close and suggestion listeners and to the
     * activity's searchable configuration. If the system search service is absent, the
     * configuration step is skipped.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext
                .getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Shows the pull-to-refresh spinner only if work is still pending after 500 ms. Example: a
     * task that calls resetAndHideRefresh after 200 ms has set pendingRequests to 0 before this
     * check runs, so no spinner appears.
     */
    public final void showRefreshDelayed() {
        pendingRequests++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRequests > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Offers the sort options with the current setting checked. Picking one stores the chosen
     * index and rebuilds the list.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(items, appContext.settings.getSortArticleBy(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    appContext.settings.setSortArticleBy(item);
                    // Dropping both the field and the recycler's adapter makes RefreshItemsTask
                    // take its buildLayout(true, ...) path. A fresh adapter is then built for the
                    // re-sorted items, instead of setItems being called on the old one.
                    feedAdapter = null;
                    recyclerView.setAdapter(null);
                    reloadModules();
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Asks the sync manager to refresh only this module's id.
     */
    public final void refreshModule() {
        appContext.syncManager.refresh(moduleId, true);
    }

    /**
     * Each toggle runs its own task. The item is looked up on the main thread in onPreExecute,
     * written in the background and redrawn in onPostExecute.
     */
    public final void startTogglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void startToggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void startToggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Pairs with registerDownloadReceiver in onResume; onPause calls it.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Asks for confirmation before ClearModuleTask unsubscribes the current module. The cancel
     * button only dismisses the dialog.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new ClearModuleTask().execute();
                    sDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Syncs download and playback state of the visible items, then schedules itself again.
     */
    public final void updateVisibleItems() {
        // Each second, every visible row is checked, and the adapter is notified only for rows
        // whose cached download or playback state no longer matches. This limits rebinding to rows
        // that changed.
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layout = (GridLayoutManager) recyclerView.getLayoutManager();
            // Without a layout manager there is nothing to poll. Returning here also skips the
            // rescheduling at the end of the method, so polling stays stopped until onResume posts
            // it again.
            if (layout == null) {
                return;
            }
            int firstVisiblePos = layout.findFirstVisibleItemPosition();
            int lastVisiblePos = layout.findLastVisibleItemPosition();
            for (int i = firstVisiblePos; i <= lastVisiblePos; i++) {
                FeedItem item = feedAdapter.getItem(i);
                // Placeholder slots are skipped, and so are items whose id is missing or negative.
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                    continue;
                }

                // Only items with an enclosure link are checked against the download tracker,
                // which is keyed by the item's media URL.
                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(item.getMediaUrl());
                    if (download != null) {
                        // The row is redrawn when either the tracker's state or its percentage
                        // differs. The new values are cached on the item, so the next poll
                        // compares against them.
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            feedAdapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    } else {
                        // With no tracked download, states -2 and -1 are kept as they are. Any
                        // other state is reset to -1 and the row is redrawn once.
                        if (item.DownloadState != -2 && item.DownloadState != -1) {
                            item.DownloadState = -1;
                            feedAdapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }
                }

                // Redraws when the item's isPlaying flag disagrees with whether it is the app's
                // current playing id, that is, when playback started on this item or moved away
                // from it.
                if ((!item.isPlaying && item.getFeedItemId().equals(appContext.currentPlayingId)) || (item.isPlaying && !item.getFeedItemId().equals(appContext.currentPlayingId))) {
                    feedAdapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }

                // For the item that is playing, a change in appContext.currentPlayState alone also
                // triggers a redraw.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.currentPlayingId) && item.playState != appContext.currentPlayState) {
                    feedAdapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Rescheduled only while the fragment still has a view. onPause also removes the pending
        // post.
        if (getView() != null) {
            refreshHandler.postDelayed(updateVisibleItemsRunnable, 1000);
        }
    }

    /**
     * Installs an endless-scroll listener bound to the current GridLayoutManager. It must run
     * after setLayoutManager, because it reads the manager from the recycler view.
     */
    public final void attachScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (endlessScrollListener == null) {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A new load-more task starts only when none exists or the last one is
                        // pending or finished, so a running batch is not started twice.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreItemsTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreItemsTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // pageSize is recomputed only when an existing listener is replaced. It becomes
                // the larger of 50 and the count of articles shown (placeholders aside), and paging
                // restarts there, so the next load-more offset starts past what is shown.
                int shownCount = 0;
                if (feedAdapter != null) for (FeedItem item : feedAdapter.getItems()) if (item != null) shownCount++;
                if (shownCount > 50) {
                    pageSize = shownCount;
                } else {
                    pageSize = 50;
                }
                pageIndex = 0;
            }
        }

        // Clearing first keeps exactly one endless listener on the recycler view. Any other scroll
        // listeners are removed as well.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(endlessScrollListener);
    }

    /**
     * Removes decorations at index 0 until none remain, so repeated layout builds do not stack
     * them.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Picks the column count and item layouts from the screen width and the module's layout
     * string, and creates a FeedAdapter over items when createAdapter is set. When the recycler
     * view has no layout manager, or isLayoutChange is set, it installs a GridLayoutManager whose
     * spacer and ad rows span the full width. Each layout branch returns after its setup. The code
     * at the end is the default for a null module or a layout name that no branch matches.
     */
    public final void buildLayout(boolean createAdapter, List<FeedItem> items, boolean isFirstLoad, boolean isLayoutChange) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp. Example: 1080 px at density 2.625 is about 411 dp, which is under
        // the 660 dp threshold, so columns stays 1.
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (dpWidth >= 640 + 20 + sidePaddingPx * 2) {
                columns = 2;
            }
            if (dpWidth >= 960 + 20 + sidePaddingPx * 2) {
                columns = 2;
            }
        }

        if (module != null) {
            // An empty layout name is replaced by the default from settings and written back to
            // the module, so later calls and padWithNulls see the same value.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            //Grid
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                // In the light theme, grid layouts use the main background colour. The dark theme
                // uses the dark background in every layout.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int itemLayoutResId = R.layout.feeditem_grid_item_classic_simple;
                // Grid layouts use three cells per base column, and TILE turns that into two per
                // base column. Example: a base of 1 gives 3 for GRID and 3 / 3 * 2 = 2 for TILE; a
                // base of 2 gives 6 and 4.
                columns = columns * 3;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    itemLayoutResId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    itemLayoutResId = R.layout.feeditem_tile_item_classic_simple;
                    columns = columns / 3 * 2;
                }
                if (createAdapter) {
                    // The last argument is the column count plus one, computed after the
                    // layout-specific multiplication.
                    feedAdapter = new FeedAdapter(appContext, items, module, feedsById, modulesById, itemLayoutResId, -1, DimenUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getAdapterOptions(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                // An existing layout manager is kept unless the layout changed, so routine
                // refreshes do not reset scrolling.
                if (recyclerView.getLayoutManager() == null || isLayoutChange) {
                    GridLayoutManager feedLayoutManager = new GridLayoutManager(appContext, columns);
                    final int span = columns;

                    // The spacer and ad view types fill a whole row, and every other type takes one
                    // cell. With no adapter, each position takes one cell.
                    feedLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            int viewType = feedAdapter.getItemViewType(position);
                            switch (viewType) {
                                case FeedAdapter.TYPE_SPACER:
                                    return span;
                                case FeedAdapter.TYPE_AD:
                                    return span;
                                case FeedAdapter.TYPE_AD_GRID:
                                    return span;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Saved list state is applied to the new manager once and then dropped, so
                    // later rebuilds do not jump back to it.
                    if (savedListState != null) {
                        feedLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(feedLayoutManager);
                    // The scroll listener binds to the manager set on the line before. Item
                    // listeners are attached after the decorations are cleared.
                    attachScrollListener();
                    removeItemDecorations();
                    setItemListeners();
                    if (isFirstLoad) {
                        // Runs only when isFirstLoad is set. Grid rows are offset by the column
                        // count, so the anchor lands one row below the top.
                        scrollToSavedPosition(columns);
                    }
                }
                return;
            }

            //List
            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (createAdapter) {
                    // LIST_RICH selects the extended rich row; the second layout is the
                    // three-thumbnail variant.
                    feedAdapter = new FeedAdapter(appContext, items, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DimenUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getAdapterOptions(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || isLayoutChange) {
                    GridLayoutManager feedLayoutManager = new GridLayoutManager(appContext, columns);
                    final int span = columns;
                    feedLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            int viewType = feedAdapter.getItemViewType(position);
                            switch (viewType) {
                                case FeedAdapter.TYPE_SPACER:
                                    return span;
                                case FeedAdapter.TYPE_AD:
                                    return span;
                                case FeedAdapter.TYPE_AD_GRID:
                                    return span;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        feedLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(feedLayoutManager);
                    attachScrollListener();
                    removeItemDecorations();
                    setItemListeners();
                    if (isFirstLoad) {
                        // One-column lists scroll straight to the anchor, with no offset.
                        scrollToSavedPosition(0);
                    }
                }
                return;
            }

            //Card Magazine
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int item_card_res = R.layout.feeditem_list_item_classic_mg_card_light;
                int item_card_res_thumb = R.layout.feeditem_list_item_classic_mg_card_light;

                //Flat inner
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = columns * 2;
                        item_card_res = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        item_card_res_thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = columns * 3;
                        item_card_res = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        item_card_res_thumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        item_card_res = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        item_card_res_thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    //Normal inner
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = columns * 2;
                        item_card_res = R.layout.feeditem_list_item_classic_mg_card_light;
                        item_card_res_thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = columns * 3;
                        item_card_res = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        item_card_res_thumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        item_card_res = R.layout.feeditem_list_item_classic_mg_card_light;
                        item_card_res_thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                if (createAdapter) {
                    feedAdapter = new FeedAdapter(appContext, items, module, feedsById, modulesById, item_card_res
                            , item_card_res_thumb, DimenUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdapterOptions(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || isLayoutChange) {
                    GridLayoutManager feedLayoutManager = new GridLayoutManager(appContext, columns);
                    final int span = columns;
                    feedLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            int viewType = feedAdapter.getItemViewType(position);
                            switch (viewType) {
                                case FeedAdapter.TYPE_SPACER:
                                    return span;
                                case FeedAdapter.TYPE_AD:
                                    return span;
                                case FeedAdapter.TYPE_AD_GRID:
                                    return span;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        feedLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(feedLayoutManager);
                    attachScrollListener();
                    removeItemDecorations();
                    setItemListeners();
                    if (isFirstLoad) {
                        // Card layouts place the anchor one position below the top.
                        scrollToSavedPosition(1);
                    }
                }
                return;
            }

            //Card Flat
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int item_card_res = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                int item_card_res_thumb = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;
                if (createAdapter) {
                    feedAdapter = new FeedAdapter(appContext, items, module, feedsById, modulesById, item_card_res
                            , item_card_res_thumb, DimenUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdapterOptions(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || isLayoutChange) {
                    GridLayoutManager feedLayoutManager = new GridLayoutManager(appContext, columns);
                    final int span = columns;
                    feedLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            int viewType = feedAdapter.getItemViewType(position);
                            switch (viewType) {
                                case FeedAdapter.TYPE_SPACER:
                                    return span;
                                case FeedAdapter.TYPE_AD:
                                    return span;
                                case FeedAdapter.TYPE_AD_GRID:
                                    return span;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        feedLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(feedLayoutManager);
                    attachScrollListener();
                    removeItemDecorations();
                    setItemListeners();
                    if (isFirstLoad) {
                        scrollToSavedPosition(1);
                    }
                }
                return;
            }
        }
            // Reached with a null module or with a layout name that none of the branches above
            // match. When the module is null, the adapter is given "LIST" as its layout name.
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            if (createAdapter) {
                feedAdapter = new FeedAdapter(appContext, items, module, feedsById, modulesById,
                        R.layout.feeditem_list_item_classic_nice,
                        R.layout.feeditem_list_item_classic_nice_3thumb, DimenUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdapterOptions(), columns + 1);
                feedAdapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || isLayoutChange) {
                GridLayoutManager feedLayoutManager = new GridLayoutManager(appContext, columns);
                final int span = columns;
                feedLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (feedAdapter == null) {
                            return 1;
                        }
                        int viewType = feedAdapter.getItemViewType(position);
                        switch (viewType) {
                            case FeedAdapter.TYPE_SPACER:
                                return span;
                            case FeedAdapter.TYPE_AD:
                                return span;
                            case FeedAdapter.TYPE_AD_GRID:
                                return span;
                            default:
                                return 1;
                        }
                    }
                });
                if (savedListState != null) {
                    feedLayoutManager.onRestoreInstanceState(savedListState);
                    savedListState = null;
                }
                recyclerView.setLayoutManager(feedLayoutManager);
                attachScrollListener();
                removeItemDecorations();
                setItemListeners();
                if (isFirstLoad) {
                    scrollToSavedPosition(1);
                }
            }

    }

    /**
     * Finds the views, reads the display type from the arguments, and sets the tab strip and
     * toolbar. It then either starts a full load or, for a retained instance that still has an
     * adapter, rebuilds the layout around that adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View mainContainer = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            homeTabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = mainContainer.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = mainContainer.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The view pool comes from the application context, so row views can be reused across
            // list fragments.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            swipeRefresh = mainContainer.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // The refresh gesture is accepted from the list, the empty container and the empty
            // text, so an empty screen can still be pulled to refresh.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle args = getArguments();
            // When arguments are present, DisplayType picks the arrange type and ModuleId is read
            // for every type. An absent ModuleId becomes 0 from Bundle.getLong.
            if (args != null && args.containsKey("DisplayType")) {
                String displayType = args.getString("DisplayType");
                moduleId = args.getLong("ModuleId");
                if (displayType.equals("Module")) {
                    arrangeType = ArticleTypes.ArrangeType.Module;

                } else if (displayType.equals("Search")) {
                    arrangeType = ArticleTypes.ArrangeType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    arrangeType = ArticleTypes.ArrangeType.FeedQuery;

                } else if (displayType.equals("Feed")) {
                    // A single feed is shown through the Module arrange type, so its items come
                    // from getModuleItems by module id.
                    arrangeType = ArticleTypes.ArrangeType.Module;

                } else if (displayType.equals("FeedGroup")) {
                    arrangeType = ArticleTypes.ArrangeType.FeedGroup;

                } else if (displayType.equals("Preview")) {
                    arrangeType = ArticleTypes.ArrangeType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");

                } else if (displayType.equals("Download")) {
                    arrangeType = ArticleTypes.ArrangeType.Download;

                } else if (displayType.equals("Media")) {
                    arrangeType = ArticleTypes.ArrangeType.Media;
                }
            } else {
                // Without arguments the fragment lists all items, and moduleId stays null.
                arrangeType = ArticleTypes.ArrangeType.All;
            }
            // The tab strip is hidden unless the arguments explicitly say otherwise.
            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Outside a FeedArticleListFragmentHost parent, the activity toolbar is reset for this
            // screen.
            if (!(getParentFragment() instanceof FeedArticleListFragmentHost)) {
                mainActivity.resetToolbar();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }
            appContext.analytics.trackScreen("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;
            // A new instance has no adapter, so it loads. A retained one, such as the search
            // fragments that set setRetainInstance, keeps its adapter and only needs the layout
            // rebuilt and the adapter reattached.
            if (feedAdapter == null) {
                reloadModules();
            } else {
                buildLayout(false, null, false, false);
                // An adapter holding only the leading placeholder row has no articles, so the
                // empty view shows instead of the list.
                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }

                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            needsReload = false;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The host activity must implement OnFeedItemsRequestListener, because openFeedItems calls it.
     * Any other host fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            callbacks = (OnFeedItemsRequestListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Re-applies the theme and records the first fully visible item as the scroll anchor. On a
     * real orientation change it also rebuilds the grid with the new column count.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeHelper.update(getActivity());

            if (recyclerView.getLayoutManager() != null && feedAdapter != null) {
                FeedItem item = feedAdapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (item != null) {
                    scrollAnchorId = item.getFeedItemId();
                }
            }

            // The layout manager is set to null after its state is saved. buildLayout then creates
            // a new one with columns for the new width and restores that state.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                // Placeholder spacing depends on the column count, so the slots are cleared and
                // re-inserted. Clearing also removes the leading null, which is added back at
                // index 0.
                if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.isPro) {
                    padWithNulls(feedAdapter.getItems(), true, false);
                    feedAdapter.getItems().add(0, null);
                }
            }

            buildLayout(false, null, false, false);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Handles the classic context menu. The adapter position goes through toFeedPosition, which
     * returns it unchanged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
                .getMenuInfo();
        try {
            int position = toFeedPosition(info.position);
            if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                startToggleStar(position);
                return true;
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                startToggleRead(position);
                return true;
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                startTogglePlayed(position);
                return true;
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Resets paging, so the first load starts at page 0 and can page further.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity()
                .getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
        reachedEnd = false;
        scrollAnchorId = null;

        setHasOptionsMenu(true);
        // Settings are loaded here, before any menu or task reads them.
        appContext.settings.load();
        itemSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        sidePaddingPx = DimenUtils.dpToPx(appContext, 0);
        gapPx = DimenUtils.dpToPx(appContext, 2);
    }

    /**
     * Fills the context menu for the pressed row. A placeholder row gets no menu items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = toFeedPosition(contextMenuInfo.position);
            FeedItem item = getItemAtPosition(position);
            if (item == null) {
                return;
            }
            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            // Per-feed metadata decides whether delete is offered; a feed without metadata allows
            // it.
            MetadataModuleFeed feedSetting = appContext.feedCache.moduleFeeds.get(item.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteMenu = menu.findItem(R.id.feeditem_context_menu_delete);
            if (feedSetting != null) {
                deleteMenu.setVisible(feedSetting.IsAllowDelete);
            } else {
                deleteMenu.setVisible(true);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Search mode 1 shows the search action in the toolbar. Mode 2 uses the app bar search field
     * that onResume sets up.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.settings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();
            // The icon tint follows the action bar colour: a dark bar (white contrast colour) gets
            // the white tint resource, and a light bar gets grey.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaching the adapter lets the recycler view release its view holders.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.clearCache();
        super.onLowMemory();
    }

    /**
     * Show read and hide read both store the setting, invalidate the menu so that
     * onPrepareOptionsMenu swaps the two items, and reload the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_deleteallread:
                confirmDelete(true);
                break;
            case R.id.menu_delete_all:
                confirmDelete(false);
                break;
            case R.id.menu_layout:
                showSpeedDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                getActivity().invalidateOptionsMenu();
                reloadModules();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                getActivity().invalidateOptionsMenu();
                reloadModules();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Undoes what onResume set up: adapter activity, the download receiver, the list state,
     * polling and the bottom sheet callback.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (feedAdapter != null) {
            feedAdapter.setActive(false);
        }
        unregisterDownloadReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Saved here so that, on return, the scroll position can be restored when a new layout
            // manager is built.
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        needsReload = true;
        // Clears every pending post, which stops the updateVisibleItems loop.
        refreshHandler.removeCallbacksAndMessages(null);
        // The same callback object added in onResume is removed, so only one registration exists
        // at a time.
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);

    }

    /**
     * In Preview mode every action except layout is hidden. Otherwise the read toggles, the delete
     * actions and the layout item follow settings and metadata flags, and unsubscribe is always
     * hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByItem = menu.findItem(R.id.menu_sortby);

        MenuItem layoutItem = menu.findItem(R.id.menu_layout);
        if (arrangeType == ArticleTypes.ArrangeType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteAllReadItem.setVisible(false);
            sortByItem.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);
            // Exactly one of show read and hide read is visible: the one that flips the current
            // setting.
            if (appContext.settings.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }
            if (appContext.metadata.MetadataSetting.IsAllowHideRead == false) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }
            if (appContext.metadata.MetadataSetting.IsAllowDelete == false) {
                deleteAllItem.setVisible(false);
                deleteAllReadItem.setVisible(false);
            }
            unsubscribeItem.setVisible(false);
            // Layout switching needs a module, which the Download view lacks, and permission from
            // the metadata.
            layoutItem.setVisible(!(moduleId == null || arrangeType == ArticleTypes.ArrangeType.Download));

            if (appContext.metadata.MetadataSetting.IsAllowSwitchLayout == false) {
                layoutItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reattaches the fragment to the activity, sets up app bar search and re-registers the
     * download receiver. It also rebuilds after an orientation change while paused, reloads if the
     * fragment was paused earlier, and restarts polling.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment with the activity as the current one.
        mainActivity.setCurrentFragment(this);
        if (feedAdapter != null) {
            feedAdapter.setActive(true);
        }
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);

        appBarLayout.setExpanded(true);
        if (mainActivity.isPlayerExpanded()) {
            mainActivity.collapsePlayer(null, false);
        }
        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        // Inside TabbedHomeFragment, or in Preview mode, the app bar search field is hidden.
        // Elsewhere it follows search mode 2.
        if (getParentFragment() instanceof TabbedHomeFragment || arrangeType == ArticleTypes.ArrangeType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping the app bar field expands the toolbar search action that
                        // onCreateOptionsMenu stored.
                        searchMenuItem.expandActionView();

                    }
                });
                if (appContext.settings.getSearchMode() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }

            }
        }
        // A fresh receiver is registered on each resume, matching the unregister in onPause.
        registerDownloadReceiver();
        appContext.screenTracker.setCurrentView(ArticleTypes.ViewType.FeedArticleView);

        // The orientation can change while the fragment is paused without onConfigurationChanged
        // reaching it, so the layout is rebuilt here.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            buildLayout(false, null, false, false);

            orientation = getActivity().getResources().getConfiguration().orientation;
        }
        updateTitle();
        // Uses ReloadItemsTask, which refreshes the existing rows in place rather than reloading
        // the whole list.
        if (needsReload) {
            // Reload items to pick up changes made while paused
            reloadItems();
            needsReload = false;
        }


        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));

        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        // Polling starts one second after resume and then keeps rescheduling itself.
        refreshHandler.postDelayed(updateVisibleItemsRunnable, 1000);

        // The spinner is pushed below the toolbar and any tab bar. Example: in portrait with no
        // parent fragment, 56 dp is added to both margins.
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionbarSize = getActionBarOffset();
        swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + actionbarSize, progressBarEndMargin + actionbarSize);

        if (!appContext.isPro) {
            // The ad view is updated only when appContext.isPro is false.
            mainActivity.updateAdView();
        }
    }

    /**
     * The list state is saved under LIST_STATE_KEY and read back in onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", savedListState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Scrolling up hides the toolbar and the media player, and scrolling down shows them again.
     * Each happens only if the toolbar is not already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.mediaHelper.hidePlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.mediaHelper.showPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Restored state is held until the next buildLayout that creates a layout manager.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * On confirm, a batch delete with no item list collects the items from the current view
     * itself. deleteOnlyReadItems limits it to read items.
     */
    public void confirmDelete(final boolean deleteOnlyReadItems) {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // Passing true for showUndo makes the finished task show a count snackbar with
                    // an undo action.
                    new DeleteItemsBatchTask(null, true,deleteOnlyReadItems).execute();
                    sDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The in-memory deleted flag is set before the task starts, so a second request for the same
     * item does nothing.
     */
    public void deleteItem(int position) {
        FeedItem feedItem = getItemAtPosition(position);
        if (feedItem == null) {
            return;
        }
        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the item's media URL. The item id
     * string becomes the request id that getDownloadIdList later parses back.
     */
    public void downloadMedia(int position) {
        FeedItem feedItem = getItemAtPosition(position);
        if (feedItem == null) {
            return;
        }

        // Without a download manager, nothing is started.
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
        if (download == null) {
            //start download
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            // 6000 is the snackbar duration in milliseconds.
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.updateAdView();
        }
    }

    /**
     * Allocate margins for the ActionBar and SwipeRefresh
     */
    public int getActionBarOffset() {
        // Landscape uses a shorter bar. A parent fragment means a tab layout sits above the list,
        // so the offset is 94 instead of 48 dp in landscape and 102 instead of 56 dp in portrait.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //Has TabLayout
            if (getParentFragment() != null) {
                return DimenUtils.dpToPx(appContext, 94);
            }

            return DimenUtils.dpToPx(appContext, 48);

        } else {
            //Has TabLayout
            if (getParentFragment() != null) {
                return DimenUtils.dpToPx(appContext, 102);
            }

            return DimenUtils.dpToPx(appContext, 56);
        }

    }

    /**
     * Resolving an item's module needs the database, so it runs in OpenModuleTask.
     */
    public final void openModuleAt(int position) {
        new OpenModuleTask(position).execute();
    }

    /**
     * Hands the whole adapter list, placeholders included, and the paging state to the host, so
     * the reader can continue paging from where the list stopped.
     */
    public final void openFeedItems(int position) {
        callbacks.onFeedItemSelected(feedAdapter.getItems(), module, arrangeType, searchTerm, pageIndex, reachedEnd, position, moduleId);
    }

    /**
     * Builds a bottom sheet menu for a row, removing entries that the feed, the metadata or the
     * download state rule out. No menu is shown without a module, in Preview mode, or for a
     * placeholder row.
     */
    public final void showItemMenu(int position) {
        if (module == null) {
            return;
        }
        if (arrangeType == ArticleTypes.ArrangeType.Preview) {
            return;
        }
        final FeedItem item = getItemAtPosition(toFeedPosition(position));
        if (item == null) {
            return;
        }
        // Per-feed metadata that decides below whether delete stays in the menu.
        MetadataModuleFeed feedSetting = appContext.feedCache.moduleFeeds.get(item.getFeed().getFeedId());

        int theme;
        if (appContext.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        } else {
            theme = R.style.BottomSheetDialogLight;
        }
        final ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), theme);
        final BottomSheetMenu bottomSheetMenu = new BottomSheetMenu(getActivity(), BottomSheetMenu.MenuType.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {

            // Each choice dismisses the sheet first and then runs its action. The toggle-played
            // branch also ends at the final return true.
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }


                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    startToggleStar(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    startToggleRead(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openModuleAt(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    startTogglePlayed(position);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadMedia(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    // Download actions change the item's state through the media helper and then
                    // redraw that row.
                    appContext.mediaHelper.deleteDownload(item);
                    feedAdapter.updateItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.mediaHelper.resumeDownload(item);
                    feedAdapter.updateItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.mediaHelper.pauseDownload(item);
                    feedAdapter.updateItem(item);
                    return true;
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        List<Integer> removeMenuIds = new ArrayList<>();
        // Delete is removed only when the feed has metadata and either that metadata or the global
        // metadata forbids deletion.
        if (feedSetting != null && (!feedSetting.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            removeMenuIds.add(R.id.feeditem_context_menu_delete);
        }

        // Go to channel is offered only for FeedQuery and FeedGroup modules, which mix items from
        // several feeds.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            removeMenuIds.add(R.id.feeditem_context_menu_goto_channel);
        }

        // For an enclosure without a download manager, the method returns and no sheet appears.
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());
            // With no download, only download is offered. While downloading, pause is offered.
            // When failed, stopped or queued, resume is offered. When completed, only delete is
            // offered.
            if (download == null) {
                removeMenuIds.add(R.id.menu_resume);
                removeMenuIds.add(R.id.menu_pause);
                removeMenuIds.add(R.id.menu_delete);
            } else {
                removeMenuIds.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    removeMenuIds.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    removeMenuIds.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    removeMenuIds.add(R.id.menu_resume);
                    removeMenuIds.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without an enclosure get no download actions and no played toggle.
            removeMenuIds.add(R.id.menu_resume);
            removeMenuIds.add(R.id.menu_pause);
            removeMenuIds.add(R.id.menu_delete);
            removeMenuIds.add(R.id.menu_media_download);
            removeMenuIds.add(R.id.feeditem_context_menu_toggle_played);
        }

        // The menu has no menu_download row any more; its id is removed unless the item is an enclosure
        // with no tracked download.
        boolean hideDownload = true;
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());
            if (download == null) {
                hideDownload = false;
            }
        }
        if (hideDownload) {
            removeMenuIds.add(R.id.menu_download);
        }

        // When the metadata forbids podcast downloads, all download actions are removed whatever
        // the state.
        if (appContext.metadata.MetadataSetting.IsAllowPodcastDownload == false) {
            removeMenuIds.add(R.id.menu_resume);
            removeMenuIds.add(R.id.menu_pause);
            removeMenuIds.add(R.id.menu_delete);
            removeMenuIds.add(R.id.menu_media_download);
        }

        // The sheet shows the same menu resource as the context menu, minus every id collected
        // above.
        bottomSheetMenu.setMenu(R.menu.feeditem_context_menu, removeMenuIds);

            if (appContext.themeManager.isDarkTheme()) {
                bottomSheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
            } else {
                bottomSheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
            }

        // The sheet opens fully expanded and skips the collapsed state when dragged down.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // The menu view becomes the dialog content. Tapping outside or pressing back dismisses it.
        dialog.setContentView(bottomSheetMenu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * The speed dialog gets this fragment as its callback, so a layout picked in it reaches
     * onLayoutSelected.
     */
    public final void showSpeedDialog() {
        SpeedDialogFragment speedDialog = SpeedDialogFragment.newInstance();
        speedDialog.moduleId = moduleId;
        speedDialog.module = module;
        speedDialog.callbacks = this;
        speedDialog.show(getActivity().getSupportFragmentManager(),
                "exoVideoPlayerSpeedFragment");
        speedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
    }

    /**
     * Inserts null placeholder slots into the list at a fixed interval that depends on the layout.
     */
    public final void padWithNulls(List<FeedItem> items, boolean clearNulls, boolean anchorToTop) {
        // Clearing removes every null, including the leading placeholder row, so callers re-add
        // that row themselves.
        if (clearNulls) {
            for (Iterator<FeedItem> iterator = items.iterator(); iterator.hasNext(); ) {
                FeedItem item = iterator.next();
                if (item == null) {
                    iterator.remove();
                }
            }
        }

        // The defaults give a slot at index 1 and then every 11th index. Example: 25 items get
        // nulls at 1, 12 and 23, giving 28 entries.
        int padding = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        int offset;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (dpWidth >= 640 + 20 + sidePaddingPx * 2) {
                columns = 2;
                offset = 2;
            } else {
                offset = 1;
            }
            if (dpWidth >= 960 + 20 + sidePaddingPx * 2) {
                columns = 2;
                offset = 2;
            }
        } else {
            offset = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            //Grid
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                // Grid layouts put the first slot at three times the column count, with spacing
                // five times that. Example: a base of 1 gives offset 3 and padding 15, so slots at
                // 3, 19 and 35. TILE gives offset 2 and padding 10.
                offset = columns * 3;
                padding = offset * 5;
                if (module.getLayout().equals("TILE")) {
                    columns = columns * 2;
                    padding = columns * 5;
                    offset = columns;
                }

            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Card magazine X2 and X3 multiply the columns and set the padding to five per
                // column. The first slot sits at the column count, and the plain variants keep
                // padding 10.
                if (module.getLayout().contains("FLAT")) {
                    //Flat inner
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = columns * 2;
                        padding = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = columns * 3;
                        padding = columns * 5;
                    }
                } else {
                    //Normal inner
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = columns * 2;
                        padding = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = columns * 3;
                        padding = columns * 5;
                    }
                }
                offset = columns;
            }
        }

        // Load-more batches use anchorToTop, so remain is taken from the adapter's current size.
        // Example: 26 entries with offset 1 and padding 10 give remain (26 - 1 - 2) % 11 = 1, so
        // slots go at 9, 20, 31 and so on while within the batch.
        if (anchorToTop && clearNulls == false) {
            int remain = (feedAdapter.getItems().size() - offset - 2) % (padding + 1);
            if (items != null) {
                for (int i = padding - remain; i <= items.size(); i += padding + 1) {
                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // i can equal items.size(), so a slot can be appended at the very end of the list.
                for (int i = offset; i <= items.size(); i += padding + 1) {
                    items.add(i, null);
                }
            }
        }

    }

    /**
     * A new RefreshItemsTask starts only if none exists or the last one has finished. Its
     * onPostExecute also clears the field.
     */
    public void reloadModules() {
        try {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new RefreshItemsTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The same guard applies to the in-place ReloadItemsTask.
     */
    public void reloadItems() {
        try {
            if (reloadTask == null || reloadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                reloadTask = new ReloadItemsTask();
                reloadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The title is set only after onResume has found the app bar search view. A search term takes
     * priority over a preview title, which takes priority over the module name.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = NameUtils.getDisplayName(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception e) {
            // Exceptions without a message are dropped without logging.
            if (e.getMessage() != null) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * A new receiver is made on each resume and stored for unregisterDownloadReceiver.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.DOWNLOAD_ACTION);
        // From API level TIRAMISU, the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) getActivity().registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else getActivity().registerReceiver(downloadReceiver, filter);
    }

    /**
     * Short taps open the reader and long presses open the bottom sheet menu.
     */
    public final void setItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, v) -> onItemClicked(parent, position, v));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, v) -> onItemLongClicked(parent, position, v));
    }

    /**
     * Scrolls so the item with scrollAnchorId sits columnCount positions below the top. If
     * several entries share that id, the last one wins. The anchor is cleared in finally, so it is
     * applied at most once, even after a failure.
     */
    public final void scrollToSavedPosition(int columnCount) {
        try {
            if (scrollAnchorId != null && feedAdapter != null) {
                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem item = feedAdapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollAnchorId)) {
                        // Example: an anchor found at position 10 with columnCount 3 scrolls to
                        // position 7. The loop continues after a match.
                        recyclerView.getLayoutManager().scrollToPosition(i - columnCount);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            scrollAnchorId = null;
        }
    }

    /**
     * With confirmation turned on, only the positive button starts the task; otherwise the task
     * starts at once.
     */
    public void markAllRead() {
        try {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new ClearModuleTaskAll().execute();
                    }
                }
            };
            if (appContext.settings.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener).show();
            } else {
                new ClearModuleTaskAll().execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Keeps the current items but re-pads them for the new layout. It then discards the adapter
     * and the layout manager, so that buildLayout creates both for the new layout.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> items = feedAdapter.getItems();
        if (!appContext.isPro) {
            padWithNulls(items, true, false);
            items.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        buildLayout(true, items, false, true);
        // As in the load tasks, a count of 1 (only the leading placeholder) means no articles.
        if (feedAdapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(feedAdapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by DownloadReceiver. A fragment that is not visible ignores the broadcast.
     */
    @Override
    public void onIntentReceived(Intent intent) {
        try {
            if (isVisible()) {
                reloadModules();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The spinner is turned off after one second regardless of progress, and the local list
     * reloads at once. A Feed module is then refreshed on its own, while other views start a full
     * sync unless syncs are already pending.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // The local reload runs first, so stored items appear while the sync proceeds.
        reloadModules();

        if (arrangeType != ArticleTypes.ArrangeType.Preview) {

            if (module != null && module.getType().equals("Feed")) {
                refreshModule();
            } else {
                // With syncs pending, the toast still shows but no new sync is started.
                if (appContext.getPendingSyncCount() == 0) {
                    Toast toast = Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG);
                    toast.show();
                    appContext.syncManager.sync(true);
                } else {
                    Toast toast = Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Deletes either a given list or every eligible item of the current view, up to 50000 per
     * query. It then reloads and, with showUndo, offers an undo that re-runs the batch on the same
     * items.
     */
    public class DeleteItemsBatchTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public List<FeedItem> items;
        public List<FeedItem> feedItemsToDelete;
        public int deletedCount = 0;
        public boolean onlyRead;
        public boolean hasItems;

        /**
         * A null list means the items are collected in the background; hasItems records which case
         * applies.
         */
        public DeleteItemsBatchTask(List<FeedItem> items, boolean showUndo,boolean onlyRead) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.onlyRead = onlyRead;
                hasItems = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                hasItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Each view type is queried as a full refresh would query it, but from offset 0
                // with a limit of 50000 instead of the current page size.
                if (hasItems == false) {
                    switch (FeedArticleListFragment.this.arrangeType) {
                        case FeedQuery:
                            feedItemsToDelete = FeedArticleListFragment.this.appContext.feedCache.queryItems(module, 50000, 0);
                            break;
                        case Search:
                            feedItemsToDelete = FeedArticleListFragment.this.appContext.database.searchItems(FeedArticleListFragment.this.searchTerm,50000,0);
                            break;
                        case Download: {
                            List<Long> downloadIds = getDownloadIdList();

                            feedItemsToDelete = FeedArticleListFragment.this.appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", downloadIds, 50000, 0);
                            break;
                        }
                        case All:
                                feedItemsToDelete = FeedArticleListFragment.this.appContext.database.getAllItems(50000, 0);
                            break;
                        case FeedGroup:
                            // A FeedGroup stores its feed ids as JSON in the module. With no ids,
                            // nothing is queried.
                            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0){
                                feedItemsToDelete = FeedArticleListFragment.this.appContext.database.getFeedGroupItems(data, 50000, 0);
                            }
                            break;
                        case Module:
                        case Media:
                            feedItemsToDelete = FeedArticleListFragment.this.appContext.database.getModuleItems(moduleId, 50000, 0);
                            break;
                        default:
                            break;
                    }


                    // Starred items and items from feeds that forbid deletion are never collected.
                    // With onlyRead, unread items are skipped too.
                    for (FeedItem item : feedItemsToDelete) {
                        if (onlyRead ){
                            if(!item.getIsRead()){
                                continue;
                            }
                        }
                        if(item.getIsStar()){
                            continue;
                        }
                        MetadataModuleFeed feedSetting = appContext.feedCache.moduleFeeds.get(item.getFeed().getFeedId());
                        if (feedSetting != null && feedSetting.IsAllowDelete == false) {
                            continue;
                        }
                        items.add(item);
                    }
                }

                if (items != null) {
                    // deletedCount is the number the database reports, and it feeds the snackbar
                    // text.
                    deletedCount = FeedArticleListFragment.this.appContext.database.deleteItems(items, showUndo);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;
                // With showUndo, the snackbar shows the count. Its undo action starts a new batch
                // on the same list with showUndo false, and that run only reloads when it
                // finishes.
                if (showUndo) {
                    FeedArticleListFragment.this.reloadModules();
                    resetAndHideRefresh();
                    mainActivity.updateUnreadCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, (view) -> undo(view));
                    snackbar.show();
                    mainActivity.updateAdView();
                } else {
                    FeedArticleListFragment.this.reloadModules();
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        private void undo(View view) {
            // The collected list is reused, so the second run does not query again.
            new DeleteItemsBatchTask(items, false,onlyRead).execute();
        }

    }

    /**
     * Saves the query as a recent suggestion, then replaces the content frame with a new
     * search-mode list fragment on the back stack.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The authority (package name plus ".suggestion.provider") and mode must match the
        // suggestions provider the app declares.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        FeedArticleListFragment newFragment = new FeedArticleListFragment();

        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // The current module id, if any (the All view has none), goes into the new fragment's
        // arguments. The search query itself uses only the search term.
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);

        newFragment.setArguments(args);
        // Retaining the new fragment keeps its adapter across activity recreation, which
        // onActivityCreated relies on to skip a reload.
        newFragment.setRetainInstance(true);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, newFragment, "ContentFrameFragment");

        ft.addToBackStack(null);
        ft.commit();
        // The expanded search action is collapsed once the new fragment is queued.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves the text change to the search view's default handling.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Returning false lets the search view close as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Not consumed, so the host handles back itself.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onReload() {
        mainActivity.reloadDrawer();
    }

    /**
     * Reads the first text column of the suggestion cursor row at pos.
     */
    public final String getSuggestionText(int pos) {
        Cursor cu = (Cursor) searchView.getSuggestionsAdapter().getItem(pos);
        return cu.getString(cu.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Setting the query with submit set to true routes the suggestion through
        // onQueryTextSubmit.
        String search = getSuggestionText(position);
        searchView.setQuery(search, true);
        return true;
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Zeroing the counter cancels any spinner still waiting in showRefreshDelayed, and the
     * indicator is cleared 500 ms later. This also zeroes the requests of other tasks that are
     * still running.
     */
    public final void resetAndHideRefresh() {
        pendingRequests = 0;
        swipeRefresh.postDelayed(() -> hideRefreshIndicator(), 500);
    }

    /**
     * Collects the request ids of all tracked downloads. downloadMedia sets each id from a feed
     * item id, so Long.valueOf turns them back into item ids for the Download view queries.
     */
    public final List<Long> getDownloadIdList() {
        final List<Long> data = new ArrayList<>();
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    data.add(Long.valueOf(request.id));
                }
            }
        }
        return data;
    }

    /**
     * Returns position unchanged; all adapter positions are routed through it.
     */
    public final int toFeedPosition(int position) {
        return position;
    }

    /**
     * Positions count the leading and padding nulls, so the result can be null.
     */
    public final FeedItem getItemAtPosition(int position) {
        return feedAdapter.getItem(position);
    }

    /**
     * Implemented by the host activity, which receives the list, the paging state and the tapped
     * position to open an article.
     */
    public interface OnFeedItemsRequestListener {
        void onFeedItemSelected(List<FeedItem> items, Module module, ArticleTypes.ArrangeType arrangeType, String searchTerm, int pageIndex, boolean reachedEnd, int position, Long moduleId);
    }

    /**
     * Reloads modules, feeds and the first page for the current arrange type in the background. It
     * then replaces the adapter's items or builds the layout.
     */
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshDelayed();
            // Paging restarts, and the endless listener forgets its counters, so scrolling can
            // request page 1 again.
            pageIndex = 0;
            reachedEnd = false;
            if (endlessScrollListener != null) {
                endlessScrollListener.resetState();
            }
            // The page size grows to the current adapter count when that count is over 50, so a
            // refresh after scrolling reloads at least as many rows. Example: 137 entries give a
            // limit of 137.
            if (feedAdapter != null && feedAdapter.getItemCount() > 50) {
                pageSize = feedAdapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<Module> listModules = FeedArticleListFragment.this.appContext.database.getModules();
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }
                if (listModules != null) {
                    for (Module loadedModule : listModules) {
                        modulesById.put(loadedModule.getModuleId(), loadedModule);
                    }
                } else {
                    // Modules are merged into the map by id; a null list clears the map.
                    modulesById.clear();
                }

                // The current module is re-read by id on each refresh, so changes to its layout or
                // settings are picked up.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> listFeeds = FeedArticleListFragment.this.appContext.database.getFeeds();
                FeedArticleListFragment.this.appContext.feedCache.feedList = listFeeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }

                // moduleFeeds is rebuilt from scratch, and each feed is matched to the first
                // metadata entry with the same Guid.
                if (FeedArticleListFragment.this.appContext.feedCache.moduleFeeds == null) {
                    FeedArticleListFragment.this.appContext.feedCache.moduleFeeds = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    FeedArticleListFragment.this.appContext.feedCache.moduleFeeds.clear();
                }

                if (listFeeds != null) {
                    for (Feed feed : listFeeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        for (MetadataModuleFeed moduleFeed : FeedArticleListFragment.this.appContext.metadata.MetadataModuleFeeds) {
                            if (moduleFeed.Guid.equals(feed.getGuid())) {
                                FeedArticleListFragment.this.appContext.feedCache.moduleFeeds.put(feed.getFeedId(), moduleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                // The feed cache then points at this fragment's map.
                FeedArticleListFragment.this.appContext.feedCache.feeds = feedsById;

                switch (arrangeType) {
                    case Download: {
                        List<Long> downloadIds = getDownloadIdList();

                        // pageIndex is 0 here, so each limit equals pageSize.
                        items = FeedArticleListFragment.this.appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", downloadIds, (pageSize * (FeedArticleListFragment.this.pageIndex + 1)), 0);
                        break;
                    }
                    case FeedQuery:
                        items = FeedArticleListFragment.this.appContext.feedCache.queryItems(module, (pageSize * (FeedArticleListFragment.this.pageIndex + 1)), 0);
                        break;
                    case Search:
                        items = FeedArticleListFragment.this.appContext.database.searchItems(FeedArticleListFragment.this.searchTerm, (pageSize * (FeedArticleListFragment.this.pageIndex + 1)), 0);
                        break;
                    // Preview parses the link live, trying RSS, then Atom, then RDF. Each parser
                    // runs only if the previous one returned null or Failed, and the parser that
                    // succeeds tags the feed type.
                    case Preview: {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {
                            // Try parse as a RSS feed
                            FeedParseResult feedParseResult = new RssParser(FeedArticleListFragment.this.appContext).parse(feed);
                            if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.Status.Success) {
                                feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (feedParseResult == null || feedParseResult.getStatus() == FeedParseResult.Status.Failed) {
                                // Try parse as ATOM
                                feedParseResult = new AtomParser(FeedArticleListFragment.this.appContext).parse(feed);
                                if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.Status.Success) {
                                    feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (feedParseResult == null || feedParseResult.getStatus() == FeedParseResult.Status.Failed) {
                                // Try parse as RDF
                                feedParseResult = new RdfParser(FeedArticleListFragment.this.appContext).parse(feed);
                                if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.Status.Success) {
                                    feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // Leaving the switch here lists no items: the padding and the leading
                            // placeholder below still apply, so the empty view shows.
                            if (feedParseResult == null
                                    || feedParseResult.getStatus() == FeedParseResult.Status.Failed
                                    || feedParseResult.getFeed() == null
                                    || feedParseResult.getFeed().getFeedItems() == null) {
                                break;
                            }

                            // A NoChange result also leaves no items.
                            if (feedParseResult.getStatus() == FeedParseResult.Status.NoChange) {
                                break;
                            }
                            // Parsed items get a synthetic feed with id -1, stored in the shared
                            // feed cache, and ids counting up from 0 in feed order. The sync
                            // manager then processes them one by one and as a batch.
                            items = feedParseResult.getFeed().getFeedItems();
                            module = new Module();
                            Feed previewFeed = new Feed();
                            previewFeed.setFeedId(-1L);
                            previewFeed.setLink(previewLink);
                            previewFeed.setTitle(previewTitle);
                            if (FeedArticleListFragment.this.previewImages != null && FeedArticleListFragment.this.previewImages.size() > 0) {
                                previewFeed.setImageLink(FeedArticleListFragment.this.previewImages.get(0));
                            }
                            FeedArticleListFragment.this.appContext.feedCache.feeds.put(previewFeed.getFeedId(), previewFeed);
                            long id = 0;
                            for (FeedItem item : items) {
                                item.setFeed(previewFeed);
                                item.setFeedItemId(id);
                                FeedArticleListFragment.this.appContext.syncManager.processItem(previewFeed, item);
                                id++;
                            }
                            FeedArticleListFragment.this.appContext.syncManager.processItems(items, false);
                            break;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                            break;
                        }
                    }
                    case Module:
                    case Media:
                        items = FeedArticleListFragment.this.appContext.database.getModuleItems(moduleId, (pageSize * (FeedArticleListFragment.this.pageIndex + 1)), 0);
                        break;
                    case All:
                            items = FeedArticleListFragment.this.appContext.database.getAllItems((pageSize * (FeedArticleListFragment.this.pageIndex + 1)), 0);
                        break;
                    case FeedGroup:
                        // FeedGroup queries only when the module's JSON lists at least one feed
                        // id.
                        FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (data != null && data.feedIds != null && data.feedIds.size() > 0){
                            items = FeedArticleListFragment.this.appContext.database.getFeedGroupItems(data, (pageSize * (FeedArticleListFragment.this.pageIndex + 1)), 0);
                        }
                        break;
                    default:
                        break;
                }

                // Every path ends with a non-null list, so the padding and the leading null below
                // always apply.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                itemCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // The flag of every loaded item is reset to None.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }
                if (!FeedArticleListFragment.this.appContext.isPro) {
                    padWithNulls(items, false, false);
                }
                // Leading placeholder row
                items.add(0, null);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;
                resetAndHideRefresh();
                if (!(getParentFragment() instanceof FeedArticleListFragmentHost)) {
                    updateTitle();
                }
                // An adapter that is already attached gets the new list in place; otherwise
                // buildLayout creates one with these items.
                if (feedAdapter != null && recyclerView.getAdapter() != null) {
                    feedAdapter.setItems(items);
                } else {
                    buildLayout(true, items, false, false);
                }

                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // Clearing the field lets the next reloadModules start at once.
            loadTask = null;
        }

    }

    /**
     * Refreshes the rows already shown from the database without changing the list's length or
     * order.
     */
    public class ReloadItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public boolean changed;
        public Hashtable<Long, FeedItem> itemsById;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshDelayed();

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // getLatestItems receives the current adapter list. Its results are indexed by id
                // and matched back onto the rows that are not placeholders.
                items = FeedArticleListFragment.this.appContext.database.getLatestItems(feedAdapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem item = feedAdapter.getItem(i);
                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                        continue;
                    }
                    FeedItem newItem = itemsById.get(item.getFeedItemId());
                    // Rows whose fresh copy differs take its values through applyChange, and
                    // changed records that at least one row was updated.
                    if (newItem != null && !newItem.compare(item, FeedArticleListFragment.this.appContext)) {
                        item.applyChange(newItem);
                        changed = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                resetAndHideRefresh();
                if (!(getParentFragment() instanceof FeedArticleListFragmentHost)) {
                    updateTitle();
                }
                if (feedAdapter != null && recyclerView.getAdapter() != null) {
                    // One full notify covers all changed rows; nothing is redrawn when no row
                    // changed.
                    if (changed) {
                        feedAdapter.notifyDataSetChanged();
                    }
                }

                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With a layout manager already in place, this call only re-applies the background
                // colour.
                buildLayout(false, null, false, false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            reloadTask = null;
        }

    }

    /**
     * Flips the star flag in memory and in the database. Starring can also mark the item unread
     * when the mark-unread-on-star setting is on.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem feedItem;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                // The item is looked up on the main thread before the background step. A
                // placeholder leaves feedItem null, and the background step then returns at once.
                feedItem = getItemAtPosition(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                if (feedItem == null) {
                    return null;
                }

                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.database.setIsStar(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.database.setIsStar(feedItem.getFeedItemId(), true);
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.database.setIsRead(feedItem, false);
                    }
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;

            resetAndHideRefresh();
            feedAdapter.updateItem(feedItem);
        }

    }

    /**
     * Flips the read flag in memory and in the database, then refreshes the row and the unread
     * counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem feedItem;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                feedItem = getItemAtPosition(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.database.setIsRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    appContext.database.setIsRead(feedItem, true);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded())
                return;

            resetAndHideRefresh();
            feedAdapter.updateItem(feedItem);
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Toggles an enclosure between played and unplayed, keeping the read flag in step.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem feedItem;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                feedItem = getItemAtPosition(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Played means a positive duration equal to the stored position. The position then
                // goes back to 0 and the item becomes unread.
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.database.setIsRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(feedItem.getFeedItemId(), 0);
                } else {
                    // Otherwise, a known non-zero duration becomes the position. Example: duration
                    // 300 and position 120 give 300, and the item is marked read.
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (feedItem.getIsRead() == false) {
                            feedItem.setIsRead(true);
                            appContext.database.setIsRead(feedItem, true);
                        }
                    } else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                        // Without a duration, a positive position counts as started and is
                        // cleared. A position of 0 or null becomes 1, which counts as played.
                        feedItem.setEnclosureCurrentPosition(0);
                        if (feedItem.getIsRead()) {
                            feedItem.setIsRead(false);
                            appContext.database.setIsRead(feedItem, false);
                        }
                    } else {
                        feedItem.setEnclosureCurrentPosition(1);
                        if (feedItem.getIsRead() == false) {
                            feedItem.setIsRead(true);
                            appContext.database.setIsRead(feedItem, true);
                        }
                    }
                    // The new position is persisted once, covering all three branches above.
                    appContext.database.setEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded())
                return;

            resetAndHideRefresh();
            feedAdapter.updateItem(feedItem);
            mainActivity.updateUnreadCounts();
        }

    }

    /**
     * Fetches the next 50 items after what is shown and appends them to the adapter.
     */
    public class LoadMoreItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // pageIndex rises before the offset is computed. Example: with pageSize 50 the
                // offset is 50 on the first call and 100 on the second; after a refresh with
                // pageSize 137, the first offset is 137.
                pageIndex++;
                if (feedAdapter != null && !reachedEnd) {

                    switch (arrangeType) {
                        case FeedQuery:
                            items = appContext.feedCache.queryItems(module, 50, (pageSize + (pageIndex - 1) * 50L));
                            break;
                        case Search:
                            items = appContext.database.searchItems(searchTerm, 50, (pageSize + (pageIndex - 1) * 50L));
                            break;
                        case Download: {
                            List<Long> downloadIds = getDownloadIdList();
                            items = appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", downloadIds, 50, (pageSize + (pageIndex - 1) * 50L));
                            break;
                        }
                        case Module:
                        case Media:
                            items = appContext.database.getModuleItems(moduleId, 50, (pageSize + (pageIndex - 1) * 50L));
                            break;
                        case All:
                                items = appContext.database.getAllItems(50, (pageSize + (pageIndex - 1) * 50L));
                            break;
                        case FeedGroup:
                            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0){
                                items = appContext.database.getFeedGroupItems(data, 50, (pageSize + (pageIndex - 1) * 50L));
                            }
                            break;
                        default:
                            break;
                    }

                }
                // The new batch is padded relative to the adapter's existing size, through
                // anchorToTop.
                if (!appContext.isPro) {
                    padWithNulls(items, false, true);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                // An empty or null batch ends paging. A short batch is appended and also ends
                // paging.
                if (items == null || items.size() == 0) {
                    reachedEnd = true;
                } else {
                    feedAdapter.addItems(items);
                    itemCount = feedAdapter.getItemCount();
                    if (items.size() < 50) {
                        reachedEnd = true;
                    }
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

    }

    // Unsubscribes the current module and leaves the screen.
    public class ClearModuleTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Runs without the spinner: it unsubscribes the module, cleans up the database and leaves
         * the screen by popping the back stack.
         */
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.database.setModuleSubscribed(moduleId, false);
            appContext.database.cleanup();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded())
                return;

            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    // Marks all items of the current view as read.
    public class ClearModuleTaskAll extends BackgroundTask<Void, Void, Void> {
        /**
         * Mark-all-read picks its method by module type, then reloads and updates the unread
         * counts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Feed, Media and FeedGroup modules are marked read by module id.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    // A FeedQuery module is matched to its metadata module by Guid, and only the
                    // first SQL query found for that module id is marked read.
                    for (MetadataModuleFeedSql feedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.database.markQueryRead(feedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Views without one of those module types, such as All, Search or Download,
                    // mark the rows currently in the adapter.
                    List<FeedItem> items = feedAdapter.getItems();
                    appContext.database.markItemsRead(items);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;
            // Reloading shows the new read state.
            reloadModules();
            resetAndHideRefresh();
            mainActivity.updateUnreadCounts();
        }

    }

    /**
     * Deletes one item in the background if its feed allows it. An undoable delete removes the row
     * at once and offers undo; the undo's own run reloads the list after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public final boolean undoable;
        public FeedItem feedItem;

        public DeleteItemTask(FeedItem feedItem, boolean undoable) {
            this.feedItem = feedItem;
            this.undoable = undoable;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed feedSetting = appContext.feedCache.moduleFeeds.get(feedItem.getFeed().getFeedId());
                // Deletion is checked again here against the feed metadata; no metadata means
                // deletion is allowed.
                if (feedSetting == null || feedSetting.IsAllowDelete == true) {
                    appContext.database.deleteItem(feedItem, undoable);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;
            if (undoable) {
                feedAdapter.removeItem(feedItem);
                List<FeedItem> items = feedAdapter.getItems();
                if (appContext.feedCache != null && items != null) {
                    // Also removes the item from the list that getItems returns. List.remove does
                    // nothing if the adapter already removed it.
                    items.remove(feedItem);
                }
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, (view) -> undo(view));
                snackbar.show();
                mainActivity.updateAdView();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FeedArticleListFragment.this.reloadModules();
                    }
                }, 500);
            }
            resetAndHideRefresh();
            mainActivity.updateUnreadCounts();
        }

        private void undo(View view) {
            new DeleteItemTask(feedItem, false).execute();
        }
    }

    /**
     * Resolves the tapped item's feed to its module in the background and opens that module. The
     * module field shadows the fragment's own module.
     */
    public class OpenModuleTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public Module module;

        public OpenModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem feedItem = feedAdapter.getItem(position);
                if (feedItem == null || feedItem.getFeed() == null) {
                    return null;
                }
                // The feed comes from feedsById, so RefreshItemsTask must have filled the map
                // first. A feed that is not found leaves module null, and nothing opens.
                Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                if (feed != null) {
                    module = appContext.database.getModule(feed.getModuleId());
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

    }

}
