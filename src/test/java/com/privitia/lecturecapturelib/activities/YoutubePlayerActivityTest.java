package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.utils.VideoUtils;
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

    private JsonObject report(String kind) {
        for (JsonElement element : server.data().table("videoReports")) {
            if (element.getAsJsonObject().get("kind").getAsString().equals(kind)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void youtubeLectureOpensTheYoutubePlayerAndReportsItsWatchedTime() throws Exception {
        TestServer.logIn(server, "student1");
        // A lecture list's screen opens the lecture through VideoUtils.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        VideoUtils.startActivity(screen, 1004, 0);
        TestServer.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("yt-fourier-01", intent.getStringExtra(YoutubePlayerActivity.VIDEO_KEY));

        ActivityController<YoutubePlayerActivity> player = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup();
        TestServer.waitFor(() -> report("played") != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The watched time is measured with the wall clock.
        Thread.sleep(1500);
        player.pause();
        TestServer.waitFor(() -> report("usage") != null);

        JsonObject usage = report("usage");
        assertEquals(1004, usage.get("videoId").getAsLong());
        assertEquals("1", usage.getAsJsonObject("values").get("youtube").getAsString());
        assertEquals(1.5, Double.parseDouble(usage.getAsJsonObject("values").get("duration").getAsString()), 0.5);
    }
}
