/*
 * Exercises the forum account screen for account 7 in MainActivity and the forum activities its
 * rows start, with StubServers running for every test. openAccount can store sign-in details in
 * preferences before building the activity, and accountScreen waits until the content fragment is
 * a ForumAccountFragment whose loadTask has finished. Rows are found by walking each card for
 * row_label TextViews. Tapping a row records an intent, which open checks and then uses to build
 * the next activity by hand, since Robolectric does not launch started activities. Forms are
 * filled by field index, and their results are passed back with receiveResult so the calling
 * screen reloads.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.activity.forum.ForumFragmentActivity;
import com.appyet.activity.forum.ForumListActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.rugby.league.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.common.Constants.DisplayMode;
import app.core.data.forum.ForumAccountData;
import app.core.model.StatEntry;
import app.core.util.BackgroundTask.TaskStatus;
import it.gmariotti.cardslib.library.view.CardViewNative;
import testsupport.StubServers;
import testsupport.Wait;

/** The account screen and the forum screens it opens, run from MainActivity against the forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensAccountTest {
    private ApplicationContext app;
    private ForumAccountData account;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        StubServers.start(app);
        // Account data for forum 7 is read once and shared by the checks on preferences and on the
        // signed-in user.
        account = app.forumManager.getAccountData(7);
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the forum account screen in MainActivity; signed in as alice when her sign-in is stored. */
    private ForumAccountFragment openAccount(boolean signedIn) {
        if (signedIn) {
            // Credentials are stored before the activity is built, so its first load is already
            // signed in.
            app.preferences.setForumUsername(account, "alice");
            app.preferences.setForumPassword(account, "pass-alice");
        }
        // Each call builds a fresh MainActivity, and the field always points to the latest one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openAccount(7);
        return accountScreen();
    }

    private ForumAccountFragment accountScreen() {
        settle();
        Wait.until(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CONTENT_TAG);
            // Looked up by tag each time, because reopening the account replaces the fragment;
            // loadTask is read as soon as the fragment is found, so it must exist by then.
            return f instanceof ForumAccountFragment && ((ForumAccountFragment) f).loadTask.getStatus() == TaskStatus.FINISHED;
        }, 20000);
        settle();
        return (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CONTENT_TAG);
    }

    /** A card as the screen in front shows it: the one inside the fragment's own view. */
    private static CardViewNative card(ForumAccountFragment screen, int id) {
        return screen.getView().findViewById(id);
    }

    private static List<TextView> labels(View view, List<TextView> found) {
        // Depth-first: a row_label view is collected and not searched further, while any other
        // ViewGroup is searched child by child, so labels come out in layout order.
        if (view.getId() == R.id.row_label) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                labels(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<String> rows(CardViewNative card) {
        List<String> rows = new ArrayList<>();
        for (TextView label : labels(card, new ArrayList<>())) {
            rows.add(label.getText().toString());
        }
        return rows;
    }

    private static View row(CardViewNative card, String label) {
        // rows and labels walk the same tree in the same order, so the text's index in rows is
        // also its TextView's index; the row is that label's parent, and a missing label gives -1,
        // so get throws.
        return (View) labels(card, new ArrayList<>()).get(rows(card).indexOf(label)).getParent();
    }

    private static String header(CardViewNative card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }

    /** Taps a row that starts a screen through the application object, and starts that screen. */
    private <T extends Activity> T open(CardViewNative card, String label, Class<T> type) {
        row(card, label).performClick();
        // The intent comes from the application's started-activity queue and must name the
        // expected class before it is used to build that activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends ForumListActivity<?>> T listed(T screen) {
        // Any non-empty adapter counts as loaded; the wait is up to 20 seconds.
        Wait.until(() -> !screen.adapter.isEmpty(), 20000);
        return screen;
    }

    private static <T extends Fragment> T hosted(AppCompatActivity screen) {
        // Unchecked cast: the caller's declared type decides the fragment class, and a wrong one
        // fails where the caller uses the result.
        @SuppressWarnings("unchecked")
        T fragment = (T) screen.getSupportFragmentManager().findFragmentByTag(ForumFragmentActivity.FRAGMENT_TAG);
        return fragment;
    }

    private static ForumConversationFragment conversationsLoaded(ForumConversationFragment f) {
        // Also called after paging and refresh steps; the settle afterwards lets the list lay out
        // its new rows.
        Wait.until(() -> f.loadTask.getStatus() == TaskStatus.FINISHED && f.adapter != null, 20000);
        settle();
        return f;
    }

    private static void fill(ForumFormActivity form, String... values) {
        for (int i = 0; i < values.length; i++) {
            // Values go to form.fields in order, so callers list them in field order; fields
            // beyond the values given keep their text.
            form.fields.get(i).setText(values[i]);
        }
        // Submits even with empty values, which is what lets the required-fields check run.
        form.findViewById(R.id.form_submit).performClick();
    }

    @Test
    public void signedOutAccountScreenOffersSignInSignUpAndSearch() {
        ForumAccountFragment screen = openAccount(false);
        // Signed out, the account card offers Sign in and Sign up, and the forum card offers
        // People and Statistics.
        assertEquals("Account", header(card(screen, R.id.card_account)));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(card(screen, R.id.card_account)));
        assertEquals("Forum", header(card(screen, R.id.card_forum)));
        assertEquals(Arrays.asList("People", "Statistics"), rows(card(screen, R.id.card_forum)));

        // Submitting the search view's query starts ForumSearchActivity with the query under
        // ARG_SEARCH_QUERY.
        screen.searchView.setQuery("rams", true);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("rams", search.getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void signedInAccountScreenShowsTheUsersRows() {
        ForumAccountFragment screen = openAccount(true);
        // Signed in, the account card's header is the stored user name.
        assertEquals("alice", header(card(screen, R.id.card_account)));
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(card(screen, R.id.card_account)));
        // Opening the account again rebuilds the screen, and the same four rows come back.
        activity.openAccount(7);
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(card(accountScreen(), R.id.card_account)));
    }

    @Test
    public void signInChecksTheFieldsStoresTheSignInAndReloadsTheAccount() {
        ForumAccountFragment screen = openAccount(false);
        // Sign in is started for result with REQUEST_SIGN_IN, so MainActivity can reload when it
        // returns.
        row(card(screen, R.id.card_account), "Sign in").performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SIGN_IN, started.requestCode);
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();

        // An empty password is rejected synchronously with forum_fields_required.
        fill(form, "alice", "");
        assertEquals(form.getString(R.string.forum_fields_required), form.errorView.getText().toString());
        // A wrong password waits for the server's message and leaves the form open.
        fill(form, "alice", "wrong");
        Wait.until(() -> form.errorView.getText().toString().equals("Wrong user name or password."), 20000);
        assertFalse(form.isFinishing());
        // Correct credentials finish the form with RESULT_OK and store both values in preferences.
        fill(form, "alice", "pass-alice");
        Wait.until(form::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("alice", app.preferences.getForumUsername(account));
        assertEquals("pass-alice", app.preferences.getForumPassword(account));

        // Delivering the result to MainActivity reloads the account screen with the new header.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("alice", header(card(accountScreen(), R.id.card_account)));
    }

    @Test
    public void signUpRegistersTheUserThenSignsIn() {
        ForumAccountFragment screen = openAccount(false);
        row(card(screen, R.id.card_account), "Sign up").performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SIGN_UP, started.requestCode);
        ForumSignUpActivity form = Robolectric.buildActivity(ForumSignUpActivity.class, started.intent).setup().get();
        // Three fields, filled here as name, password and mail address.
        assertEquals(3, form.fields.size());

        fill(form, "alice", "secret", "a@example.com");
        // A taken name shows the server's error and the form stays open.
        Wait.until(() -> form.errorView.getText().toString().equals("That user name is taken."), 20000);
        fill(form, "zoe", "secret", "zoe@example.com");
        Wait.until(form::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Signing up also signs in: the new name is stored and set on account.user.
        assertEquals("zoe", app.preferences.getForumUsername(account));
        assertEquals("zoe", account.user.userName);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("zoe", header(card(accountScreen(), R.id.card_account)));
    }

    @Test
    public void signOutAsksFirstThenClearsTheSignIn() {
        ForumAccountFragment screen = openAccount(true);
        row(card(screen, R.id.card_account), "Sign out").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the prompt leaves the sign-in in place; idle runs the posted click handling
        // first.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account.isSignedIn());

        row(card(screen, R.id.card_account), "Sign out").performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.sign_out_prompt), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming clears both stored values and reverts the card to Sign in and Sign up.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.preferences.getForumUsername(account));
        assertNull(app.preferences.getForumPassword(account));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(card(accountScreen(), R.id.card_account)));
        // The forum session also ends, after which a conversations request for forum 7 returns the
        // sign-in message.
        assertFalse(app.forumManager.hasSession());
        assertEquals("Please sign in first.", app.forumManager.getConversations(7, 0, 20).message);
    }

    @Test
    public void conversationsPageAndOpenOne() {
        ForumAccountFragment screen = openAccount(true);
        ForumConversationActivity box = open(card(screen, R.id.card_account), "Conversations", ForumConversationActivity.class);
        ForumConversationFragment list = conversationsLoaded(hosted(box));
        // The first page shows 20 conversations; selecting the last list row loads the rest, 27 in
        // all, and hasMore becomes false.
        assertEquals(20, list.adapter.getCount());
        list.listView.setSelection(list.listView.getCount() - 1);
        settle();
        conversationsLoaded(list);
        assertEquals(27, list.adapter.getCount());
        assertFalse(list.hasMore);

        // List position 1 maps to adapter item 0, so one entry sits in front of the adapter's
        // rows.
        list.listView.performItemClick(null, 1, 1);
        // The chosen conversation is kept in app.appState and its id passed as
        // ARG_CONVERSATION_ID.
        assertEquals(list.adapter.getItem(0), app.appState.selectedConversation);
        Intent intent = shadowOf(box).getNextStartedActivity();
        ForumMessageActivity messages = listed(Robolectric.buildActivity(ForumMessageActivity.class, intent).setup().get());
        assertEquals(list.adapter.getItem(0).id, intent.getStringExtra(ForumMessageActivity.ARG_CONVERSATION_ID));
        assertTrue(messages.adapter.getItem(0).title.equals(list.adapter.getItem(0).title));
    }

    @Test
    public void conversationsPageToTheEndAgainAfterARefresh() {
        ForumConversationActivity box = open(card(openAccount(true), R.id.card_account), "Conversations", ForumConversationActivity.class);
        ForumConversationFragment list = conversationsLoaded(hosted(box));
        // Two passes check that after a refresh the list is back to one page of 20 with a footer
        // and that paging reaches 27 again.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(20, list.adapter.getCount());
            // One footer view is present while more pages remain.
            assertEquals(1, list.listView.getFooterViewsCount());
            list.listView.setSelection(list.listView.getCount() - 1);
            settle();
            conversationsLoaded(list);
            assertEquals(27, list.adapter.getCount());
            shadowOf(box).clickMenuItem(R.id.menu_refresh);
            conversationsLoaded(list);
        }
    }

    @Test
    public void aFailedConversationsPageKeepsTheRows() {
        ForumConversationActivity box = open(card(openAccount(true), R.id.card_account), "Conversations", ForumConversationActivity.class);
        ForumConversationFragment list = conversationsLoaded(hosted(box));
        // With the servers stopped, the next page fails, yet the list stays visible with its 20
        // rows.
        StubServers.stop();
        list.listView.setSelection(list.listView.getCount() - 1);
        settle();
        conversationsLoaded(list);
        assertEquals(View.VISIBLE, list.listView.getVisibility());
        assertEquals(20, list.adapter.getCount());
    }

    @Test
    public void newConversationIsStartedAndTheListReloads() {
        ForumAccountFragment screen = openAccount(true);
        ForumConversationActivity box = open(card(screen, R.id.card_account), "Conversations", ForumConversationActivity.class);
        ForumConversationFragment list = conversationsLoaded(hosted(box));
        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(box).getNextStartedActivityForResult();
        // The box starts the form for result with request code 8 and reloads when
        // RESULT_FIRST_USER comes back.
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        fill(form, "nobody", "Tips", "Who wins?");
        // An unknown recipient gives the server's error and the form stays open.
        Wait.until(() -> form.errorView.getText().toString().equals("Unknown member: nobody"), 20000);
        fill(form, "bob", "Tips", "Who wins?");
        Wait.until(form::isFinishing, 20000);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());

        shadowOf(box).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        settle();
        conversationsLoaded(list);
        // After the reload the new conversation is listed first.
        assertEquals("Tips", list.adapter.getItem(0).title);
    }

    @Test
    public void statisticsShowTheCountsAndCutLongValues() {
        ForumAccountFragment screen = openAccount(false);
        ForumStatisticsActivity stats = open(card(screen, R.id.card_forum), "Statistics", ForumStatisticsActivity.class);
        StatisticsFragment fragment = hosted(stats);
        Wait.until(() -> fragment.loadTask.getStatus() == TaskStatus.FINISHED, 20000);
        assertEquals(View.VISIBLE, fragment.statsCard.getVisibility());
        // Six stat rows in fixed order; Topics shows the count 51 from the servers.
        assertEquals(Arrays.asList("Topics", "Posts", "Members", "Active members", "Online", "Guests online"), rows(fragment.statsCard));
        assertEquals("51", ((TextView) row(fragment.statsCard, "Topics").findViewById(R.id.row_value)).getText().toString());

        StatEntry entry = new StatEntry();
        entry.label = "Posts";
        entry.value = "1,234,567,890,123,456,789";
        // StatsListCard is an inner class, so it is built on this fragment instance and then
        // swapped into statsCard.
        StatisticsFragment.StatsListCard card = fragment.new StatsListCard(app);
        card.setItems(Collections.singletonList(entry));
        fragment.statsCard.replaceCard(card);
        View row = row(fragment.statsCard, "Posts");
        // A value too long for the row is cut: the 25-character value shows as its first 19
        // characters followed by three dots.
        assertEquals("1,234,567,890,123,4...", ((TextView) row.findViewById(R.id.row_value)).getText().toString());
        // Tapping the row shows the full uncut value in a toast.
        row.performClick();
        assertEquals(entry.value, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messagesListTheUsersPrivateMessages() {
        ForumAccountFragment screen = openAccount(true);
        ForumMessageActivity messages = listed(open(card(screen, R.id.card_account), "Messages", ForumMessageActivity.class));
        // Two private messages; the first row's line joins sender and title with a colon.
        assertEquals(2, messages.adapter.getCount());
        assertEquals("Moderation", messages.adapter.getItem(0).title);
        TextView line1 = messages.adapter.getView(0, null, null).findViewById(android.R.id.text1);
        assertEquals("carol: Moderation", line1.getText().toString());
    }

    @Test
    public void peopleListTheMembers() {
        ForumAccountFragment screen = openAccount(false);
        ForumPeopleActivity people = listed(open(card(screen, R.id.card_forum), "People", ForumPeopleActivity.class));
        // Six members, with the stored user listed first.
        assertEquals(6, people.adapter.getCount());
        assertEquals("alice", people.adapter.getItem(0).userName);
    }

    @Test
    public void profileListsTheTopicsTheUserStarted() {
        ForumAccountFragment screen = openAccount(true);
        ForumProfileActivity profile = open(card(screen, R.id.card_account), "Profile", ForumProfileActivity.class);
        // The profile opens for the signed-in user name, passed as ARG_USER_NAME.
        assertEquals("alice", profile.getIntent().getStringExtra("ARG_USER_NAME"));
        ForumTopicFragment topics = hosted(profile);
        // loadTask can still be null when the fragment first appears, so the wait checks it before
        // reading its status.
        Wait.until(() -> topics.loadTask != null && topics.loadTask.getStatus() == TaskStatus.FINISHED && topics.adapter != null, 20000);
        // The hosted topics list runs in StartedBy mode and shows all 11 topics with no further
        // page.
        assertEquals(DisplayMode.StartedBy, topics.displayMode);
        assertEquals(11, topics.adapter.getCount());
        assertFalse(topics.hasMore);
    }
}
