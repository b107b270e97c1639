/*
 * Robolectric test that opens the video player with a session token and a timetable id, then
 * checks that the lecture plays. The test server is started before each test and stopped after it.
 * The app's stored server addresses are pointed at that server. The test waits until a "played"
 * report for video 1001 appears in the server's videoReports table, then checks the playback
 * duration, the action bar title and the list on the last pager tab.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.play.VideoPlaybackView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Walks every row of the server's videoReports table. Returns true at the first row whose kind
     * is "played" and whose videoId matches, and false when no row matches or the table is empty.
     */
    private boolean played(long videoId) {
        for (JsonElement element : server.data().table("videoReports")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("kind").getAsString().equals("played") && row.get("videoId").getAsLong() == videoId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startedWithATokenAndTimetableIdPlays() {
        AppController app = AppController.getInstance();
        // The app reads its server addresses from preferences, so the saved IP, the device-token
        // server and the video-report server are all set to the test server before the activity
        // starts.
        SharedPrefsUtils.saveIP(app, server.baseUrl());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("deviceTokenServer", server.baseUrl())
                .putString("videoReportServer", server.baseUrl()).apply();
        // A new session for student1 on the server supplies the token passed as KEY_TOKEN.
        String partnerToken = server.data().newSession(server.data().user("student1"));

        Intent intent = new Intent(app, VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.KEY_TOKEN, partnerToken).putExtra(VideoPlayerActivity.KEY_TTID, 5001);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The play report is sent asynchronously, so the test polls the table for it instead of
        // asserting straight away.
        TestServer.waitFor(() -> played(1001));

        assertTrue(((VideoPlaybackView) activity.findViewById(R.id.videoPlaybackView)).getDuration() > 0);
        assertEquals("Linked lists", activity.getSupportActionBar().getTitle().toString());
        // The last tab, the Backpack, lists the lecture's item from its details.
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The last tab is at index count minus one, for example 4 when the pager has five tabs.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        RecyclerView backpack = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getAdapter().getCount() - 1)
                .getView().findViewById(R.id.recycleView);
        // The list is filled only after its data arrives, so its adapter can still be null at
        // first; the condition checks for null before requiring exactly one item.
        TestServer.waitFor(() -> backpack.getAdapter() != null && backpack.getAdapter().getItemCount() == 1);
    }
}
