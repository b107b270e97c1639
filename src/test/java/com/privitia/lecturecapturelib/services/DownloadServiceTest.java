/*
 * Robolectric tests of downloading lecture 1001 from the player, playing it offline, cancelling a
 * download and deleting it. Before each test student1 logs in through the form, Data Structures'
 * lesson plan is opened from Home, and any download record left for the lecture is removed.
 * download() runs the whole path: it starts the download in the player, picks a storage, runs
 * DownloadService with the intent the app started, and waits until the record says downloaded. The
 * assertions compare files on disk with what the test server serves and read the server's
 * videoDownloads log.
 */
package com.privitia.lecturecapturelib.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.HomeActivity;
import com.privitia.lecturecapturelib.activities.VideoActivity;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.VideoDownloadInfo;
import com.privitia.lecturecapturelib.play.CipherUtils;
import com.privitia.lecturecapturelib.utils.MacUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.testing.HomeSupport;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Downloading a lecture from the player, playing it offline, cancelling and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final long VIDEO_ID = 1001;

    private StubServer server;
    private DBAdapter db;
    private HomeActivity home;
    /** Data Structures' lesson plan with its first unit expanded: the lecture is its row 1. */
    private RecyclerView lessonPlan;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        home = TestServer.logInThroughForm(server, "student1");
        lessonPlan = HomeSupport.lectures(home, "Data Structures", 0);
        db = new DBAdapter();
        db.createDb();
        // The database helper outlives a test; a record left by an earlier one is dropped.
        db.deleteDownloadedVideo(VIDEO_ID);
    }

    @After
    public void stopServer() {
        server.stop();
        // Resets the AsyncTask executor so that the override set in the cancel test does not carry
        // over to the next test.
        ShadowPausedAsyncTask.reset();
    }

    /** The lecture, opened from the lesson plan of My courses. */
    private VideoActivity openVideo() {
        // Row 1 of the expanded lesson plan is this lecture; get() takes the activity from its
        // controller.
        return HomeSupport.lecture(lessonPlan, 1).get();
    }

    /**
     * Reads VideoActivity's private canPlay flag by reflection. A missing or unreadable field
     * becomes an AssertionError, so the test fails instead of polling forever.
     */
    private static boolean ready(VideoActivity activity) {
        try {
            Field canPlay = VideoActivity.class.getDeclaredField("canPlay");
            canPlay.setAccessible(true);
            return canPlay.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps download in a playing lecture and picks the first storage; gives the service intent. */
    private Intent startDownload(VideoActivity activity) {
        TestServer.waitFor(() -> ready(activity));
        activity.findViewById(R.id.download).performClick();
        // The wait ends only when an AlertDialog, the storage list, is the latest dialog.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView storages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Chooses the first storage entry, at position 0.
        storages.performItemClick(storages.getChildAt(0), 0, 0);
        return startedService(VideoActivity.DOWNLOAD_ACTION);
    }

    /** The service the app started last with the action (Home's start-up starts others). */
    private static Intent startedService(String action) {
        Intent intent = null;
        // Scans every recorded service start and keeps the last one with the action, so a later
        // start overrides an earlier one. The assertion fails if none matches.
        for (Intent next : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (action.equals(next.getAction())) {
                intent = next;
            }
        }
        assertNotNull(intent);
        return intent;
    }

    private VideoDownloadInfo record() {
        return db.getDownloadedVideoInfoByVideoId(VIDEO_ID);
    }

    private File download() {
        // The download quality is fixed before the download starts, so every test gets the same
        // rendition.
        SharedPrefsUtils.setDownloadQuality(RuntimeEnvironment.getApplication(), 0);
        Intent intent = startDownload(openVideo());
        // Robolectric only records service starts, so the service is built from that intent and
        // sent one start command.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        TestServer.waitFor(() -> record() != null && record().isDownloaded() == 1);
        // The videoPath extra names the lecture's download directory, which the tests then
        // inspect.
        return new File(intent.getStringExtra("videoPath"));
    }

    private byte[] fetch(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    private List<String> downloadLog() {
        List<String> log = new ArrayList<>();
        // Copies the log while holding the server data's lock. Each entry becomes "videoId
        // action", for example "1001 add".
        synchronized (server.data()) {
            for (JsonElement row : server.data().table("videoDownloads")) {
                JsonObject entry = row.getAsJsonObject();
                log.add(entry.get("videoId").getAsLong() + " " + entry.get("action").getAsString());
            }
        }
        return log;
    }

    @Test
    public void downloadStoresSegmentsEncryptedKeysSlidesAndLocalPlaylist() throws Exception {
        File dir = download();

        List<String> playlist = Files.readAllLines(new File(dir, VIDEO_ID + ".m3u8").toPath());
        // The local playlist names the key file and six segments renumbered from 000001.ts. Local
        // segment i matches server segment i-1, so 000001.ts must equal /media/1001/720/0.ts.
        assertTrue(playlist.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"000000.key\""));
        for (int i = 1; i <= 6; i++) {
            String segment = String.format("%06d.ts", i);
            assertTrue(playlist.contains(segment));
            assertArrayEquals(fetch("/media/1001/720/" + (i - 1) + ".ts"),
                    Files.readAllBytes(new File(dir, segment).toPath()));
        }
        assertEquals("#EXT-X-ENDLIST", playlist.get(playlist.size() - 1));

        byte[] stored = Files.readAllBytes(new File(dir, "000000.key").toPath());
        byte[] key = fetch("/media/1001/key");
        // The stored key file differs from the server's key. Decrypting it with
        // CipherUtils.Decrypt and a secret built from the device id must give the server's key
        // back.
        assertFalse(java.util.Arrays.equals(key, stored));
        String secret = MacUtils.getDeviceId(RuntimeEnvironment.getApplication()) + "1mp@rtusleccharcapchar";
        assertArrayEquals(key, CipherUtils.Decrypt(stored, secret));

        // The slides directory sits beside the lecture's directory, is named slides_1001, and must
        // hold three non-empty images.
        File slides = new File(dir.getParentFile(), "slides_" + VIDEO_ID);
        for (int i = 1; i <= 3; i++) {
            assertTrue(new File(slides, "img_" + i + ".png").length() > 0);
        }
        TestServer.waitFor(() -> downloadLog().contains(VIDEO_ID + " add"));
    }

    @Test
    public void downloadedLecturePlaysFromLocalFilesWithServerStopped() {
        download();
        // With the server stopped, a player that becomes ready can only be using the local files.
        server.stop();

        VideoActivity activity = openVideo();
        TestServer.waitFor(() -> ready(activity));
    }

    @Test
    public void alteredKeyFileFailsOfflinePlayWithThePlaybackError() throws Exception {
        File key = new File(download(), "000000.key");
        byte[] bytes = Files.readAllBytes(key.toPath());
        // XOR with 0x5a flips bits in the first byte of the stored key, so it no longer decrypts
        // to the real key.
        bytes[0] ^= 0x5a;
        Files.write(key.toPath(), bytes);

        VideoActivity activity = openVideo();
        // Waits for a dialog that has an ok button, then checks that its title is the playback
        // error and that the player never became ready.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.generic_playback_error),
                ((PrivitiaTextView) dialog.findViewById(R.id.title)).getText().toString());
        assertFalse(ready(activity));
    }

    @Test
    public void cancelStopsTheDownloadAndDeleteRemovesFilesAndRecord() throws Exception {
        // The download task waits until the cancel has arrived.
        List<Runnable> queued = new ArrayList<>();
        // AsyncTasks are collected in queued instead of running, so the download task cannot start
        // before the cancel arrives.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        VideoActivity activity = openVideo();
        Intent intent = startDownload(activity);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create();
        service.startCommand(0, 1);
        // A second tap on download during a download starts the cancel action. The cancel intent
        // is delivered to the same service as start command 2.
        activity.findViewById(R.id.download).performClick();
        service.withIntent(startedService(VideoActivity.DOWNLOAD_CANCEL_ACTION)).startCommand(0, 2);
        // The held tasks run only now, after the cancel has been handled.
        for (Runnable task : queued) {
            task.run();
        }
        TestServer.waitFor(() -> true);
        File dir = new File(intent.getStringExtra("videoPath"));
        // After the cancel, no record, segment or playlist may remain.
        assertNull(record());
        assertFalse(new File(dir, "000001.ts").exists());
        assertFalse(new File(dir, VIDEO_ID + ".m3u8").exists());
        // Restores normal AsyncTask execution before the second half performs a real download.
        ShadowPausedAsyncTask.reset();

        dir = download();
        VideoActivity player = openVideo();
        TestServer.waitFor(() -> ready(player));
        player.findViewById(R.id.download).performClick();
        // Tapping download on a downloaded lecture shows a dialog with a delete button. Deleting
        // removes the lecture's directory, its slides and its record, and finishes the player.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertFalse(dir.exists());
        assertFalse(new File(dir.getParentFile(), "slides_" + VIDEO_ID).exists());
        assertNull(record());
        assertTrue(player.isFinishing());
        TestServer.waitFor(() -> downloadLog().contains(VIDEO_ID + " delete"));
    }

    @Test
    public void downloadedVideosListShowsTheLectureAndOpensItOffline() {
        download();
        server.stop();

        shadowOf(home).clickMenuItem(R.id.action_downloads);
        shadowOf(Looper.getMainLooper()).idle();
        // The downloads menu item shows a dialog whose custom area holds the list as its first
        // child.
        RecyclerView list = (RecyclerView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());
        View card = list.getChildAt(0);
        assertEquals("Data Structures", ((TextView) card.findViewById(R.id.course_name)).getText().toString());
        // The lecture_num text ends with the lecture's title; opening the card must then play it
        // offline, since the server was stopped.
        assertTrue(((TextView) card.findViewById(R.id.lecture_num)).getText().toString().endsWith("Linked lists"));

        VideoActivity activity = HomeSupport.open(card.findViewById(R.id.card_view), VideoActivity.class).get();
        TestServer.waitFor(() -> ready(activity));
    }
}
