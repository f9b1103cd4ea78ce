/*
 * Shows a forum module's conversations as a paged list with a refresh action and a compose action.
 * onActivityCreated wires the list with a spacer header as tall as the action bar, a click
 * handler, an end-of-list scroll trigger and a loading footer. It then starts
 * LoadConversationsTask, unless an earlier finished task left an adapter to reattach. Each task
 * run fetches page page+1 of pageSize items off the main thread; on success it increments page,
 * appends the rows to ConversationAdapter and drops the footer once a short page arrives. Refresh
 * and a successful new-conversation result reset paging and load again, and selecting a row hands
 * the conversation to the host activity through ConversationSelectionListener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rugby.league.news.R;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumConversation;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimenUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumService;
import app.core.util.BackgroundTask;
import app.core.util.MenuIconTinter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationFragment extends Fragment {
    // Container Activity must implement this interface
    public interface ConversationSelectionListener {
        /**
         * Receives the module id and the chosen conversation's id; onAttach requires the host
         * activity to implement this.
         */
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    public ApplicationContext appContext;

    /**
     * Rows requested per page; a page that returns fewer rows than this marks the end of the list.
     */
    public int pageSize = 20;

    public TextView emptyView;
    public ListView listView;
    /**
     * Index of the last page loaded, -1 before any. The task requests page + 1 and increments this
     * only on success, so a failed load retries the same page.
     */
    public int page = -1;
    /**
     * Cleared once a short page arrives; while false the footer is removed and scrolling starts no
     * more loads.
     */
    public boolean hasMore = true;
    public View footerView;

    public ConversationAdapter adapter;
    /**
     * Current or last load task. Scroll loading and refresh start a new one only when this task is
     * FINISHED.
     */
    public LoadConversationsTask loadTask;
    public ForumConversationFragment.ConversationSelectionListener listener;
    /**
     * Checked by the scroll listener before it starts a load, and set to false after each
     * successful page.
     */
    public boolean loading = false;

    public long moduleId;
    public ForumAccountData forumModule;

    /**
     * Resolves the theme's actionBarSize attribute to pixels; returns -1 when the theme does not
     * define it, because -1 is the default passed to getDimensionPixelSize.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        int[] attribute = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, attribute);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Starts a fast fade-out whose listener sets the bar GONE when it ends; does nothing if the
     * fragment has no view.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar pb = getView().findViewById(R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new ProgressFadeListener(pb));
                pb.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The spacer header sits at position 0, so subtracting one maps a list position to an adapter
     * row: a tap on the first conversation arrives as position 1 and reads item 0.
     */
    public final void openConversation(int position) {
        int index = position - 1;
        // Ignore clicks on the loading footer or when nothing is loaded
        if (adapter == null || index < 0 || index >= adapter.getCount())
            return;
        ForumConversation conversation = adapter.getItem(index);
        // The full conversation is stored in shared app state; the listener itself receives only
        // the module id and the conversation id.
        appContext.appState.selectedConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    /**
     * Unlike fadeOutProgress, this does not check for a missing view; the resulting exception is
     * caught and logged.
     */
    public final void showProgress() {
        try {
            ProgressBar pb = getView().findViewById(R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar ab = activity.getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            // Get the module Id
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            // Account data for this module, used later to check sign-in before composing.
            forumModule = appContext.forumManager.getAccountData(moduleId);
            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView = view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // The header pads the top of the list by the action bar height plus 2 dp. setClickable
            // makes the header consume its own taps.
            View headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(appContext, 2.0F)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    if (hasMore) {
                        // Loads the next page when the last visible item is the last item in the
                        // list, with header and footer counted. For example, with 20 rows plus
                        // header and footer, totalItemCount is 22, so loading starts once
                        // firstVisibleItem + visibleItemCount reaches 22.
                        if (visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !loading)
                            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                loadTask = new LoadConversationsTask();
                                loadTask.execute();
                            }
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // The footer is added before any adapter is set. hasMore outlives the view, so a view
            // recreated after the last page was loaded gets no footer.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // Run task
            if (loadTask != null) {
                // A finished task from an earlier view means the rows are already held in the
                // fields, so the adapter is reattached without fetching. A task still running
                // updates the new list through the listView field when it finishes.
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
                        // No adapter after a finished task means no page was ever loaded, so the
                        // empty text is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: nothing has been requested yet, so page 0 is fetched.
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8 matches the request code used when starting the new-conversation screen. Only result
        // code Activity.RESULT_FIRST_USER triggers a reload.
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_FIRST_USER) {

                // Clear current list
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Resetting page to -1 makes the next task fetch page 0 again; the cleared adapter
                // is refilled by addAll rather than replaced.
                page = -1;
                hasMore = true;

                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host activity that does not implement the listener fails at attach time rather
            // than at the first row tap.
            listener = (ForumConversationFragment.ConversationSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which adds the refresh and compose items.
        setHasOptionsMenu(true);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuNewConversation = menu.findItem(R.id.menu_new_conversation);
            // Icons are tinted white on a dark action bar, and grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuRefresh, R.color.white);
                menuNewConversation.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewConversation, R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);
                menuNewConversation.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewConversation, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the layout's root element are not
        // resolved against a container.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A refresh is ignored while a load is still running; otherwise the list is
                // cleared and paging restarts from page 0.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // Clear current list
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    hasMore = true;
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_conversation:
                // Composing requires sign-in: without it, the sign-in screen opens instead and no
                // result is awaited. The compose screen is started through the activity, so the
                // result for request code 8 is delivered to the activity's onActivityResult.
                if (!forumModule.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh stays enabled even while a load runs; onOptionsItemSelected does the in-progress
        // check instead.
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Binds ForumConversation items to card rows. layoutResId selects the dark or light card.
     * Because getView is overridden, the resource id passed to the superclass is not used for
     * inflation.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        public ApplicationContext context;
        public List<ForumConversation> conversations;
        public LayoutInflater inflater;
        public int layoutResId;

        public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> objects, int resId) {
            super(context, textViewResourceId, objects);
            this.context = (ApplicationContext) context.getApplicationContext();
            // Holds the same list that ArrayAdapter wraps, so clear and addAll on the adapter are
            // seen through conversations in getView.
            conversations = objects;
            this.layoutResId = resId;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            try {
                ConversationViewHolder holder = null;
                // Rows are recycled with their view holder stored as the tag. Each field set below
                // must therefore be set on every path, or a recycled row keeps the previous
                // conversation's value.
                if (convertView == null) {
                    view = inflater.inflate(layoutResId, null, false);
                    holder = new ConversationViewHolder();
                    holder.authorView = view.findViewById(R.id.conversationauthor);
                    holder.timeView = view.findViewById(R.id.conversationtime);
                    holder.titleView = view.findViewById(R.id.conversationtitle);
                    holder.contentView = view.findViewById(R.id.shortcontent);
                    holder.avatarView = view.findViewById(R.id.usericon);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ConversationViewHolder) view.getTag();
                }

                ForumConversation conversation = conversations.get(position);

                String username = null;
                String usericon = null;
                if (conversation.authorDetails != null) {
                    // authorDetails is keyed by author name. Each entry is a map whose "username"
                    // arrives as raw bytes, decoded with the platform default charset, while
                    // "icon_url" is already a String.
                    if (conversation.authorDetails.containsKey(conversation.authorName)) {
                        HashMap authorDetails = (HashMap) conversation.authorDetails.get(conversation.authorName);
                        if (authorDetails.containsKey("icon_url")) {
                            usericon = (String) authorDetails.get("icon_url");
                        }

                        if (authorDetails.containsKey("username")) {
                            username = new String((byte[]) authorDetails.get("username"));
                        }
                    }
                }

                // Without an icon, the theme's default avatar replaces a recycled row's picture.
                if (usericon != null && usericon.length() > 0) {
                    Uri uri = Uri.parse(usericon);
                    DraweeController controller = Fresco
                            .newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.avatarView.getController())
                            .build();
                    holder.avatarView.setController(controller);
                } else {
                    if (context.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }
                // Falls back to the raw author name when no decoded username was found.
                if (username == null) {
                    username = conversation.authorName;
                }
                holder.authorView.setText(username);
                Date date = conversation.date;
                if (date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show a time and older ones a date, both in the
                    // device's default time zone.
                    if (DateUtils.isSameDay(date, new Date()))
                        holder.timeView.setText(DateUtils.formatTime(context, date, TimeZone.getDefault()));
                    else
                        holder.timeView.setText(DateUtils.formatDate(context, date, TimeZone.getDefault()));
                } else {
                    // A missing date clears the text but keeps the view visible, so a recycled row
                    // does not show another conversation's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (context.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                }
                // An empty or missing title collapses the title view instead of leaving a blank
                // line.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // Exceptions while binding are logged and the partly bound row is still returned.
                ErrorLogger.log(ex);
            }

            return view;
        }
    }

    /**
     * Caches a row's child views so getView looks them up only when the row is first inflated.
     */
    public class ConversationViewHolder {
        public SimpleDraweeView avatarView;
        public TextView authorView;
        public TextView titleView;
        public TextView timeView;
        public TextView contentView;
    }

    /**
     * Fetches one page off the main thread; onPreExecute and onPostExecute update the fragment's
     * views and paging fields.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumService.LoadResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public ForumService.LoadResult<ConversationPage> doInBackground(Void... params) {
            try {
                // Only computes the next page number; page itself changes in onPostExecute, so a
                // failed or dropped result leaves it as it was.
                int newPage = page + 1;
                return appContext.forumManager.getConversations(moduleId, newPage, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // A null result on any exception sends onPostExecute into its error branch with the
            // standard message.
            return null;
        }

        @Override
        public void onPostExecute(ForumService.LoadResult<ConversationPage> result) {
            // A result that arrives after the fragment was detached is dropped without changing
            // page or any views.
            if (!isAdded())
                return;

            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // The first success moves page from -1 to 0. The first result's list becomes the
                // adapter's backing list, and later pages are appended to it.
                page++;
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // With pageSize 20, a response of 7 rows sets hasMore to false and removes the
                // footer. A response of exactly 20 keeps the footer, and an empty next page then
                // ends paging.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                } else if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(footerView);
                }

                if (adapter != null && adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // After the first page, including after a reset, the list scrolls back to the
                // first row below the header.
                if (page == 0)
                    listView.setSelectionAfterHeaderView();

                loading = false;

                fadeOutProgress();
            } else {
                // On failure a toast shows the server's message, or the standard one if the
                // server sent none. The list is hidden only when it holds no rows yet.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String errorMsg = getString(R.string.standard_error_message);
                if (result != null && result.message != null && result.message.length() > 0)
                    errorMsg = result.message;

                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }

            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... progress) {

        }
    }

    /**
     * Hides the progress bar once its fade-out finishes; the animation alone would leave the bar
     * in the layout.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }
}
