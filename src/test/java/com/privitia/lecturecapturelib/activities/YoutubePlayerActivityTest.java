/*
 * Robolectric test that logs student1 in through the form, searches from Home's toolbar for a
 * lecture in a course the user does not take, and opens it in the YouTube player. The test server
 * is started before each test and stopped after it. Reports from the app land in the server's
 * videoReports table, and report picks them out by kind. The test waits for the "played" report,
 * pauses the player after a timed wait, then checks the "usage" report and its values.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.testing.HomeSupport;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class YoutubePlayerActivityTest {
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
     * Returns the first videoReports row with the given kind, or null while none has arrived; the
     * waits below poll it until it is non-null.
     */
    private JsonObject report(String kind) {
        for (JsonElement element : server.data().table("videoReports")) {
            if (element.getAsJsonObject().get("kind").getAsString().equals(kind)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void youtubeLectureFoundFromHomeOpensTheYoutubePlayerAndReportsWhatItSent() throws Exception {
        // The lecture of a course student1 is not in, found with Home's search.
        HomeActivity home = TestServer.logInThroughForm(server, "student1");
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("Fourier", true);
        // Submitting the query makes Home start GlobalSearchActivity. Robolectric only records
        // that start, so the activity is built here from the recorded intent.
        GlobalSearchActivity search = Robolectric.buildActivity(GlobalSearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View lecture = HomeSupport.row(HomeSupport.list(search.getWindow().getDecorView(), R.id.recycleView), R.id.line1, "Fourier series");

        // The app asks the server whether the lecture is on YouTube, then opens the YouTube player.
        ActivityController<YoutubePlayerActivity> player = HomeSupport.open(lecture.findViewById(R.id.card_view), YoutubePlayerActivity.class);
        // The player receives the lecture's video key from the intent extra.
        assertEquals("yt-fourier-01", player.get().getIntent().getStringExtra(YoutubePlayerActivity.VIDEO_KEY));
        TestServer.waitFor(() -> report("played") != null);
        assertEquals(1004, report("played").get("videoId").getAsLong());
        assertEquals(101, report("played").get("userId").getAsInt());
        // Runs the tasks queued on the main looper before the timed wait begins.
        shadowOf(Looper.getMainLooper()).idle();
        // The watched time is measured with the wall clock.
        Thread.sleep(1500);
        // Pausing the player is what leads to the usage report that is awaited next.
        player.pause();
        TestServer.waitFor(() -> report("usage") != null);

        JsonObject usage = report("usage");
        assertEquals(1004, usage.get("videoId").getAsLong());
        JsonObject values = usage.getAsJsonObject("values");
        // The report carries its values as strings, so they are compared as text.
        assertEquals("0", values.get("position").getAsString());
        assertEquals("1", values.get("viewNum").getAsString());
        assertEquals("1", values.get("youtube").getAsString());
        // With 1.5 s slept, the 0.5 delta accepts any reported duration from 1.0 to 2.0 seconds,
        // which leaves room for scheduling delays.
        assertEquals(1.5, Double.parseDouble(values.get("duration").getAsString()), 0.5);
    }
}
