/*
 * Shows a forum module's account screen as two list cards: one with account actions such as sign
 * in, sign up, messages, conversations, profile and sign out, and one with forum pages such as
 * people and statistics. The fragment reads its module id from its arguments and takes that
 * module's account data from the forum manager. It then runs LoadAccountTask, which loads the
 * config, signs in with stored credentials when there is no session, and loads the user off the UI
 * thread before building both cards. The cards read the shared account object while they build
 * their headers and rows, so they reflect whatever state the last load left. The options menu
 * offers refresh and a search view, and sign-out wipes stored credentials before a background task
 * ends the session.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.core.data.forum.ForumAccountData;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.core.util.BackgroundTask;
import app.core.util.MenuIconTinter;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rugby.league.news.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Application object cast in onCreate; it holds the forum manager, preferences and theme
     * manager that every later callback and inner class uses, so nothing may run before onCreate.
     */
    public ApplicationContext appContext;
    /**
     * Found in onCreateOptionsMenu and null until the menu has been built, which is why
     * onQueryTextSubmit checks it before collapsing.
     */
    public MenuItem searchMenuItem = null;
    /**
     * Action view of searchMenuItem, assigned only when search is shown, so it stays null for
     * guests without search.
     */
    public SearchView searchView;
    /**
     * Both card views start hidden in onActivityCreated and become visible only in
     * LoadAccountTask.onPostExecute, after they have a card.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * The most recent load; the refresh item reads its status so a tap during a running load does
     * not start a second one.
     */
    public LoadAccountTask loadTask;
    /**
     * Shared account state for moduleId: the load fills its config and user, the cards and click
     * handlers read it, and sign-out sets its user to null.
     */
    public ForumAccountData account;
    /**
     * Read from the ARG_MODULE_ID argument and passed as ARG_MODULE_ID to every activity this
     * fragment starts.
     */
    public long moduleId;

    /**
     * Runs after onCreate, so appContext is set. The fragment must be created with an arguments
     * bundle holding ARG_MODULE_ID; getLong returns 0 when the key is absent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        moduleId = bundle.getLong("ARG_MODULE_ID");

        // Read once; every later load, card build and sign-out works on this same reference, so
        // changes to its config and user appear in the next card build.
        account = appContext.forumManager.getAccountData(moduleId);

        accountCard = getView().findViewById(R.id.card_account);
        // Hidden so that no empty card frame shows while the first load is running.
        accountCard.setVisibility(View.GONE);

        forumCard = getView().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // First load; it shows the progress bar, fetches what is missing and then builds both
        // cards.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    /**
     * Request code 111 starts a fresh load so the cards pick up any change made by the returning
     * activity; unlike refresh, it does not check whether a load is already running.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected on this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Reads account, so it depends on onActivityCreated having set it; the whole body sits in a
     * try, so a missing item or unset account is logged and the menu is left as inflated.
     * LoadAccountTask calls invalidateOptionsMenu when done, so this runs again once config and
     * user are loaded.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        //Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search is shown when guests may search or the user is signed in, and only inside
            // MainActivity. Otherwise the refresh item is hidden and the icons are not tinted.
            if ((account.isGuestSearchEnabled() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchMenuItem.setVisible(true);

                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();

                // The tint of both icons follows the contrast color of the theme's action bar
                // background: white when the contrast color is white, grey600 for anything else.
                if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The layout is picked by theme and inflated with a null parent, so it is not attached here
     * and the container does not resolve the root's layout parameters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        if (appContext.themeManager.isDarkTheme()) {
            view = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_account_light, null);
        }

        return view;
    }

    /**
     * Refresh starts a new load only when none has run yet or the last one has finished; any other
     * item falls through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes this fragment's menu items visible again whenever it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    /**
     * Called from LoadAccountTask.onPreExecute on the UI thread; if the view or bar is missing,
     * the exception is logged instead of thrown.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fades the bar out rather than hiding it at once; ProgressHideListener sets it GONE when the
     * fade ends. The getView check skips the fade when the fragment no longer has a view.
     */
    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progress = getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called from onCreateOptionsMenu right after searchView is assigned. If the search service is
     * unavailable, searchable info is skipped and the view still works through the listeners set
     * below.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Searchable info is looked up for the host activity's component, not for this
                // fragment.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // This fragment handles submit, text change and close, so the three callbacks below
            // decide what the search view does.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens the search activity for this module with the typed query, then collapses the action
     * view so the bar returns to its icon. Returning true tells SearchView the query was handled,
     * so it does not run its own default submit action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Returning false leaves text changes to SearchView's default handling; nothing happens per
     * keystroke.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Returning false keeps SearchView's default close behavior of clearing the text and
     * iconifying.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Pre and post steps touch views on the UI thread; the middle step makes the forum manager
     * calls. The result is true when those calls finish without an exception, but onPostExecute
     * does not read it and builds the cards either way from whatever account state exists.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Config and user are fetched only when missing. After one good load, a refresh
                // just rebuilds the cards from what is held, until sign-out sets user back to
                // null.
                if (account.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                if (account.user == null) {
                    // Stored credentials are used only when the manager has no session; loadUser
                    // then runs whether or not sign-in was attempted.
                    if (!appContext.forumManager.hasSession()) {
                        String username = appContext.preferences.getForumUsername(account);
                        String password = appContext.preferences.getForumPassword(account);

                        appContext.forumManager.signIn(username, password);
                    }
                    appContext.forumManager.loadUser(moduleId);
                }
            } catch (Exception ex) {
                // Any exception in the config, sign-in or user step skips the remaining steps and
                // yields false.
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The task can finish after the fragment is detached; without this check getActivity
            // and getString below could fail.
            if (!isAdded()) {
                return;
            }

            // A new card is built on every load, so rows and header match the current sign-in
            // state; init builds the header and rows through the overrides below.
            AccountMenuCard accountMenuCard = new AccountMenuCard(appContext);
            accountMenuCard.init();
            // getCard is null only until the first load completes. Later loads, from refresh or
            // onActivityResult, pass the new card to replaceCard instead of setCard.
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountMenuCard);
            } else {
                accountCard.replaceCard(accountMenuCard);
            }
            accountCard.setVisibility(View.VISIBLE);

            // The forum card follows the same build, set-or-replace and show steps as the account
            // card.
            ForumMenuCard forumMenuCard = new ForumMenuCard(appContext);
            forumMenuCard.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(forumMenuCard);
            } else {
                forumCard.replaceCard(forumMenuCard);
            }
            forumCard.setVisibility(View.VISIBLE);

            // The progress bar fades only after both cards are visible.
            hideProgressBar();
            // The search item's visibility reads the config and user loaded here.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Started from the sign-out confirmation after the account's user and stored credentials have
     * already been cleared on the UI thread.
     */
    public class ClearAccountTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Holds the value returned by the forum manager's signOut call.
         */
        public boolean signedOut;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The server sign-out runs first and its result is kept in signedOut. The local session
            // is cleared after it.
            signedOut = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.clearSession();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * A view animation does not change the view's visibility, so without this the bar would
     * reappear once the fade ends; setting GONE at the end keeps it hidden.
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
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Built fresh on every load; the header and rows are taken from account as it stands when init
     * runs, and items is rebuilt on each initChildren call.
     */
    public class AccountMenuCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public AccountMenuCard(Context context) {
            super(context);
        }

        /**
         * Row layout follows the theme; ForumMenuCard uses the same light and dark pair.
         */
        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            return R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Username and avatar are shown only when signed in with a non-empty username. Otherwise
         * the title is the generic Account string and avatarUrl stays unset, so the header shows
         * the themed default avatar.
         */
        @Override
        public CardHeader initCardHeader() {
            AccountMenuHeader header = new AccountMenuHeader(getContext());

            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                header.setTitle(account.user.userName);
                header.avatarUrl = account.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }

            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<>();

            if (!account.isSignedIn()) {
                AccountMenuItem signInItem = new AccountMenuItem(this);
                signInItem.title = getString(R.string.sign_in);
                signInItem.action = "SIGNIN";
                signInItem.iconRes = R.drawable.account_outline;
                items.add(signInItem);
            }

            if (!account.isSignedIn() && account.isSignUpEnabled()) {
                AccountMenuItem signUpItem = new AccountMenuItem(this);
                signUpItem.title = getString(R.string.sign_up);
                signUpItem.action = "SIGNUP";
                signUpItem.iconRes = R.drawable.account_outline;
                items.add(signUpItem);
            }

            if (account.isSignedIn() && account.isMessagesEnabled()) {
                AccountMenuItem messageItem = new AccountMenuItem(this);
                messageItem.title = getString(R.string.messages);
                messageItem.action = "MESSAGE";
                messageItem.iconRes = R.drawable.message_text_outline;
                items.add(messageItem);
            }

            if (account.isSignedIn() && account.isConversationsEnabled()) {
                AccountMenuItem conversationItem = new AccountMenuItem(this);
                conversationItem.title = getString(R.string.conversations);
                conversationItem.action = "CONVERSATION";
                conversationItem.iconRes = R.drawable.message_text_outline;
                items.add(conversationItem);
            }

            if (account.isSignedIn()) {
                AccountMenuItem profileItem = new AccountMenuItem(this);
                profileItem.title = getString(R.string.profile);
                profileItem.action = "PROFILE";
                profileItem.iconRes = R.drawable.account_outline;
                items.add(profileItem);
            }

            if (account.isSignedIn()) {
                AccountMenuItem signOutItem = new AccountMenuItem(this);
                signOutItem.title = getString(R.string.sign_out);
                signOutItem.action = "SIGNOUT";
                signOutItem.iconRes = R.drawable.logout_variant;
                items.add(signOutItem);
            }

            return items;
        }

        /**
         * The icon takes the text color of row_value, so icon and value text share the themed
         * color.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject cardObject, View convertView, ViewGroup parent) {
            // convertView is used directly and must carry the row layout of getChildLayoutId.
            TextView title = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);
            AccountMenuItem item = (AccountMenuItem) cardObject;

            title.setText(item.title);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        /**
         * Left empty; all content comes from the header and child overrides.
         */
        @Override
        public void initCard() {
        }

        /**
         * Row holder; title, value and icon fill the row in setupChildView, and action picks the
         * click branch. The listener is bound in the constructor, so every row built in
         * initChildren is clickable.
         */
        public class AccountMenuItem extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public int iconRes;
            public String action;

            public AccountMenuItem(Card parentCard) {
                super(parentCard);
                bindClickListener();
            }

            public final void bindClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int position, CardWithList.ListObject dataObject) {
                        AccountMenuItem menuItem = (AccountMenuItem) dataObject;

                        // Actions are matched by exact string and must equal the action values set
                        // in initChildren. An unmatched action does nothing.
                        if (menuItem.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (menuItem.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (menuItem.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (menuItem.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (menuItem.action.equals("PROFILE")) {
                            // Sign-in is checked again at click time, because account may have
                            // changed since the card was built; the profile is opened with the
                            // user's name and id.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (menuItem.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the activity, so the result for REQUEST_SIGN_IN goes
                            // to the activity's onActivityResult, not this fragment's. The same
                            // applies to REQUEST_SIGN_UP below.
                            getActivity().startActivityForResult(intent, MainActivity.REQUEST_SIGN_IN);
                        } else if (menuItem.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, MainActivity.REQUEST_SIGN_UP);
                        } else if (menuItem.action.equals("SIGNOUT")) {
                            // Only the Yes button changes anything; No just dismisses the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The user and stored credentials are cleared on the
                                            // UI thread before the background task starts, so no
                                            // credentials remain for a later LoadAccountTask to
                                            // sign in with. Then the server sign-out and session
                                            // clear run, and a MainActivity host reloads the
                                            // module.
                                            account.user = null;
                                            appContext.preferences.setForumUsername(account, null);
                                            appContext.preferences.setForumPassword(account, null);
                                            new ClearAccountTask().execute();
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                            }
                                        }
                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Uses the shared header layout; avatarUrl is set by initCardHeader before the header is
         * drawn.
         */
        public class AccountMenuHeader extends CardHeader {
            public String avatarUrl;

            public AccountMenuHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // Each view in the header is looked up and null-checked, so a layout without an
                // icon or title skips that part.
                if (view != null) {
                    SimpleDraweeView photoView = view.findViewById(R.id.card_header_ico);
                    if (photoView != null) {
                        try {
                            // An empty URL loads the themed default avatar from a drawable; any
                            // other value is parsed as a URI. Passing the old controller lets the
                            // image library reuse it when the header is redrawn, and autoplay is
                            // off so animated images stay still.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    photoView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(photoView.getController())
                                            .build());
                                } else {
                                    photoView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(photoView.getController())
                                            .build());
                                }
                            } else {
                                photoView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(photoView.getController())
                                        .build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView text = view.findViewById(R.id.card_header_title);
                    if (text != null) {
                        // mTitle holds the title given through setTitle in initCardHeader; the
                        // text color follows the theme.
                        text.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            text.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            text.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

    }

    /**
     * Same structure as AccountMenuCard, but its rows depend on the forum's feature flags rather
     * than on sign-in state.
     */
    public class ForumMenuCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public ForumMenuCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            return R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * The title is always the Forum string; this header never sets avatarUrl.
         */
        @Override
        public CardHeader initCardHeader() {
            ForumMenuHeader header = new ForumMenuHeader(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        /**
         * People enabled and statistics disabled yields a single People row; with both disabled
         * the list is empty, yet onPostExecute still shows the card with just its header.
         */
        @Override
        public List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<>();

            if (account.isPeopleEnabled()) {
                ForumMenuItem peopleItem = new ForumMenuItem(this);
                peopleItem.title = getString(R.string.people);
                peopleItem.action = "PEOPLE";
                peopleItem.iconRes = R.drawable.account_outline;
                items.add(peopleItem);
            }

            if (account.isStatisticsEnabled()) {
                ForumMenuItem statisticsItem = new ForumMenuItem(this);
                statisticsItem.title = getString(R.string.statistics);
                statisticsItem.action = "STATISTICS";
                statisticsItem.iconRes = R.drawable.label_variant_outline;
                items.add(statisticsItem);
            }

            return items;
        }

        /**
         * Fills a row the same way as AccountMenuCard, with the icon taking the value text color.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject cardObject, View convertView, ViewGroup parent) {
            TextView title = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);
            ForumMenuItem item = (ForumMenuItem) cardObject;

            title.setText(item.title);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        @Override
        public void initCard() {
        }

        /**
         * Unlike the account header, an empty avatarUrl hides the icon instead of loading a
         * default image.
         */
        public class ForumMenuHeader extends CardHeader {
            public String avatarUrl;

            public ForumMenuHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView photoView = view.findViewById(R.id.card_header_ico);
                    if (photoView != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            photoView.setVisibility(View.GONE);
                        } else {
                            try {
                                photoView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(photoView.getController())
                                        .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView text = view.findViewById(R.id.card_header_title);
                    if (text != null) {
                        text.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            text.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            text.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Row holder for this card; the click listener is bound in the constructor, as for account
         * rows.
         */
        public class ForumMenuItem extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public String action;
            public int iconRes;

            public ForumMenuItem(Card parentCard) {
                super(parentCard);
                bindClickListener();
            }

            public final void bindClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int position, CardWithList.ListObject dataObject) {
                        ForumMenuItem menuItem = (ForumMenuItem) dataObject;

                        // Actions are matched against the values set in initChildren; any other action is
                        // ignored.
                        if (menuItem.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (menuItem.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

    }

}
