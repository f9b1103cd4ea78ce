package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.rugby.league.news.R;

import app.core.common.Constants.DisplayMode;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumItem.ItemType;
import app.core.data.forum.Topic;
import app.core.service.ForumService;
import app.core.service.ForumService.ActionResult;
import app.core.service.ForumService.LoadResult;
import app.core.util.BackgroundTask;
import app.core.util.BackgroundTask.TaskStatus;
import app.core.ui.ColorAdjuster;
import app.core.util.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimenUtils;
import app.core.util.ErrorLogger;
import app.model.ArticleTypes.ViewType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment is its own search-view listener, swipe-refresh listener and scroll callback, so the
 * search, pull and scroll gestures all land in the methods below.
 */
public class ForumTopicFragment extends Fragment
        implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks {
    /**
     * Its only use is to post the delayed stop of the refresh spinner in onRefresh.
     */
    public final Handler handler = new Handler();
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit checks it before collapsing the
     * view.
     */
    public MenuItem searchMenuItem = null;
    /**
     * Read from ARG_MODULE_ID and passed to every forumManager call, to the account-data lookup
     * and to the activities this screen launches.
     */
    public long moduleId;
    public ApplicationContext appContext;
    /**
     * Set only when ARG_FORUM_ID is present. Browse mode passes it to getTopics, and the new-topic
     * activity receives it.
     */
    public String forumId;
    /**
     * Shown in place of listView whenever there are no rows; the two views are always toggled in
     * opposite directions.
     */
    public TextView emptyView;
    public ObservableListView listView;
    /**
     * Stays null until the first successful load creates it in onPostExecute. The field outlives
     * the view, so onActivityCreated can reattach the same rows when the view is rebuilt.
     */
    public TopicAdapter adapter;
    /**
     * Cleared when a page comes back shorter than pageSize, or at once in StartedBy and RepliedBy,
     * which load everything in one call. Once false, the footer is removed and scrolling starts no
     * further loads until a full reload sets it again and puts the footer back.
     */
    public boolean hasMore = true;
    /**
     * True from onPreExecute until onPostExecute of a load, and the scroll listener starts no load
     * while it is set.
     */
    public boolean loading = false;
    /**
     * Index of the last page shown; -1 means none yet. doInBackground asks for page + 1, and
     * onPostExecute increments page only when data came back, so after the first success page is 0
     * and the next scroll asks for page 1.
     */
    public int page = -1;
    /**
     * Sent as the page size with every paged query. A page whose topic list has fewer entries than
     * this ends paging.
     */
    public int pageSize = 20;
    /**
     * Holds the most recent load. Reload paths start a new task only when this is null or
     * FINISHED, which keeps two loads from running at once.
     */
    public LoadTopicsTask loadTask;
    public int offset = 0;
    public com.appyet.data.Module module;
    public FloatingActionButton fab;
    /**
     * Becomes true only in Browse mode, in onCreateOptionsMenu. The scroll callbacks show or hide
     * the FAB only while it is true.
     */
    public boolean fabVisible = false;
    /**
     * The host activity, cast in onAttach; selectTopic reports chosen topics to it.
     */
    public OnTopicSelectedListener listener;
    /**
     * Loading footer, inflated in onActivityCreated while more pages may come, and removed or
     * re-added by onPostExecute as hasMore changes.
     */
    public View footerView;
    /**
     * Account data for moduleId, which supplies sign-in state, search and read-state support,
     * config and forum data.
     */
    public ForumAccountData forumInfo;
    public SearchView searchView;
    /**
     * userName and userId feed the Participated, StartedBy and RepliedBy queries; searchQuery
     * feeds the Search query.
     */
    public String userName;
    public String userId;
    public String searchQuery;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * 1 when a spacer header is added to the list, otherwise 0. List positions reported by the
     * click and long-press listeners are shifted by this amount before they index the adapter.
     */
    public int headerCount;
    /**
     * Blank spacer row added at the top of the list so that rows start below the action bar.
     */
    public View headerView;
    /**
     * Set only when the host is MainActivity; when it is null the scroll callbacks skip the
     * toolbar and player handling.
     */
    public MainActivity mainActivity;
    /**
     * Read from ARG_DISPLAY_MODE, and selects which query doInBackground runs.
     */
    public DisplayMode displayMode;

    /**
     * Resolves the actionBarSize theme attribute through the activity and returns its size in
     * pixels, or -1 when the attribute has no value. The TypedArray is recycled because these
     * arrays are pooled and must be returned after use.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        int[] attribute = new int[]{R.attr.actionBarSize};
        TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
        final int actionBarHeight = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return actionBarHeight;
    }


    /**
     * Takes a list position that counts the header row. ListView keeps child views only for rows
     * on screen, so the child index is the position minus the first visible position: with first
     * visible 5, position 7 maps to child 2. Returns null for rows that are off screen or when a
     * lookup throws.
     */
    public final View getVisibleChildView(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }
            final int childIndex = position - listView.getFirstVisiblePosition();
            return listView.getChildAt(childIndex);
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * The bar stays visible while the fade runs. ProgressHideListener sets it to GONE when the
     * animation ends, because a view animation does not change visibility. Nothing happens once
     * the fragment has no view.
     */
    public final void fadeOutProgress() {

        try {
            if (getView() != null) {
                ProgressBar pb = getView().findViewById(com.rugby.league.news.R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(
                        getActivity(),
                        com.rugby.league.news.R.anim.fade_out_fast);
                animation.setAnimationListener(new ProgressHideListener(pb));
                pb.startAnimation(animation);
            }
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    /**
     * Decides whether a forum shows its topics or a further forum list, and pushes the chosen
     * fragment onto the parent fragment's child back stack. commitAllowingStateLoss lets the
     * transaction go through even after the host has saved its state.
     */
    public void openForumTopics(Long moduleId, final String forumId, String topicId) {
        try {
            // A local that shadows the field, used only for the sub-forum scan below.
            final ForumAccountData forumInfo = appContext.forumManager.getAccountData(moduleId);

            final Forum forum = appContext.forumManager.getForum(moduleId, forumId);
            // An id the forum manager does not know opens nothing.
            if (forum == null) {
                return;
            }

            // Only non-category forums are scanned: hasSub becomes true when any forum in the
            // account names forumId as its parent.
            boolean hasSub = false;
            if (!forum.isCategory) {
                for (Forum f : forumInfo.forums) {
                    if (f.parentId.equals(forumId)) {
                        hasSub = true;
                        break;
                    }
                }
            }
            // && binds tighter than ||, so the topic list opens for a non-category forum with no
            // children, or whenever the topicId == forumId test holds; otherwise the forum browser
            // opens.
            if (!forum.isCategory && !hasSub || topicId == forumId) {
                //show topic of this forum
                final Fragment fragment = new ForumTopicFragment();

                final Bundle args = new Bundle();
                // The topic fragment reads ARG_ keys, while the browse fragment below reads
                // ForumId and ModuleId, so the two bundles use different keys.
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(args);

                // getParentFragment() must be non-null, so this works only while this fragment is
                // nested in another; otherwise the exception is caught and logged.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

                transaction.replace(com.rugby.league.news.R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");

                // Add the transaction to the back stack
                transaction.addToBackStack("ForumTopicFragment");

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            } else {
                final Fragment fragment = new ForumBrowseFragment();

                final Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

                transaction.replace(com.rugby.league.news.R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");

                // Add the transaction to the back stack
                transaction.addToBackStack("ForumBrowseFragment");

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter index, because callers have already subtracted headerCount. The topic id
     * passed on is "-1".
     */
    public final void openForumItem(int position) {
        try {
            ForumItem item = adapter.getItem(position);

            openForumTopics(moduleId, item.forumId, "-1");

        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    /**
     * Only topic rows act; forum rows and missing items return at once. The item is stored in
     * appState.selectedItem before the listener receives the module, forum and topic ids.
     */
    public final void selectTopic(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item == null || item.type != ItemType.Topic) {
                return;
            }
            appContext.appState.selectedItem = item;
            listener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    /**
     * Needs searchView to be set first, as onCreateOptionsMenu does. Searchable info comes from
     * the host activity's component, and both query and close events come back to this fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(com.rugby.league.news.R.string.search));

            SearchManager sm = (SearchManager)
                    appContext.getSystemService(Context.SEARCH_SERVICE);
            if (sm != null) {
                SearchableInfo info = sm.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter index. Only topic rows are shared: the URL comes from
     * ForumService.getTopicUrl, and the text is the title, a blank line and the URL, offered
     * through a chooser. Errors are caught as well as exceptions, and both are logged.
     */
    public final void shareTopic(int position) {
        try {
            ForumItem item = adapter.getItem(position);

            if (item == null) {
                return;
            }

            if (item.type != ItemType.Topic) {
                return;
            }

            String url = ForumService.getTopicUrl(forumInfo, item.topicId, item.title, item.forumId, item.isAnnouncement);

            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getString(com.rugby.league.news.R.string.share)));

        } catch (Exception ex) {

            ErrorLogger.log(ex);
        } catch (Error ex) {

            ErrorLogger.logError(ex);
        }
    }

    /**
     * Shows the bar at once, with no animation. Before the view exists, getView() is null, and the
     * exception is caught and logged.
     */
    public final void showProgress() {
        try {
            ProgressBar pb = getView().findViewById(com.rugby.league.news.R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    /**
     * Receives the raw list position, because getVisibleChildView needs it, and subtracts
     * headerCount for the adapter. With one header, a long press on list position 3 changes the
     * icon of child row 3 and toggles adapter item 2. The icon shows the new state before the
     * request runs; the task flips the flag back on failure and redraws.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem item = adapter.getItem(position - headerCount);

            if (item.isSubscribed) {
                ImageView subImage = getVisibleChildView(position).findViewById(com.rugby.league.news.R.id.subscribe_icon);
                subImage.setVisibility(View.GONE);
            } else {
                ImageView subImage = getVisibleChildView(position).findViewById(com.rugby.league.news.R.id.subscribe_icon);
                subImage.setVisibility(View.VISIBLE);
            }

            new SubscribeToggleTask(position - headerCount).execute();
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        } catch (Error ex) {

            ErrorLogger.logError(ex);
        }
    }

    /**
     * Returning false leaves closing to the SearchView's default behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Typing does nothing; only a submitted query acts.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    // Submitting a query opens the forum search screen
    @Override
    public boolean onQueryTextSubmit(String query) {
        final Intent i = new Intent(appContext, ForumSearchActivity.class);
        i.putExtra("ARG_MODULE_ID", moduleId);
        i.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(i);

        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }

        // true tells the SearchView the submit was handled, so it starts no search of its own.
        return true;
    }

    @Override
    public void onRefresh() {

        // Stop the refresh animation after one second
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                swipeRefresh.setRefreshing(false);
            }

        }, 1000);
        // A pull while a load is running only spins the indicator. In Subscribed mode,
        // resetSubscribed is called on the forum manager before the reload.
        if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumManager.resetSubscribed(moduleId);
            }
            if (adapter != null) {
                // With the adapter emptied and both views hidden, onPreExecute sees zero rows and
                // shows the central progress bar.
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // These two values make the new task fetch page 0 and let scrolling page again.
            page = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Runs after onCreateView, so getView() is already the inflated layout. Missing arguments
     * throw, and the outer catch logs the error and leaves the screen unset.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final Bundle args = getArguments();

            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");

            module = appContext.database.getModule(moduleId);
            forumInfo = appContext.forumManager.getAccountData(moduleId);

            // A missing mode leaves displayMode null. No query branch then matches, topics and
            // forums stay null, and the empty view is shown.
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            View topView = getView();

            emptyView = topView.findViewById(com.rugby.league.news.R.id.empty);
            listView = topView.findViewById(com.rugby.league.news.R.id.list);
            // Recomputed each time the view is built. Only these two host types get the spacer,
            // whose height is the action bar plus dpToPx(4 + offSet): the action bar plus 54 dp
            // under MainActivity and plus 4 dp under the search activity.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int offSet = 0;
                if (getActivity() instanceof MainActivity) {
                    offSet = 50;
                } else {
                    offSet = 0;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(appContext, 4 + offSet)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            // Routes up and down scroll gestures to onUpOrCancelMotionEvent, which moves the FAB
            // and toolbar.
            listView.setScrollViewCallbacks(this);

            fab = topView.findViewById(com.rugby.league.news.R.id.float_action_button);
            try {
                // Has its own try, so a bad colour string from the theme leaves the FAB's default
                // colours and the rest of setup still runs. The pressed colour is the normal
                // colour shaded by 0.2.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorAdjuster.shade(
                        Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor),
                        0.2));
            } catch (Exception ex) {

                ErrorLogger.log(ex);
            }
            // fabVisible keeps its value across view rebuilds, so a view rebuilt from the back
            // stack restores the earlier FAB state here; on first creation the value is still
            // false.
            if (fabVisible) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users who are not signed in go to sign-in, which returns no result.
                    // Signed-in users open the new-topic screen with request code 4, which
                    // onActivityResult handles.
                    if (!forumInfo.isSignedIn()) {
                        Intent forumAuth = new Intent(appContext, ForumSignInActivity.class);
                        forumAuth.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(forumAuth);
                    } else {
                        Intent i = new Intent(appContext, ForumNewTopicActivity.class);
                        i.putExtra("ARG_MODULE_ID", moduleId);
                        i.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(i, 4);
                    }
                }
            });

            // Both views stay hidden until a load, or a reattached adapter, decides which one
            // shows.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long-press menus for list rows are built in onCreateContextMenu and handled in
            // onContextItemSelected.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(com.rugby.league.news.R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(com.rugby.league.news.R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list positions count the header row. Subtracting headerCount gives the
                    // adapter index: with one header, a tap on list position 1 opens adapter item
                    // 0.
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    // Header and footer rows carry no item, so a tap on the spacer or the loading
                    // footer returns here.
                    if (item == null) {
                        return;
                    }
                    if (item.type == ItemType.Forum) {
                        openForumItem(position - headerCount);
                    } else {
                        selectTopic(position - headerCount);
                    }
                }
            });
            // Starts the next page when the last row is on screen. totalItemCount includes the
            // header and footer, so with first visible 15, 6 visible and 21 in total, 15 + 6 == 21
            // and a load starts. A null loadTask, a task still running or the loading flag blocks
            // it.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            if (!loading && loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED) {
                                loadTask = new LoadTopicsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

            });

            // The footer is added only while more pages may come, so a rebuilt view after paging
            // ended gets no footer.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(com.rugby.league.news.R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // When the view is rebuilt and the task is finished, the existing adapter is
            // reattached and either the list or the empty view is shown. A task that is still
            // running shows its own results in onPostExecute, and only a null task starts a new
            // load.
            if (loadTask != null) {
                if (loadTask.getStatus() == TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A finished task without an adapter means no page ever loaded, so the
                        // empty view shows.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 matches the new-topic launches from the FAB and the menu. Result code
        // Activity.RESULT_FIRST_USER triggers a full reload from page 0.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    /**
     * The host activity must implement OnTopicSelectedListener; otherwise attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu picks are offered to each fragment in turn, so a fragment the user cannot
        // see returns false and lets another handle it.
        if (!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            if (item.getItemId() == com.rugby.league.news.R.id.menu_toggle_subscribe) {
                // toggleSubscribe gets the raw list position, while shareTopic below gets the
                // position minus headerCount.
                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == com.rugby.league.news.R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == com.rugby.league.news.R.id.menu_jump_to_original_post) {

                return true;
            } else if (item.getItemId() == com.rugby.league.news.R.id.menu_jump_to_first_unread) {

                return true;
            } else if (item.getItemId() == com.rugby.league.news.R.id.menu_jump_to_most_recent) {

                return true;
            }
            return super.onContextItemSelected(item);
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Enables this fragment's options menu and caches the host. The application object must be an
     * ApplicationContext, or the cast fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Uses the row's title as the menu header; forum rows have no title, so they get no header.
     * The subscribe entry is hidden for users who are not signed in.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);


        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumItem item = adapter.getItem(info.position - headerCount);

            String topicTitle = item.title;
            if (topicTitle != null) {
                menu.setHeaderTitle(topicTitle);
            }
            getActivity().getMenuInflater().inflate(com.rugby.league.news.R.menu.forum_topic_context_menu, menu);

            MenuItem toggleItem = menu.findItem(com.rugby.league.news.R.id.menu_toggle_subscribe);
            if (!forumInfo.isSignedIn()) {
                toggleItem.setVisible(false);
            }
        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    /**
     * Search is offered only when the user is signed in or the account allows search, and only
     * under MainActivity, which is the one place the SearchView is wired up. New-thread and the
     * FAB appear only in Browse mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(com.rugby.league.news.R.menu.forum_topic_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(com.rugby.league.news.R.id.menu_search);
            if (appContext.settings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (forumInfo.isSignedIn() || forumInfo.canSearch()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            final MenuItem refreshMenuItem = menu.findItem(com.rugby.league.news.R.id.menu_refresh);
            final MenuItem newThreadMenuItem = menu.findItem(com.rugby.league.news.R.id.menu_new_thread);
            newThreadMenuItem.setVisible(displayMode == DisplayMode.Browse);

            // The FAB must already be set by onActivityCreated; otherwise the exception is caught
            // and logged.
            fabVisible = (displayMode == DisplayMode.Browse);
            if (fabVisible) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // A white contrast colour means the action bar is dark, so the icons are tinted white;
            // otherwise they use grey600.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(com.rugby.league.news.R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);
                newThreadMenuItem.setIcon(com.rugby.league.news.R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThreadMenuItem, R.color.white);

                searchMenuItem.setIcon(com.rugby.league.news.R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(com.rugby.league.news.R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, com.rugby.league.news.R.color.grey600);
                newThreadMenuItem.setIcon(com.rugby.league.news.R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThreadMenuItem, com.rugby.league.news.R.color.grey600);

                searchMenuItem.setIcon(com.rugby.league.news.R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, com.rugby.league.news.R.color.grey600);
            }

            // The options-menu subscribe entry is always hidden here; subscribing happens through
            // the row context menu.
            MenuItem toggleItem = menu.findItem(com.rugby.league.news.R.id.menu_toggle_subscribe);
            toggleItem.setVisible(false);

        } catch (Exception ex) {

            ErrorLogger.log(ex);
        }
    }

    /**
     * Inflated with a null root, so the layout's root layout_ attributes are not applied against a
     * parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(com.rugby.league.news.R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * New-thread follows the same sign-in rule as the FAB. Refresh repeats onRefresh's reload
     * without the spinner. Either way the superclass result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == com.rugby.league.news.R.id.menu_new_thread) {
            if (!forumInfo.isSignedIn()) {
                Intent forumAuth = new Intent(appContext, ForumSignInActivity.class);
                forumAuth.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(forumAuth);
            } else {
                Intent i = new Intent(appContext, ForumNewTopicActivity.class);
                i.putExtra("ARG_MODULE_ID", moduleId);
                i.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(i, 4);
            }
        } else if (itemId == com.rugby.league.news.R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.resetSubscribed(moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Re-enables refresh each time the menu is prepared for display.
        menu.findItem(com.rugby.league.news.R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks the current screen for tracking. When the host has an app_bar_search view, tapping it
     * expands the search action view, and the view is visible only under search mode 2. The menu
     * is made visible again.
     */
    @Override
    public void onResume() {
        super.onResume();

        appContext.screenTracker.setCurrentView(ViewType.FeedArticleView);
        final TextView appUpperBar = getActivity().findViewById(com.rugby.league.news.R.id.app_bar_search);
        if (appUpperBar != null) {
            appUpperBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.settings.getSearchMode() == 2) {
                appUpperBar.setVisibility(View.VISIBLE);
            } else {
                appUpperBar.setVisibility(View.GONE);
            }
        }
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //handle the scroll events

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * UP hides and DOWN shows, acting only when the current state differs. The FAB moves only
     * while fabVisible is true, and the MainActivity toolbar and media player move together with
     * it.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && fab.isHidden()) {
                fab.show(true);
            }
        }

        if (mainActivity != null) {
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
    }

    /**
     * The pull indicator is pushed below the action bar plus 50 dp: with a 168 px bar and 50 dp =
     * 150 px, topOffset is 318, so it travels from startMargin + 318 to 318 + endMargin. Both the
     * list and the empty view accept the pull, so refresh also works on an empty screen.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //set up refresh layout
        swipeRefresh = view.findViewById(com.rugby.league.news.R.id.swipe_container);

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int start = getResources().getDimensionPixelSize(com.rugby.league.news.R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(com.rugby.league.news.R.dimen.swipe_refresh_progress_bar_end_margin);
        int topOffset = getActionBarHeight() + DimenUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, start + topOffset, topOffset + end);
        swipeRefresh.setSwipeableChildren(com.rugby.league.news.R.id.list, com.rugby.league.news.R.id.empty);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.rugby.league.news.R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.rugby.league.news.R.color.main_background_light));
        }
    }

    /**
     * Implemented by the host activity; selectTopic calls it with the tapped topic's ids.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Each instance runs one page load. doInBackground fills the result fields below, and
     * onPostExecute reads them on the UI thread, which is why a new task is made for every load.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public List<Topic> pinnedTopics;
        public List<Topic> announcementTopics;
        public List<Topic> topics;
        public List<Forum> forums;
        /**
         * Only the StartedBy and RepliedBy branches change success and errorMessage, from their
         * LoadResult; every other mode keeps true.
         */
        public boolean success = true;
        public String errorMessage;

        public LoadTopicsTask() {
        }

        @Override
        public void onPreExecute() {
            // The central bar is shown only for an empty list; later pages rely on the footer row
            // instead.
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgress();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The first load asks for page 0, because page starts at -1.
                int pageNo = page + 1;

                // Config and forum data are loaded only when missing. Before forum data loads, a
                // sign-in with the stored username and password runs if the manager has no
                // session.
                if (forumInfo.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                if (forumInfo.forumData == null) {
                    if (!appContext.forumManager.hasSession()) {
                        String username = appContext.preferences.getForumUsername(forumInfo);
                        String password = appContext.preferences.getForumPassword(forumInfo);

                        appContext.forumManager.signIn(username, password);
                    }
                    appContext.forumManager.loadForumData(moduleId);
                }

                if (displayMode == DisplayMode.Browse) {
                    // Page 0 of Browse also fetches the pinned and announcement lists, which
                    // onPostExecute puts ahead of the regular topics.
                    if (pageNo == 0) {
                        pinnedTopics = appContext.forumManager.getTopics(moduleId, forumId, pageNo, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, pageNo, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, pageNo, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    // Subscribed mode pages its topics. On page 0 it also syncs and reads the
                    // subscribed forums, which become forum rows above the topics.
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, pageNo, pageSize);
                    if (pageNo == 0) {
                        appContext.forumManager.syncSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, pageNo, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, pageNo, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, pageNo, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // StartedBy and RepliedBy fetch everything in one call with no page number,
                    // copy the result's data, success flag and message, and clear hasMore.
                    LoadResult<List<Topic>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    LoadResult<List<Topic>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, pageNo, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                // Any exception turns into false, which onPostExecute reports with the generic
                // error toast.
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // The load is over whatever its outcome, so infinite scroll may start the next one.
                loading = false;

                // A fragment that is no longer added has no usable views or resources, so the
                // results are dropped.
                if (!isAdded()) {
                    return;
                }

                // Reports a failed LoadResult with the server's message, when there is one, and
                // keeps any rows already shown.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter == null || adapter.getCount() <= 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    fadeOutProgress();
                    return;
                }

                // false here means an exception in doInBackground. A generic error is shown, and
                // rows already listed are kept.
                if (result == null || !result) {
                    Toast.makeText(getActivity(), getString(com.rugby.league.news.R.string.standard_error_message), Toast.LENGTH_LONG)
                            .show();
                    if (adapter == null || adapter.getCount() <= 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    fadeOutProgress();
                    return;
                }

                // Nothing came back: page is not advanced, so the next attempt asks for the same
                // page again.
                if (topics == null && forums == null) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgress();
                    return;
                }

                page++;

                // Each pinned topic is inserted at index 0, which reverses their order, and the
                // announcements below also go to index 0, ahead of the pinned ones. Pinned [P1,
                // P2], announcements [A1, A2] and topics [T1] become [A2, A1, P2, P1, T1]. Deleted
                // entries are skipped.
                if (page == 0 && pinnedTopics != null && pinnedTopics.size() > 0) {
                    for (Topic topic : pinnedTopics) {
                        if (topic.isDeleted) {
                            continue;
                        }
                        topic.isSticky = true;
                        topics.add(0, topic);
                    }
                }

                if (page == 0 && announcementTopics != null && announcementTopics.size() > 0) {
                    for (Topic topic : announcementTopics) {
                        if (topic.isDeleted) {
                            continue;
                        }
                        topic.isAnnouncement = true;
                        topics.add(0, topic);
                    }
                }

                // Forum rows go first in this page's items, ahead of the topic rows.
                List<ForumItem> forumItems = new ArrayList<ForumItem>();
                //load forum list into list
                if (forums != null && forums.size() > 0) {
                    for (Forum forum : forums) {
                        ForumItem item = new ForumItem();
                        item.type = ItemType.Forum;
                        item.forumId = forum.id;
                        item.forumName = forum.name;
                        item.forumDescription = forum.description;
                        item.hasNewPost = forum.hasNewPost;
                        item.forumLogoUrl = forum.logoUrl;
                        forumItems.add(item);
                    }
                }

                // Copies each Topic field by field into a ForumItem marked as a topic row.
                for (Topic topic : topics) {
                    ForumItem item = new ForumItem();
                    item.type = ItemType.Topic;
                    item.forumId = topic.forumId;
                    item.topicId = topic.topicId;
                    item.title = topic.title;
                    item.isSticky = topic.isSticky;
                    item.isAnnouncement = topic.isAnnouncement;
                    item.isClosed = topic.isClosed;
                    item.isDeleted = topic.isDeleted;
                    item.replyCount = topic.replyCount;
                    item.hasNewPost = topic.hasNewPost;
                    item.viewCount = topic.viewCount;
                    item.authorName = topic.authorName;
                    item.authorDisplayName = topic.authorDisplayName;
                    item.authorUserName = topic.authorUserName;
                    item.likeCount = topic.likeCount;
                    item.lastPostDate = topic.lastPostDate;
                    item.postDate = topic.postDate;
                    item.shortContent = topic.shortContent;
                    item.avatarUrl = topic.avatarUrl;
                    item.isSubscribed = topic.isSubscribed;
                    item.isApproved = topic.isApproved;
                    item.canStick = topic.canStick;
                    item.canDelete = topic.canDelete;
                    item.canClose = topic.canClose;

                    item.canMove = topic.canMove;
                    item.canRename = topic.canRename;
                    item.canApprove = topic.canApprove;
                    item.canBan = topic.canBan;
                    forumItems.add(item);
                }

                // The first page creates the adapter. Its last argument is the layout for topic
                // rows, chosen by theme, and getView never calls the superclass, so the layout
                // given to ArrayAdapter is not inflated. Later pages are appended, and a rebuilt
                // list that lost its adapter gets it back.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new TopicAdapter(appContext, com.rugby.league.news.R.layout.forum_topic, forumItems,
                                com.rugby.league.news.R.layout.forum_topic_item_card_dark);
                    } else {
                        adapter = new TopicAdapter(appContext, com.rugby.league.news.R.layout.forum_topic, forumItems,
                                com.rugby.league.news.R.layout.forum_topic_item_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(forumItems);

                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }
                // The size includes the pinned and announcement topics inserted above. A Browse
                // page 0 with 15 regular and 3 pinned topics has 18 entries, which is below 20, so
                // paging stops.
                if (topics.size() < pageSize) {
                    hasMore = false;
                }

                // Keeps the footer in step with hasMore: it is removed once paging ends and added
                // back after a reload turns paging on again.
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                } else if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                if (page == 0) {
                    // Only a fresh first page scrolls back to the first row below the header;
                    // appended pages leave the scroll position alone.
                    listView.setSelectionAfterHeaderView();
                }

                fadeOutProgress();
            } catch (Exception ex) {

                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Renders forum rows and topic rows as two separate view types, so ListView recycles each kind
     * only into rows of the same kind.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {
        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int layoutResId;

        public TopicAdapter(Context context, int textViewResourceId,
                            List<ForumItem> objects, int layoutId) {
            super(context, textViewResourceId, objects);

            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutId;

            inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Reads through the fragment's adapter field, which is this instance once
            // onPostExecute has assigned it. ListView requires the returned ordinal to be below
            // getViewTypeCount's 2.
            ForumItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView belongs to the same view type, so its tagged ViewHolder has
            // the fields this branch fills.
            if (getItemViewType(position) == ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(com.rugby.league.news.R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(com.rugby.league.news.R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();

                        holder.browseIcon = convertView.findViewById(R.id.icon);
                        holder.browseTitle = convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);
                    holder.browseTitle.setText(item.forumName);
                    if (appContext.themeManager.isDarkTheme()) {

                        // A forum is dimmed to the footer colour only when the account tracks read
                        // state, the user is signed in and the forum has no new posts; otherwise
                        // it uses the title colour.
                        if (forumInfo.supportsReadState()
                                && forumInfo.isSignedIn() && !item.hasNewPost) {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_dark_footer));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_dark_footer));
                        } else {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_dark_title));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_dark_title));
                        }
                    } else {

                        if (forumInfo.supportsReadState()
                                && forumInfo.isSignedIn() && !item.hasNewPost) {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_light_footer));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_light_footer));
                        } else {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_light_title));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {

                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    ViewHolder holder;

                    if (convertView == null) {
                        // Topic rows use the theme layout chosen when the adapter was created.
                        convertView = inflater.inflate(layoutResId, null, false);

                        holder = new ViewHolder();

                        holder.topicTitle = convertView.findViewById(com.rugby.league.news.R.id.topictitle);
                        holder.replyCount = convertView.findViewById(com.rugby.league.news.R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(com.rugby.league.news.R.id.reply_icon);
                        holder.breaker1 = convertView.findViewById(com.rugby.league.news.R.id.breaker);
                        holder.likeCount = convertView.findViewById(com.rugby.league.news.R.id.like_num);
                        holder.likeIcon = convertView.findViewById(com.rugby.league.news.R.id.like_icon);
                        holder.breaker3 = convertView.findViewById(com.rugby.league.news.R.id.breaker3);
                        holder.viewCount = convertView.findViewById(com.rugby.league.news.R.id.view_num);
                        holder.viewIcon = convertView.findViewById(com.rugby.league.news.R.id.view_icon);
                        holder.breaker2 = convertView.findViewById(com.rugby.league.news.R.id.breaker2);
                        holder.subscribeIcon = convertView.findViewById(com.rugby.league.news.R.id.subscribe_icon);
                        holder.topicAuthor = convertView.findViewById(com.rugby.league.news.R.id.topicauthor);
                        holder.shortContent = convertView.findViewById(com.rugby.league.news.R.id.shortcontent);
                        holder.topicTime = convertView.findViewById(com.rugby.league.news.R.id.topictime);
                        holder.userIcon = convertView.findViewById(com.rugby.league.news.R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(com.rugby.league.news.R.id.topic_sticky);
                        holder.announceIcon = convertView.findViewById(com.rugby.league.news.R.id.topic_ann);
                        holder.closeIcon = convertView.findViewById(com.rugby.league.news.R.id.close);
                        holder.forumTitleLayout = convertView.findViewById(com.rugby.league.news.R.id.forumtitle_lay);
                        holder.forumTitle = convertView.findViewById(com.rugby.league.news.R.id.forumtitle);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }


                    ForumItem item = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {

                        if (forumInfo.supportsReadState()
                                && forumInfo.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_dark_title));
                        }
                    } else {
                        if (forumInfo.supportsReadState()
                                && forumInfo.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(
                                    com.rugby.league.news.R.color.theme_light_title));
                        }
                    }
                    // The strike-through flag is set or cleared on every bind, because a recycled
                    // row may still carry it from a deleted topic.
                    if (item.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags()
                                & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.topicTitle.setText(item.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_dark_footer));

                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(
                                com.rugby.league.news.R.color.theme_light_footer));
                    }
                    // The author falls back from authorName to authorDisplayName to
                    // authorUserName, and shows an empty string when all three are null.
                    String senderName = item.authorName;
                    if (senderName == null) {
                        senderName = item.authorDisplayName;
                    }
                    if (senderName == null) {
                        senderName = item.authorUserName;
                    }
                    if (senderName == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(senderName);
                    }

                    // Zero or negative counts hide the number and its icon. breaker3 follows the
                    // like count.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // lastPostDate is preferred over postDate. A date from today shows only the
                    // time, an older one shows the date, and both use the default time zone; with
                    // no date the field stays visible but empty.
                    Date topicDate = item.lastPostDate;
                    if (topicDate == null) {
                        topicDate = item.postDate;
                    }
                    if (topicDate != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(topicDate, new Date())) {
                            holder.topicTime
                                    .setText(DateUtils.formatTime(appContext, topicDate, TimeZone.getDefault()));
                        } else {
                            holder.topicTime
                                    .setText(DateUtils.formatDate(appContext, topicDate, TimeZone.getDefault()));
                        }
                    } else {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is loaded into the image view; otherwise a themed
                    // default avatar is shown.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(com.rugby.league.news.R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(com.rugby.league.news.R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }

                    // The separators depend on how many of replies, views and time are visible.
                    // Because topicTime is made visible in both branches above, replies 5 with
                    // views 0 gives a count of 2 and shows only breaker2, both counts shown gives
                    // 3 and shows both breakers, and a count of 1 leaves both hidden.
                    holder.breaker1.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int validCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        validCount++;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        validCount++;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        validCount++;
                    }
                    if (validCount == 3) {
                        holder.breaker1.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (validCount == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE
                                && holder.viewCount.getVisibility() == View.VISIBLE
                                && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker1.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker1.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Drawn from the item's flag, so after SubscribeToggleTask flips the flag
                    // back, notifyDataSetChanged redraws the correct icon.
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {

                    ErrorLogger.log(ex);
                }
            }
            return convertView;
        }

    }

    /**
     * One holder class serves both row kinds: forum rows fill only the browse fields, and topic
     * rows fill the rest.
     */
    public class ViewHolder {
        public TextView browseTitle;
        public ImageView browseIcon;

        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView topicTime;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView replyCount;
        public TextView viewCount;
        public TextView likeCount;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;
        public ImageView subscribeIcon;
        public ImageView replyIcon;
        public ImageView viewIcon;
        public ImageView likeIcon;
        public ImageView breaker1;
        public ImageView breaker2;
        public ImageView breaker3;
    }

    /**
     * position is an adapter index, already adjusted for the header. The flag on the shared
     * ForumItem is flipped before the request, and it stays flipped on success.
     */
    public class SubscribeToggleTask extends BackgroundTask<Void, Void, ActionResult> {
        public int position;
        public ForumItem topic;

        public SubscribeToggleTask(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showProgress();

            try {
                // Only topic rows can be subscribed, so a missing item or a forum row cancels the
                // task.
                topic = adapter.getItem(position);
                if (topic == null || topic.type != ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {

                ErrorLogger.log(ex);
            }
        }

        @Override
        public ActionResult doInBackground(Void... params) {
            try {
                // The flag flips before the request, so the row already reflects the new state; a
                // null return from a thrown request is handled in onPostExecute.
                if (topic.isSubscribed) {
                    topic.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
                } else {
                    topic.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
                }
            } catch (Exception ex) {

                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ActionResult result) {
            // The progress bar that onPreExecute showed is faded out whatever the outcome.
            fadeOutProgress();
            // A null result means the request threw. The server's message is preferred over the
            // generic error text, and the flag flipped for the request is put back.
            if (result == null || !result.success) {
                topic.isSubscribed = !topic.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(com.rugby.league.news.R.string.standard_error_message), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Hides the progress bar when the fade-out ends; without it, the bar would come back fully
     * visible after the animation.
     */
    public class ProgressHideListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
