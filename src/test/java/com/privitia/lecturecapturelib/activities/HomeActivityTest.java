package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.android.LoginActivity;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.ViewPagerAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.DashboardFragment;
import com.privitia.lecturecapturelib.fragments.SettingsFragment;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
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

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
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

    private HomeActivity startHome(String user, Intent intent) {
        TestServer.logIn(server, user);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TestServer.waitFor(() -> ownProfile() != null);
        return home;
    }

    private HomeActivity startHome(String user) {
        return startHome(user, new Intent(app, HomeActivity.class));
    }

    private static UserProfile ownProfile() {
        DBAdapter db = new DBAdapter();
        db.createDb();
        UserProfile profile = db.getUserProfile();
        db.closeDb();
        return profile;
    }

    private static ViewPager pager(HomeActivity home) {
        DashboardFragment dashboard = (DashboardFragment) home.getSupportFragmentManager()
                .findFragmentByTag(DashboardFragment.class.getSimpleName());
        return dashboard.getView().findViewById(R.id.viewpager);
    }

    /** The view of the dashboard's tab, after showing it. */
    private static View tab(HomeActivity home, int index) {
        ViewPager pager = pager(home);
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = ((ViewPagerAdapter) pager.getAdapter()).getItem(index);
        return fragment.getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int feedCount(RecyclerView feed) {
        return feed.getAdapter().getItemCount();
    }

    @Test
    public void opensOnTheFeedWithItsVotes() {
        HomeActivity home = startHome("student1");
        assertEquals(0, pager(home).getCurrentItem());
        RecyclerView feed = tab(home, 0).findViewById(R.id.recycleView);
        TestServer.waitFor(() -> feed.getChildCount() > 0);

        View first = feed.getChildAt(0);
        assertEquals("Why does deleting from a singly linked list need the previous node?", text(first, R.id.QuestionTitle));
        assertEquals("2", text(first, R.id.QuestionVotesAbs));
        assertEquals("1", text(first, R.id.AnswerVotesAbs));
        assertEquals(5, feedCount(feed));
    }

    @Test
    public void ownProfileIsStoredAtStartWithTheServerAsInstance() {
        startHome("student1");
        UserProfile profile = ownProfile();
        assertEquals(101, profile.getUserId());
        assertEquals(server.baseUrl(), profile.getInstance());
        assertEquals("6", SharedPrefsUtils.getUserType(app));
        assertEquals(1, SharedPrefsUtils.getYoutube(app));
    }

    @Test
    public void upVoteChangesTheShownCountAndTheServers() {
        HomeActivity home = startHome("student1");
        RecyclerView feed = tab(home, 0).findViewById(R.id.recycleView);
        TestServer.waitFor(() -> feed.getChildCount() > 0);
        View first = feed.getChildAt(0);

        first.findViewById(R.id.QuestionUpArrow).performClick();
        assertEquals("3", text(first, R.id.QuestionVotesAbs));
        TestServer.waitFor(() -> upVotes(301) == 3);
    }

    private int upVotes(int postId) {
        int count = 0;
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

    private void scrollToEndAndWait(RecyclerView feed, int expected) {
        feed.scrollToPosition(feedCount(feed) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestServer.waitFor(() -> feedCount(feed) == expected);
    }

    @Test
    public void pagingLoadsTheNextPageAndRefreshPagesAgain() throws Exception {
        HomeActivity home = startHome("student1");
        RecyclerView feed = tab(home, 0).findViewById(R.id.recycleView);
        TestServer.waitFor(() -> feedCount(feed) == 5);

        scrollToEndAndWait(feed, 7);
        scrollToEndAndWait(feed, 7);

        // Pull to refresh, then the end of the list pages again.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener
                .get(tab(home, 0).findViewById(R.id.swipeRefreshLayout))).onRefresh();
        TestServer.waitFor(() -> feedCount(feed) == 5);
        scrollToEndAndWait(feed, 7);
    }
}
