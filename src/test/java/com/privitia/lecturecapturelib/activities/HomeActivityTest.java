/*
 * Robolectric tests that drive the home screen against a stub HTTP server started fresh for each
 * test and stopped after it. Most tests log a user in on the server, build HomeActivity, and wait
 * for asynchronous work to land before asserting on views, on the local database, on shared
 * preferences or on the server's tables. Helpers find the dashboard pager, tab lists and feed
 * rows. Other helpers count votes or open threads and settings. Because requests finish on other
 * threads, checks go through TestServer.waitFor, and the main looper is idled, sometimes for
 * seconds of its clock, so delayed UI work runs.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.android.LoginActivity;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.DashboardFragment;
import com.privitia.lecturecapturelib.fragments.SettingsFragment;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.DiscoPostView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.testing.QuestionsSupport;
import com.privitia.testing.HomeSupport;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * New for each test in startServer and stopped in stopServer, so no table changes made by one
     * test carry over to the next.
     */
    private StubServer server;
    private AppController app;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        app = (AppController) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Logs the user in on the stub server before the activity is built, then runs the full
     * create-start-resume cycle through setup(). It returns only once the user's profile has been
     * written to the local database, which several tests read straight away. The rate-prompt test
     * calls this repeatedly, so each call builds a new activity.
     */
    private HomeActivity startHome(String user, Intent intent) {
        TestServer.logIn(server, user);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TestServer.waitFor(() -> ownProfile() != null);
        return home;
    }

    private HomeActivity startHome(String user) {
        return startHome(user, new Intent(app, HomeActivity.class));
    }

    /**
     * Opens the local database, reads the stored profile and closes it again. The logout test
     * relies on the result being null once no profile is stored.
     */
    private static UserProfile ownProfile() {
        DBAdapter db = new DBAdapter();
        db.createDb();
        UserProfile profile = db.getUserProfile();
        db.closeDb();
        return profile;
    }

    /**
     * Valid only after setup(), because the dashboard fragment is looked up by its class's simple
     * name as its tag and must already have a view.
     */
    private static ViewPager pager(HomeActivity home) {
        DashboardFragment dashboard = (DashboardFragment) home.getSupportFragmentManager()
                .findFragmentByTag(DashboardFragment.class.getSimpleName());
        return dashboard.getView().findViewById(R.id.viewpager);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int feedCount(RecyclerView feed) {
        return feed.getAdapter().getItemCount();
    }

    @Test
    public void opensOnTheFeedWithItsVotes() {
        // A new login lands on page 0, the feed tab.
        HomeActivity home = startHome("student1");
        assertEquals(0, pager(home).getCurrentItem());
        RecyclerView feed = HomeSupport.tab(home, 0).findViewById(R.id.recycleView);
        // Rows are created only after the feed's request returns, so reading child 0 before this
        // wait could fail.
        TestServer.waitFor(() -> feed.getChildCount() > 0);

        View first = feed.getChildAt(0);
        assertEquals("Why does deleting from a singly linked list need the previous node?", text(first, R.id.QuestionTitle));
        assertEquals("2", text(first, R.id.QuestionVotesAbs));
        assertEquals("1", text(first, R.id.AnswerVotesAbs));
        // The first page holds 10 items. The paging test below relies on the same count.
        assertEquals(10, feedCount(feed));
    }

    @Test
    public void ownProfileIsStoredAtStartWithTheServerAsInstance() {
        startHome("student1");
        UserProfile profile = ownProfile();
        // 101 is student1's user id. The menu test expects this same id on the Profile intent.
        assertEquals(101, profile.getUserId());
        assertEquals(server.baseUrl(), profile.getInstance());
        assertEquals("6", SharedPrefsUtils.getUserType(app));
        assertEquals(1, SharedPrefsUtils.getYoutube(app));
    }

    @Test
    public void upVoteChangesTheShownCountAndTheServers() {
        HomeActivity home = startHome("student1");
        RecyclerView feed = HomeSupport.tab(home, 0).findViewById(R.id.recycleView);
        TestServer.waitFor(() -> feed.getChildCount() > 0);
        View first = feed.getChildAt(0);

        // The shown count goes from 2 to 3 at once, before the server replies, so the assertion
        // needs no wait. The server count is then polled until post 301 has 3 up-votes.
        first.findViewById(R.id.QuestionUpArrow).performClick();
        assertEquals("3", text(first, R.id.QuestionVotesAbs));
        TestServer.waitFor(() -> upVotes(301) == 3);
    }

    /**
     * Counts only rows with vote == 1 for the given post, so other vote values on the same post
     * are not counted.
     */
    private int upVotes(int postId) {
        int count = 0;
        // Holds the data object's monitor while iterating, so the loop does not interleave with
        // other code that locks the same object.
        synchronized (server.data()) {
            for (JsonElement vote : server.data().table("votes")) {
                JsonObject row = vote.getAsJsonObject();
                if (row.get("postId").getAsInt() == postId && row.get("vote").getAsInt() == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Scrolls to the last loaded item and advances the main looper by 3 s of its clock, so any
     * delayed load-more work gets to run. It then waits until the adapter reaches the expected
     * size.
     */
    private void scrollToEndAndWait(RecyclerView feed, int expected) {
        feed.scrollToPosition(feedCount(feed) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestServer.waitFor(() -> feedCount(feed) == expected);
    }

    @Test
    public void pagingLoadsTheNextPageAndRefreshPagesAgain() throws Exception {
        HomeActivity home = startHome("student1");
        RecyclerView feed = HomeSupport.tab(home, 0).findViewById(R.id.recycleView);
        TestServer.waitFor(() -> feedCount(feed) == 10);

        // The first scroll grows the feed from 10 to 13 items. The second scroll must leave it at
        // 13, showing that no further page is added once the server has no more.
        scrollToEndAndWait(feed, 13);
        scrollToEndAndWait(feed, 13);

        // Pull to refresh, then the end of the list pages again.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener
                .get(HomeSupport.tab(home, 0).findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // A refresh drops back to the first page of 10. The scroll after it proves paging starts
        // again from there and grows the feed to 13.
        TestServer.waitFor(() -> feedCount(feed) == 10);
        scrollToEndAndWait(feed, 13);
    }

    /**
     * Waits for three things: an adapter has been set, it holds exactly the given number of rows,
     * and at least one row has been laid out. Only then can getChildAt(0) be read safely.
     */
    private static RecyclerView list(View tab, int id, int rows) {
        RecyclerView list = tab.findViewById(id);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void eachTabShowsTheServersData() {
        HomeActivity home = startHome("student1");

        // Tab 1 holds the courses, tab 2 the live and upcoming lectures, and tab 3 the recent and
        // recommended lectures, each list with the row counts passed here.
        RecyclerView courses = list(HomeSupport.tab(home, 1), R.id.recycleView, 2);
        assertEquals("Data Structures", text(courses.getChildAt(0), R.id.course_name));

        RecyclerView live = list(HomeSupport.tab(home, 2), R.id.liveLectureRecycleView, 2);
        assertEquals("Graph traversal", text(live.getChildAt(0), R.id.topic));
        // Only the first lecture carries the live marker. The send-message button stays hidden for
        // a student. The professor test below taps that same button.
        assertEquals(View.VISIBLE, live.getChildAt(0).findViewById(R.id.live).getVisibility());
        assertEquals(View.GONE, live.getChildAt(1).findViewById(R.id.live).getVisibility());
        assertEquals(View.GONE, live.getChildAt(0).findViewById(R.id.sendMessage).getVisibility());

        View more = HomeSupport.tab(home, 3);
        RecyclerView recent = list(more, R.id.recycleView, 1);
        assertEquals("Lecture 1: Linked lists", text(recent.getChildAt(0), R.id.lecture_num));
        RecyclerView recommended = list(more, R.id.recycleView2, 2);
        assertEquals("Lecture 2: Binary trees", text(recommended.getChildAt(0), R.id.lecture_num));
    }

    @Test
    public void openUpcomingOpensTabTwo() {
        // With the KEY_OPEN_UPCOMING extra set, the pager starts on item 2 instead of the feed.
        HomeActivity home = startHome("prof1", new Intent(app, HomeActivity.class).putExtra(HomeActivity.KEY_OPEN_UPCOMING, true));
        assertEquals(2, pager(home).getCurrentItem());
    }

    @Test
    public void professorSendsAMessageIntoALiveLecture() {
        HomeActivity home = startHome("prof1");
        RecyclerView live = list(HomeSupport.tab(home, 2), R.id.liveLectureRecycleView, 2);
        live.getChildAt(0).findViewById(R.id.sendMessage).performClick();
        // Idling lets the dialog fragment's transaction run, so the fragment can be found by its
        // tag below.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("SendMessageVideoConfDialogFragment");
        ((EditText) dialog.getView().findViewById(R.id.message)).setText("Starting in five minutes");
        dialog.getView().findViewById(R.id.submit).performClick();
        TestServer.waitFor(() -> server.data().table("vcMessages").size() == 1);
        JsonObject message = server.data().table("vcMessages").get(0).getAsJsonObject();
        // 5201 is the id the server records for the first live lecture's message.
        assertEquals(5201, message.get("ttid").getAsInt());
        assertEquals("Starting in five minutes", message.get("message").getAsString());
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        HomeActivity home = startHome("student1");
        // Each row pairs a menu item id with the activity class that clicking it is expected to
        // start.
        Object[][] entries = {
                {R.id.action_topics, TopicsActivity.class},
                {R.id.action_schedule, ScheduleActivity.class},
                {R.id.action_profile, ProfileActivity.class},
                {R.id.action_backpack, GlobalBackpackActivity.class}};
        for (Object[] entry : entries) {
            shadowOf(home).clickMenuItem((Integer) entry[0]);
            // getNextStartedActivity consumes the intent. Each loop pass therefore reads only the
            // intent started by its own click.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
            if (entry[1] == ProfileActivity.class) {
                assertEquals(101, next.getIntExtra(ProfileActivity.USERID_KEY, 0));
            }
        }

        androidx.appcompat.widget.Toolbar toolbar = home.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query, which is what starts the search screen with the query as
        // an extra.
        search.setQuery("trees", true);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(GlobalSearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("trees", next.getStringExtra(GlobalSearchActivity.KEY_SEARCH_QUERY));

        // Downloads opens a dialog instead of a new screen. Settings shows an in-place layout and
        // adds SettingsFragment instead of starting an activity.
        shadowOf(home).clickMenuItem(R.id.action_downloads);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(home).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.settingsLayout).getVisibility());
        assertNotNull(home.getFragmentManager().findFragmentByTag(SettingsFragment.class.getSimpleName()));
    }

    private SettingsFragment openSettings(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) home.getFragmentManager().findFragmentByTag(SettingsFragment.class.getSimpleName());
    }

    /** Taps a preference as its list row would. */
    private static void tapPreference(SettingsFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsLogOutClearsTheSessionAndReturnsToLogin() {
        HomeActivity home = startHome("student1");
        // The token is read before logging out. This lets the test confirm afterward that the
        // server no longer maps it to a user.
        String token = SharedPrefsUtils.getUserToken(app);
        SettingsFragment settings = openSettings(home);
        tapPreference(settings, "isLoggedout");
        DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("LogoutDialogFragment");
        dialog.getView().findViewById(R.id.ok).performClick();

        // Logging out leaves the stored token as an empty string. It also removes the local
        // profile row, ends the server session and starts the login screen.
        TestServer.waitFor(() -> "".equals(SharedPrefsUtils.getUserToken(app)));
        assertNull(ownProfile());
        assertNull(server.data().userForToken(token));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Enters the new value in both the new and the confirm fields, so any error comes from the
     * value itself and not from a mismatch. The dialog is returned so the caller can read its
     * error text.
     */
    private DialogFragment changePassword(HomeActivity home, SettingsFragment settings, String current, String next) {
        tapPreference(settings, "password");
        DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("ChangePasswordDialogFragment");
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.current_password)).setText(current);
        ((EditText) view.findViewById(R.id.new_password)).setText(next);
        ((EditText) view.findViewById(R.id.confirm_new_password)).setText(next);
        view.findViewById(R.id.accept).performClick();
        return dialog;
    }

    @Test
    public void settingsChangePasswordRefusesAShortOneAndChangesAGoodOne() {
        HomeActivity home = startHome("student1");
        SettingsFragment settings = openSettings(home);

        // The five-character "short" is refused with psswd_change_error1. The looper is then
        // advanced 3 s to give any request a chance to run, and the server's password must still
        // be student123.
        DialogFragment dialog = changePassword(home, settings, "student123", "short");
        assertEquals(home.getString(R.string.psswd_change_error1), text(dialog.getView(), R.id.error));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("student123", server.data().user("student1").password);
        // The refused dialog is dismissed and the looper idled before the second attempt, so the
        // tag lookup inside changePassword finds the new dialog.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        changePassword(home, settings, "student123", "longer-pass1");
        TestServer.waitFor(() -> "longer-pass1".equals(server.data().user("student1").password));
    }

    @Test
    public void settingsDownloadQualityStoresTheChosenIndexAndShowsIt() {
        HomeActivity home = startHome("student1");
        SettingsFragment settings = openSettings(home);
        ListPreference quality = (ListPreference) settings.findPreference("download_preference_quality");
        // Calls the change listener directly with the string "0". The index is stored as the
        // integer 0, and the summary becomes entry 0 of download_qualities.
        quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "0");

        assertEquals(0, SharedPrefsUtils.getDownloadQuality(app));
        assertEquals(home.getResources().getStringArray(R.array.download_qualities)[0], quality.getSummary().toString());
    }

    @Test
    public void unauthorizedAnswerLogsOutAndTheLoginScreenShowsTheMessage() {
        TestServer.logIn(server, "student1");
        // The token is invalidated on the server before Home starts, so every request Home sends
        // is refused.
        server.data().endSession(SharedPrefsUtils.getUserToken(app));
        // Each of Home's requests fails, and Home shows a snackbar for some; one still showing would
        // hold back or take the place of the login screen's message. The screen starts once Home has
        // no request in flight and has sent or heard nothing for 5 s of its clock, longer than a
        // snackbar stays and than Home waits before it loads more.
        AtomicInteger inFlight = new AtomicInteger();
        AtomicInteger events = new AtomicInteger();
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            events.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                inFlight.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                inFlight.decrementAndGet();
            }
        });
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        Intent[] started = new Intent[1];
        // One pass records the event count, advances the looper 5 s, then drains every intent
        // started from both contexts while keeping any login intent. The loop ends only when three
        // things hold: a login intent was seen, no request is in flight, and no request event
        // happened during that pass.
        TestServer.waitFor(() -> {
            int before = events.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // ErrorUtils starts login from AppController.getInstance(), the app's own singleton.
            for (AppController context : new AppController[] {app, AppController.getInstance()}) {
                for (Intent next = shadowOf(context).getNextStartedActivity(); next != null; next = shadowOf(context).getNextStartedActivity()) {
                    if (LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
                        started[0] = next;
                    }
                }
            }
            return started[0] != null && inFlight.get() == 0 && events.get() == before;
        });

        Intent login = started[0];
        // The expired session leaves an empty stored token before the login screen is built from
        // the captured intent.
        assertEquals("", SharedPrefsUtils.getUserToken(app));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        TestServer.waitFor(() -> {
            // Short 100 ms steps let the login screen's snackbar appear without skipping past the
            // time it stays shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return TestServer.snackbarText(activity) != null;
        });
        assertTrue(TestServer.snackbarText(activity).startsWith("Your session has expired"));
    }

    @Test
    public void networkChangeChoosesTheCloudServerWhenTheLocalOneDoesNotAnswer() {
        // student1's stored local address is set to one the test expects not to answer. The saved
        // IP is then made stale, so the test can see it replaced.
        server.data().row("users", "userId", 101).addProperty("localip", "127.0.0.1:9");
        startHome("student1");
        SharedPrefsUtils.saveIP(app, "http://stale.example");

        // A connectivity broadcast triggers the server choice. Success means the connection type
        // becomes "cloud" and the saved IP becomes the stub server's base URL.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        TestServer.waitFor(() -> "cloud".equals(SharedPrefsUtils.getConnectionType(app))
                && server.baseUrl().equals(SharedPrefsUtils.getIP(app)));
    }

    /** The thread the feed's row opens, once it shows the question's title. */
    private static QuestionActivity openThread(HomeActivity home, View row) {
        row.findViewById(R.id.card_view).performClick();
        QuestionActivity thread = Robolectric.buildActivity(QuestionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TestServer.waitFor(() -> text(thread.getWindow().getDecorView(), R.id.question_title).length() > 0);
        return thread;
    }

    /** The topic chips of a feed row. */
    private static List<String> topics(View row) {
        LinearLayout chips = row.findViewById(R.id.topicsLinearLayout);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            shown.add(((TextView) chips.getChildAt(i)).getText().toString());
        }
        return shown;
    }

    @Test
    public void topicsEditedInAThreadShowOnTheQuestionsFeedRow() throws Exception {
        // Logs in through the login form instead of through startHome.
        HomeActivity home = TestServer.logInThroughForm(server, "student1");
        View feedTab = HomeSupport.tab(home, 0);
        RecyclerView feed = feedTab.findViewById(R.id.recycleView);
        TestServer.waitFor(() -> feed.getChildCount() > 0);
        assertEquals(Arrays.asList("Linked Lists"), topics(feed.getChildAt(0)));
        QuestionActivity thread = openThread(home, feed.getChildAt(0));

        shadowOf(thread).clickMenuItem(R.id.action_tags);
        // Passes the partial text "recur" to the tag helper, then waits until the thread holds two
        // topics. After a pull to refresh, the feed row must show "Linked Lists" followed by
        // "Recursion".
        QuestionsSupport.tagTopic(thread, "recur");
        TestServer.waitFor(() -> thread.topics.length() == 2);

        QuestionsSupport.pullToRefresh(feedTab.findViewById(R.id.swipeRefreshLayout));
        TestServer.waitFor(() -> topics(feed.getChildAt(0)).equals(Arrays.asList("Linked Lists", "Recursion")));
    }

    @Test
    public void aQuestionAskedFromTheFeedShowsAtItsTopAndOpensItsThread() {
        HomeActivity home = TestServer.logInThroughForm(server, "student1");
        View feedTab = HomeSupport.tab(home, 0);
        RecyclerView feed = feedTab.findViewById(R.id.recycleView);
        TestServer.waitFor(() -> feed.getChildCount() > 0);
        feedTab.findViewById(R.id.ask_question).performClick();
        // The new question is expected at the top of the feed. The wait polls row 0's title until
        // it matches, then opens that row's thread.
        QuestionsSupport.ask(home, "How is a B-tree kept balanced?");

        TestServer.waitFor(() -> "How is a B-tree kept balanced?".equals(text(feed.getChildAt(0), R.id.QuestionTitle)));
        QuestionActivity thread = openThread(home, feed.getChildAt(0));
        assertEquals("How is a B-tree kept balanced?", text(thread.getWindow().getDecorView(), R.id.question_title));
    }

    @Test
    public void aFeedQuestionOpensWithItsTitleAndAnswers() {
        HomeActivity home = TestServer.logInThroughForm(server, "student1");
        RecyclerView feed = HomeSupport.tab(home, 0).findViewById(R.id.recycleView);
        TestServer.waitFor(() -> feed.getChildCount() > 0);

        QuestionActivity thread = openThread(home, feed.getChildAt(0));
        assertEquals("Why does deleting from a singly linked list need the previous node?",
                text(thread.getWindow().getDecorView(), R.id.question_title));
        RecyclerView answers = thread.findViewById(R.id.recycleView);
        // Waits for both the adapter count and a bound row. The answer body is then read from the
        // data last passed to loadDataWithBaseURL on the row's DiscoPostView.
        TestServer.waitFor(() -> answers.getAdapter().getItemCount() == 1 && QuestionsSupport.row(answers, 0) != null);
        DiscoPostView answer = QuestionsSupport.row(answers, 0).findViewById(R.id.answer);
        assertEquals("Its next pointer must be changed to skip the deleted node.", shadowOf(answer).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void ratePromptComesOnTheFifthLaunchAndNotSoonAfterLater() {
        // Three launches are recorded up front, so the first Home started below is expected to be
        // the fourth launch and the second one the fifth.
        for (int i = 0; i < 3; i++) {
            SharedPrefsUtils.IncrementNumberOfLaunches(app);
        }
        HomeActivity fourth = startHome("student1");
        assertNull(fourth.getFragmentManager().findFragmentByTag("RateAppDialogFragment"));
        HomeActivity fifth = startHome("student1");
        assertNotNull(fifth.getFragmentManager().findFragmentByTag("RateAppDialogFragment"));

        // Choosing "later" and recording when it was chosen must keep the prompt away on the sixth
        // launch.
        SharedPrefsUtils.saveAppRatingLater(app);
        SharedPrefsUtils.saveAppRatingLaterWhen(app);
        HomeActivity sixth = startHome("student1");
        assertNull(sixth.getFragmentManager().findFragmentByTag("RateAppDialogFragment"));
    }
}
