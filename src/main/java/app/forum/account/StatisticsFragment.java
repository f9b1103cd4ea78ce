/*
 * Shows a forum account's statistics as a list inside a card, loading them off the UI thread.
 * onCreate stores the application context. onActivityCreated reads the module id, looks up the
 * account, hides both the stats card and the empty view, and starts a LoadStatsTask. The refresh
 * menu item and an activity result with request code 111 start the task again. The task loads the
 * account when it has no statsData, fetches the stats, turns each non-null count into a labelled,
 * formatted entry, and then fills a StatsListCard or shows the empty view, fading the progress bar
 * out at the end.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.rugby.league.news.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import app.core.model.StatEntry;
import app.core.data.forum.ForumAccountData;
import app.core.model.forum.ForumStats;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumService;
import app.core.util.BackgroundTask;
import app.core.util.MenuIconTinter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Every nested class reads appContext and the fragment's resources, so they are inner classes that
 * depend on this fragment instance.
 */
public class StatisticsFragment extends Fragment {
    /**
     * Set in onCreate and read by onCreateView, the menu code and every nested class, so onCreate
     * must run before any of them.
     */
    public ApplicationContext appContext;

    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated; it keys both the account lookup
     * and the stats load.
     */
    public long moduleId;

    public ForumAccountData account;
    public CardViewNative statsCard;
    public TextView emptyView;
    /**
     * Holds the most recent load; only the refresh handler checks its status, while the other two
     * entry points start a new task without checking.
     */
    public LoadStatsTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View rootView;
        // Both layouts are inflated without a parent, so the root's layout parameters are not
        // resolved against container.
        if (appContext.themeManager.isDarkTheme()) {
            rootView = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            rootView = inflater.inflate(R.layout.forum_statistics_light, null);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload; resultCode and data are ignored.
        if (requestCode == 111) {
            loadTask = new LoadStatsTask();
            loadTask.execute();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The card and empty view are looked up through the activity, so the fragment's layout
        // must already be attached to it at this point.
        super.onActivityCreated(savedInstanceState);
        // Get arguments
        moduleId = getArguments().getLong("ARG_MODULE_ID");

        // Get account
        account = appContext.forumManager.getAccountData(moduleId);

        // View
        statsCard = getActivity().findViewById(R.id.card_statistics_stats);
        // Both views start hidden so neither is visible before the task decides which one applies.
        statsCard.setVisibility(View.GONE);
        emptyView = getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // Data
        loadTask = new LoadStatsTask();
        // Each call creates a new task object, which also replaces any earlier reference held in
        // loadTask.
        loadTask.execute();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        this.setHasOptionsMenu(true);
        // The cast requires the application object to be an ApplicationContext; appContext stays
        // unset if this throws.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            final MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            // The icon is the same in both branches; only the tint changes: white when white
            // contrasts with the action bar background, grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            // Errors are logged so the menu still appears with its default icon.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Data
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadStatsTask();
                    loadTask.execute();
                }
                break;
        }
        // The refresh case falls through to the superclass result instead of returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the options menu, including refresh, visible again whenever the fragment resumes.
        setMenuVisibility(true);
    }

    /**
     * Fades the progress bar out and lets ProgressFadeListener hide it at the end; nothing happens
     * if the fragment view is gone.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressFadeListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Any exception, for example from a missing view, is logged instead of being thrown.
     */
    public final void showProgress() {
        try {
            ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /// <summary>
    ///     Task to refresh stats
    /// </summary>
    public class LoadStatsTask extends BackgroundTask<Void, Void, ForumService.LoadResult<ForumStats>> {
        /**
         * Runs on the UI thread before the background work, so the bar is shown even for a quick
         * load.
         */
        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public ForumService.LoadResult<ForumStats> doInBackground(Void... args) {
            // The account is loaded first only when it has no statsData yet. Any exception is
            // logged and turned into a null result, which onPostExecute treats the same as a
            // failed load.
            try {
                // Check if stats exist
                if (account.statsData == null) {
                    // Load stats
                    appContext.forumManager.loadAccount(moduleId);
                }

                // Read stats
                return appContext.forumManager.getStats(moduleId);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.LoadResult<ForumStats> result) {
            // A result that arrives after the fragment is detached is dropped, including the
            // hideProgress call.
            if (!isAdded())
                return;

            // A null result, a failed flag or missing data all show the empty view; a toast
            // appears only when the result carries a non-empty message.
            if (result == null || !result.success || result.data == null) {
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (result != null && result.message != null && result.message.length() > 0)
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
            } else {
                // Map Items to Stats
                final DecimalFormat df = new DecimalFormat();

                // The six counts are checked in a fixed order (threads, posts, members, active,
                // online, guests), and each non-null one becomes a row, so rows keep that order.
                final List<StatEntry> items = new ArrayList<>();
                if (result.data.totalThreads != null) {
                    final StatEntry item = new StatEntry();
                    item.label = getString(R.string.total_threads);
                    // The default DecimalFormat uses the device locale's grouping; in an English
                    // locale 1234567 becomes "1,234,567".
                    item.value = df.format(result.data.totalThreads);
                    items.add(item);
                }

                if (result.data.totalPosts != null) {
                    final StatEntry item = new StatEntry();
                    item.label = getString(R.string.total_posts);
                    item.value = df.format(result.data.totalPosts);
                    items.add(item);
                }

                if (result.data.totalMembers != null) {
                    final StatEntry item = new StatEntry();
                    item.label = getString(R.string.total_members);
                    item.value = df.format(result.data.totalMembers);
                    items.add(item);
                }

                if (result.data.activeMembers != null) {
                    final StatEntry item = new StatEntry();
                    item.label = getString(R.string.active_members);
                    item.value = df.format(result.data.activeMembers);
                    items.add(item);
                }

                if (result.data.totalOnline != null) {
                    final StatEntry item = new StatEntry();
                    item.label = getString(R.string.total_online);
                    item.value = df.format(result.data.totalOnline);
                    items.add(item);
                }

                if (result.data.guestOnline != null) {
                    final StatEntry item = new StatEntry();
                    item.label = getString(R.string.guest_online);
                    item.value = df.format(result.data.guestOnline);
                    items.add(item);
                }

                // Even a successful load shows the empty view when all six counts are null.
                if (items.size() > 0) {

                    // A new card is built for every load instead of updating the old one.
                    final StatsListCard card = new StatsListCard(appContext);
                    // Items are set before the card is attached, because initChildren() iterates over them
                    // and would fail on null.
                    card.setItems(items);

                    // Setup card
                    if (statsCard.getCard() == null) {
                        // The first load attaches a card; later loads replace it in the existing
                        // view.
                        statsCard.setCard(card);
                    } else {
                        statsCard.replaceCard(card);
                    }

                    // Make card visible
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // Runs after both the success and the failure paths, so the bar fades out either way.
            hideProgress();

        }

        /**
         * The task never publishes progress, so this is intentionally empty.
         */
        @Override
        public void onProgressUpdate(Void... v) {
        }
    }

    /// <summary>
    ///     Listener for when progress is done
    /// </summary>
    public class ProgressFadeListener implements Animation.AnimationListener {
        /**
         * The bar to hide once the fade-out ends.
         */
        public ProgressBar bar;

        public ProgressFadeListener(ProgressBar bar) {
            this.bar = bar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Setting GONE at the end of the fade keeps the bar from taking layout space after it
            // becomes transparent.
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Rows come from items through initChildren, which runs when setItems calls init(); the header
     * comes from initCardHeader.
     */
    public class StatsListCard extends CardWithList {

        public List<StatEntry> items;
        public List<ListObject> rowItems;

        public StatsListCard(Context context) {
            super(context);
        }


        /**
         * No extra card setup is needed; all content comes from the header and the child rows.
         */
        @Override
        public void initCard() {
        }

        @Override
        public int getChildLayoutId() {
            // Row layouts follow the same dark or light choice as the fragment layout.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }


        @Override
        public List<ListObject> initChildren() {

            // The row list is rebuilt on every call, and each row gets the same outline icon.
            rowItems = new ArrayList<>();

            // Add stats
            for (StatEntry item : items) {
                StatsRowItem listObject = new StatsRowItem(this);
                listObject.label = item.label;
                listObject.value = item.value;
                listObject.iconRes = R.drawable.label_variant_outline;
                rowItems.add(listObject);
            }

            return rowItems;
        }


        @Override
        public CardHeader initCardHeader() {
            // The header gets only a title; its icon follows the empty-url rule in
            // setupInnerViewElements.
            StatsHeaderCard header = new StatsHeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }


        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            // convertView is expected to be inflated from the getChildLayoutId layout, which holds
            // these three ids.
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            // Retrieve the current row object
            StatsRowItem item = (StatsRowItem) object;

            // Assign values
            label.setText(item.label);
            // A 25-character value shows its first 19 characters plus "...", 22 characters in all;
            // values of 20 characters or fewer show whole, and tapping a row shows the full value.
            if (item.value.length() > 20) {
                value.setText(item.value.substring(0, 19) + "...");
            } else {
                value.setText(item.value);
            }

            icon.setImageResource(item.iconRes);
            // The icon takes the value text colour so it follows the theme without a separate
            // colour resource.
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        /**
         * Stores the list and then calls init(), which builds the header and calls initChildren
         * over this list.
         */
        public void setItems(List<StatEntry> items) {
            this.items = items;
            init();
        }

        /**
         * Fills a header layout that has an optional image and a themed title.
         */
        public class StatsHeaderCard extends CardHeader {

            public String imageUrl;

            public StatsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // Set bitmap image url
                if (view != null) {
                    // Ico
                    SimpleDraweeView icon = view.findViewById(R.id.card_header_ico);
                    // A null or empty imageUrl hides the icon. Otherwise a Fresco controller loads
                    // the image, reusing the view's old controller with animation autoplay off,
                    // and any error is logged.
                    if (icon != null) {
                        if (TextUtils.isEmpty(imageUrl))
                            icon.setVisibility(View.GONE);
                        else {
                            try {
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
                                        .setAutoPlayAnimations(false).setOldController(icon.getController())
                                        .build();
                                icon.setController(controller);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }

                        }
                    }

                    // Title
                    TextView title = view.findViewById(R.id.card_header_title);
                    // mTitle is the value passed to setTitle in initCardHeader.
                    if (title != null) {
                        title.setText(mTitle);
                        // The title colour follows the theme, since the header layout is shared by
                        // both themes.
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }

            }

        }

        /// <summary>
        ///     Stats item
        /// </summary>
        public class StatsRowItem extends DefaultListObject {
            /**
             * Copied from a StatEntry in initChildren; value is the formatted count.
             */
            public String label;
            public String value;
            public int iconRes;

            /**
             * The click listener is registered at construction, so every row built in initChildren
             * responds to taps.
             */
            public StatsRowItem(Card card) {
                super(card);
                this.setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        StatsRowItem item = (StatsRowItem) object;
                        // The toast shows the full value, including any part cut off in
                        // setupChildView.
                        Toast.makeText(appContext, item.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
