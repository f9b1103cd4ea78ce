/*
 * Runs the start screen. A background DrawerTask lists the subscribed modules with their unread
 * counts into the drawer, and choosing a row replaces the fragment in main_content_frame with a
 * forum browser, an account screen or an article list. Counts are reread on every resume, on every
 * matching broadcast while the screen is in front, and after an item is marked read. Fragments
 * drive the toolbar, tab strip and player through the public methods, and they register through
 * setCurrentFragment and setActivityCallback so that back presses reach them first. A fresh start
 * also begins a sync and opens the first drawer entry.
 */
package com.appyet.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rugby.league.news.R;

import java.util.ArrayList;
import java.util.List;

import app.core.ThemeHelper;
import app.core.callback.MainActivityCallback;
import app.core.data.forum.ForumItem;
import app.core.service.ForumService;
import app.core.util.BackgroundTask;
import app.core.util.ErrorLogger;
import app.dialog.ReloadListener;
import app.feed.FeedArticleListFragment;
import app.feed.adapter.AdapterOptions;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseHostFragment;
import app.forum.account.ForumTopicFragment;
import app.model.ArticleTypes;

/**
 * The start screen: a drawer of the configuration's modules with their unread counts, the chosen
 * module's screen in main_content_frame, the toolbar, the player bottom sheet and the ad bar.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.OnFeedItemsRequestListener,
        ForumTopicFragment.OnTopicSelectedListener {
    public static final String CONTENT_TAG = "ContentFrameFragment";
    public static final int REQUEST_SIGN_IN = 3;
    public static final int REQUEST_SIGN_UP = 7;

    /**
     * Filled only by DrawerTask.onPostExecute. Each entry's toString gives the row's title.
     */
    public ArrayAdapter<DrawerEntry> drawerAdapter;
    private ApplicationContext appContext;
    private DrawerLayout drawer;
    private AppBarLayout appBarLayout;
    private View tabStrip;
    private View adView;
    private View bottomSheet;
    /**
     * Set by the fragment in front. Back asks it first when it is a ReloadListener.
     */
    private Fragment currentFragment;
    /**
     * Asked about back after currentFragment; it may stay null.
     */
    private MainActivityCallback activityCallback;
    private final AdapterOptions adapterOptions = new AdapterOptions();
    /**
     * Records the state the toolbar is moving to, not where the animation has reached.
     */
    private boolean toolbarShown = true;
    /**
     * Set once anything has been shown, so later drawer reloads never open the first entry over
     * the user's choice.
     */
    private boolean contentShown;

    /** A sync or download ended: the unread counts may have changed. */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUnreadCounts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to the app's ApplicationContext, which holds the
        // database, settings, managers and helpers used throughout.
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        tabStrip = findViewById(R.id.home_tab_pager_tab);
        adView = findViewById(R.id.ad_view);
        bottomSheet = findViewById(R.id.bottom_sheet_frame);
        drawer = findViewById(R.id.drawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        toggle.syncState();
        ThemeHelper.update(this);
        // The search view shows only when the search mode setting equals 2; any other value hides
        // it.
        findViewById(R.id.app_bar_search).setVisibility(appContext.settings.getSearchMode() == 2 ? View.VISIBLE : View.GONE);

        ListView drawerList = findViewById(R.id.drawer_list);
        drawerAdapter = new DrawerAdapter(this);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener((parent, view, position, id) -> openEntry(drawerAdapter.getItem(position)));

        updateAdView();
        // A non-null bundle means the activity is being recreated, for example after rotation, so
        // the sync is not started again.
        if (savedInstanceState == null) {
            appContext.syncManager.sync(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(appContext.DOWNLOAD_ACTION);
        // On API 33 and up the receiver is registered as not exported, so broadcasts from other
        // apps cannot reach it; the flag constant exists only from that version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        // Counts can change while the screen is away, so each resume rereads them and the drawer.
        reloadDrawer();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(downloadReceiver);
        super.onPause();
    }

    /** Back closes the drawer, else lets the screen in front step back first, else leaves it. */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        // The fragment gets the back press only if it is a ReloadListener that is still attached
        // and returns true.
        boolean handled = currentFragment instanceof ReloadListener && currentFragment.isAdded()
                && ((ReloadListener) currentFragment).onBackPressed();
        // The activity's default back runs only when neither the fragment nor the callback claims
        // the press.
        if (!handled && (activityCallback == null || !activityCallback.onBackPressed())) {
            super.onBackPressed();
        }
    }

    /** Sign-in (3) and sign-up (7) return here: the account screen shows the new state. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment content = getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
        if ((requestCode == REQUEST_SIGN_IN || requestCode == REQUEST_SIGN_UP) && content instanceof ForumAccountFragment) {
            // Because the content is a ForumAccountFragment, reloadModule goes to openAccount,
            // which rebuilds the account screen without rereading the drawer.
            reloadModule(false, false, ((ForumAccountFragment) content).moduleId);
        }
    }

    public AdapterOptions getAdapterOptions() {
        return adapterOptions;
    }

    public void setActivityCallback(MainActivityCallback callback) {
        activityCallback = callback;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setTabStripVisibility(int visibility) {
        tabStrip.setVisibility(visibility);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /** Shows the toolbar at once, with the app's name as title. */
    public void resetToolbar() {
        // Cancelling first stops a running hide or show slide from moving the bar again after the
        // reset.
        appBarLayout.animate().cancel();
        appBarLayout.setTranslationY(0);
        toolbarShown = true;
        getSupportActionBar().setTitle(R.string.app_name);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    /** Slides the app bar up out of sight, then runs onHidden (may be null). */
    public void hideToolbar(Runnable onHidden) {
        toolbarShown = false;
        // Moving up by exactly the bar's height puts it just off the top; the end action runs only
        // when the 200 ms slide finishes.
        appBarLayout.animate().translationY(-appBarLayout.getHeight()).setDuration(200).withEndAction(onHidden).start();
    }

    /** Slides the app bar back down, then runs onShown (may be null). */
    public void showToolbar(Runnable onShown) {
        toolbarShown = true;
        appBarLayout.animate().translationY(0).setDuration(200).withEndAction(onShown).start();
    }

    public boolean isPlayerExpanded() {
        return BottomSheetBehavior.from(bottomSheet).getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /** Collapses the player sheet to its bar, hides the bar too when hidePlayer, then runs onCollapsed. */
    public void collapsePlayer(Runnable onCollapsed, boolean hidePlayer) {
        // onCollapsed runs straight after the state change is requested, not after the sheet has
        // finished moving.
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (hidePlayer) {
            appContext.mediaHelper.hidePlayer();
        }
        if (onCollapsed != null) {
            onCollapsed.run();
        }
    }

    /** The ad bar stand-in shows while the app is not the paid version. */
    public void updateAdView() {
        // The view is hidden when isPro is true and shown otherwise; this is checked at creation
        // and whenever this is called.
        adView.setVisibility(appContext.isPro ? View.GONE : View.VISIBLE);
    }

    public void updateUnreadCounts() {
        // The counts come from the drawer reload, which rereads every module rather than one
        // count.
        reloadDrawer();
    }

    /** Reads the modules and their unread counts again; at first start it opens the first module. */
    public void reloadDrawer() {
        // Each call starts a new task; if two overlap, each clears and refills the adapter, so the
        // one that finishes last wins.
        new DrawerTask().execute();
    }

    /**
     * Opens the module again; when its account screen is shown, that screen is opened again.
     */
    public void reloadModule(boolean reloadDrawer, boolean addToBackStack, long moduleId) {
        if (reloadDrawer) {
            reloadDrawer();
        }
        // While the account screen is in front, that screen is rebuilt instead of the module's
        // list.
        if (getSupportFragmentManager().findFragmentByTag(CONTENT_TAG) instanceof ForumAccountFragment) {
            openAccount(moduleId);
            return;
        }
        // An id with no stored module leaves the screen unchanged.
        Module module = appContext.database.getModule(moduleId);
        if (module != null) {
            openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, false);
        }
    }

    /**
     * Shows the module's screen in main_content_frame: the forum browser for a Forum module, else
     * the article list.
     */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean closeDrawer) {
        Fragment fragment;
        Bundle args = new Bundle();
        // Only a Forum type gets the browser. Every other type, including Media, gets the article
        // list with a display type from toDisplayType.
        if ("Forum".equals(type)) {
            fragment = new ForumBrowseHostFragment();
        } else {
            fragment = new FeedArticleListFragment();
            args.putString("DisplayType", toDisplayType(type));
        }
        // Both screens read their module under the key ModuleId.
        args.putLong("ModuleId", moduleId);
        fragment.setArguments(args);
        showContent(fragment, addToBackStack);
        if (closeDrawer) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    public void openAccount(long moduleId) {
        Fragment fragment = new ForumAccountFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(args);
        showContent(fragment, false);
    }

    /**
     * Passes Media, FeedGroup and FeedQuery through unchanged. Any other type maps to Module, so
     * Media gives Media while other feed types give Module.
     */
    private static String toDisplayType(String moduleType) {
        switch (moduleType) {
            case "Media":
            case "FeedGroup":
            case "FeedQuery":
                return moduleType;
            default:
                return "Module";
        }
    }

    private void showContent(Fragment fragment, boolean addToBackStack) {
        contentShown = true;
        FragmentManager fm = getSupportFragmentManager();
        // Popping with a null name and INCLUSIVE empties the whole back stack, so a top-level
        // switch leaves no older screens under it. The pop is queued before the replace, so it
        // runs first.
        if (!addToBackStack) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The content always goes in under CONTENT_TAG, which back handling, activity results and
        // DrawerTask use to find the current screen.
        FragmentTransaction ft = fm.beginTransaction().replace(R.id.main_content_frame, fragment, CONTENT_TAG);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    private void openEntry(DrawerEntry entry) {
        drawer.closeDrawer(GravityCompat.START);
        setToolbarTitle(entry.title);
        // Account is tested first because account rows also carry a module; a row with no module
        // is the Download view, opened as an article list with display type Download.
        if (entry.account) {
            openAccount(entry.module.getModuleId());
        } else if (entry.module == null) {
            Fragment fragment = new FeedArticleListFragment();
            Bundle args = new Bundle();
            args.putString("DisplayType", "Download");
            fragment.setArguments(args);
            showContent(fragment, false);
        } else {
            openModule(entry.module.getType(), entry.module.getModuleId(), entry.module.getGuid(), false, false);
        }
    }

    /**
     * An item with an enclosure in a Media module plays in the player; any other opens in the
     * article screen. Either way a stored item is marked read (a preview's items are not stored:
     * their ids are only list positions).
     */
    @Override
    public void onFeedItemSelected(List<FeedItem> items, Module module, ArticleTypes.ArrangeType arrangeType, String searchTerm,
                                   int pageIndex, boolean reachedEnd, int position, Long moduleId) {
        FeedItem item = items.get(position);
        // A null entry at the position does nothing, and it is not marked read.
        if (item == null) {
            return;
        }
        // Preview items have no stored rows, so marking them read would write against list
        // positions.
        if (arrangeType != ArticleTypes.ArrangeType.Preview) {
            new MarkReadTask(item).execute();
        }
        // Playing needs all three: a known module, of type Media, with an item that has an
        // enclosure link. Otherwise the item opens as an article.
        if (module != null && "Media".equals(module.getType()) && item.getEnclosureLink() != null) {
            appContext.mediaHelper.play(this, item);
            return;
        }
        Intent intent = new Intent(this, ArticleActivity.class);
        intent.putExtra(ArticleActivity.EXTRA_TITLE, item.getTitle());
        // The description goes in as the article's HTML content; ArticleActivity shows an empty
        // body when it is null.
        intent.putExtra(ArticleActivity.EXTRA_CONTENT, item.getDescription());
        startActivity(intent);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    /** Opens the topic's web address; the forum screens that list topics share this. */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        try {
            ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
            // The forum item chosen last, stored in the shared app state, supplies the title and
            // the announcement flag. With none chosen, the title is null and the flag false.
            ForumItem item = appContext.appState.selectedItem;
            String url = ForumService.getTopicUrl(appContext.forumManager.getAccountData(moduleId), topicId,
                    item != null ? item.title : null, forumId, item != null && item.isAnnouncement);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /** A drawer row: a module, the account screen of a forum module, or (no module) the Download view. */
    public static class DrawerEntry {
        public final Module module;
        /**
         * True for the second row of a forum module, which opens that module's account screen.
         */
        public final boolean account;
        public final String title;
        /**
         * Zero for forum rows and the Download row; DrawerAdapter then shows no count.
         */
        public final int unreadCount;

        public DrawerEntry(Module module, boolean account, String title, int unreadCount) {
            this.module = module;
            this.account = account;
            this.title = title;
            this.unreadCount = unreadCount;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    private static class DrawerAdapter extends ArrayAdapter<DrawerEntry> {
        DrawerAdapter(Context context) {
            // The base adapter inflates drawer_item and writes each entry's toString, the title,
            // into drawer_item_title.
            super(context, R.layout.drawer_item, R.id.drawer_item_title, new ArrayList<>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Rows are recycled, so the count is written every time; a zero count must clear any
            // number left from an earlier row.
            int count = getItem(position).unreadCount;
            ((TextView) view.findViewById(R.id.drawer_item_count)).setText(count > 0 ? String.valueOf(count) : "");
            return view;
        }
    }

    private class DrawerTask extends BackgroundTask<Void, Void, List<DrawerEntry>> {
        @Override
        public List<DrawerEntry> doInBackground(Void... params) {
            List<DrawerEntry> entries = new ArrayList<>();
            try {
                // Runs off the main thread. Rows follow the database's module order, and forum
                // modules take two rows each.
                for (Module module : appContext.database.getModules()) {
                    // Unsubscribed modules get no row.
                    if (!module.isSubscribed()) {
                        continue;
                    }
                    if ("Forum".equals(module.getType())) {
                        entries.add(new DrawerEntry(module, false, module.getName(), 0));
                        entries.add(new DrawerEntry(module, true, getString(R.string.drawer_account, module.getName()), 0));
                    } else {
                        // Only non-forum modules have their unread count read from the database.
                        entries.add(new DrawerEntry(module, false, module.getName(), appContext.database.getUnreadCount(module.getModuleId())));
                    }
                }
                // The Download view lists the downloaded enclosures; it has no module.
                if (appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
                    entries.add(new DrawerEntry(null, false, getString(R.string.drawer_downloads), 0));
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return entries;
        }

        @Override
        public void onPostExecute(List<DrawerEntry> entries) {
            drawerAdapter.clear();
            drawerAdapter.addAll(entries);
            FragmentManager fm = getSupportFragmentManager();
            // The first row opens automatically only when nothing has been shown yet, the activity
            // is alive, its state is not saved (a commit then would throw), no content fragment
            // was restored, and the list has rows.
            if (!contentShown && !isDestroyed() && !fm.isStateSaved() && fm.findFragmentByTag(CONTENT_TAG) == null && !entries.isEmpty()) {
                openEntry(entries.get(0));
            }
        }
    }

    private class MarkReadTask extends BackgroundTask<Void, Void, Void> {
        private final FeedItem item;

        MarkReadTask(FeedItem item) {
            this.item = item;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Runs off the main thread. A failed write is only logged, and the counts are
                // still refreshed afterwards.
                appContext.database.setIsRead(item, true);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            updateUnreadCounts();
        }
    }
}
