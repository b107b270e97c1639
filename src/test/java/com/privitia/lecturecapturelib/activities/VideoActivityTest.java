package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.LectureActionsDialog;
import com.privitia.lecturecapturelib.fragments.RecordedChatFragment;
import com.privitia.lecturecapturelib.fragments.RelatedVideosFragment;
import com.privitia.lecturecapturelib.fragments.SlideFragment;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.play.VideoPlaybackView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.testing.QuestionsSupport;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs the user in and stores the own profile, as login and Home's start-up do. */
    private void logIn(String loginId) {
        TestServer.logIn(server, loginId);
        JsonObject row = server.data().row("users", "userId", server.data().user(loginId).userId);
        DBAdapter db = new DBAdapter();
        db.createDb();
        db.saveUserProfile(new Gson().fromJson(row, UserProfile.class));
    }

    /** Opens the player with the Intent VideoUtils builds. */
    private VideoActivity open(long videoId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("video_id", videoId).putExtra("current_pos", 0);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    private int reports(String kind, long videoId) {
        int count = 0;
        for (JsonElement element : server.data().table("videoReports")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("kind").getAsString().equals(kind) && row.get("videoId").getAsLong() == videoId) {
                count++;
            }
        }
        return count;
    }

    private VideoActivity openAndPlay(long videoId) {
        VideoActivity activity = open(videoId);
        TestServer.waitFor(() -> reports("played", videoId) == 1);
        return activity;
    }

    private static VideoPlaybackView player(VideoActivity activity) {
        return activity.findViewById(R.id.videoPlaybackView);
    }

    private static String text(VideoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openingALecturePlaysItWithSlidesRatingAndTabs() {
        logIn("student1");
        VideoActivity activity = openAndPlay(1001);

        assertTrue(player(activity).getDuration() > 0);
        assertEquals("4.0", text(activity, R.id.avg_rating));
        assertEquals("1", text(activity, R.id.users));
        assertEquals("Linked lists", activity.getSupportActionBar().getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tabs.getTabAt(i).getText().toString();
        }
        assertEquals(String.join(",", activity.getString(R.string.slides), activity.getString(R.string.discussion),
                activity.getString(R.string.backpack), activity.getString(R.string.notepad)), String.join(",", titles));
        assertEquals(3, ((RecyclerView) slidesTab(activity).getView().findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }

    @Test
    public void missingVideoShowsThe404Message() {
        logIn("student1");
        VideoActivity activity = open(9999);
        TestServer.waitFor(() -> TestServer.snackbarText(activity) != null);

        assertEquals(activity.getString(R.string.error_server) + " : 404", TestServer.snackbarText(activity));
        assertEquals(0, reports("played", 9999));
    }

    private static String dialogMessage() {
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void userOverTheViewQuotaGetsItsDialogAndLeaves() {
        logIn("student1");
        VideoActivity activity = open(1003);

        assertEquals(activity.getString(R.string.maxviewsConsumed), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, reports("played", 1003));
    }

    @Test
    public void userNotInTheCourseGetsTheDialogForTheirEnrolment() {
        logIn("student1");
        VideoActivity activity = open(1004);
        assertEquals(activity.getString(R.string.unAuthorized_Subscribe), dialogMessage());

        ShadowDialog.reset();
        logIn("student2");
        activity = open(1001);
        assertEquals(activity.getString(R.string.unAuthorized), dialogMessage());
        assertEquals(0, reports("played", 1001));
    }

    @Test
    public void pausingReportsTheWatchedStretch() {
        logIn("student1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("video_id", 1001L);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        TestServer.waitFor(() -> reports("played", 1001) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        controller.pause();
        TestServer.waitFor(() -> reports("usage", 1001) == 1);
        JsonObject usage = null;
        for (JsonElement element : server.data().table("videoReports")) {
            if (element.getAsJsonObject().get("kind").getAsString().equals("usage")) {
                usage = element.getAsJsonObject().getAsJsonObject("values");
            }
        }
        assertEquals(20, Float.parseFloat(usage.get("duration").getAsString()), 1);
        assertEquals("1.0", usage.get("speed").getAsString());
        assertEquals(server.baseUrl() + "/media/1001/master.m3u8", usage.get("url2").getAsString());
    }

    @Test
    public void seekingBySlideMovesThePosition() {
        logIn("student1");
        VideoActivity activity = openAndPlay(1001);
        RecyclerView slides = slidesTab(activity).getView().findViewById(R.id.recycleView);
        slides.measure(0, 0);
        slides.layout(0, 0, 1000, 300);

        slides.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(600000, player(activity).getCurrentPosition());
    }

    @Test
    public void choosingOneAndAHalfSpeedsUpTheRenderer() {
        logIn("student1");
        VideoActivity activity = openAndPlay(1001);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        int before = player(activity).getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(1.5f, player(activity).getAudioSpeed(), 0f);
        assertEquals(before + 15000, player(activity).getCurrentPosition(), 500);
    }

    private static LectureActionsDialog lectureActionsDialog(VideoActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (LectureActionsDialog) activity.getSupportFragmentManager().findFragmentByTag("lecture_action_dialog");
    }

    private static void typeAndSave(LectureActionsDialog dialog, String text) {
        ((EditText) dialog.getView().findViewById(R.id.description)).setText(text);
        dialog.getView().findViewById(R.id.save_btn).performClick();
    }

    /** The texts the list shows on screen, as the window last laid it out. */
    private static List<String> shown(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private int stored(String table, long videoId) {
        int count = 0;
        for (JsonElement element : server.data().table(table)) {
            if (element.getAsJsonObject().get("videoId").getAsLong() == videoId) {
                count++;
            }
        }
        return count;
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void bookmarkAndNoteFromThePlayerReachTheStubAndShowInTheNotepad() {
        logIn("student1");
        VideoActivity activity = openAndPlay(1001);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Insertion is O(1) at the head"), shown(notepadList(activity), R.id.desc));

        activity.findViewById(R.id.add_bookmark_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        activity.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        typeAndSave(lectureActionsDialog(activity), "Reversal example");
        TestServer.waitFor(() -> stored("videoNotepad", 1001) == 2);
        activity.findViewById(R.id.add_notes_btn).performClick();
        typeAndSave(lectureActionsDialog(activity), "Remember the sentinel node");
        TestServer.waitFor(() -> stored("videoNotepad", 1001) == 3);
        TestServer.waitFor(() -> shown(notepadList(activity), R.id.desc).size() == 3);

        assertTrue(shown(notepadList(activity), R.id.desc).containsAll(Arrays.asList("Reversal example", "Remember the sentinel node")));
        JsonObject bookmark = server.data().row("videoNotepad", "id", 2);
        assertEquals("bookmark", bookmark.get("kind").getAsString());
        assertEquals(bookmark.get("startPos").getAsFloat() + 30, bookmark.get("endPos").getAsFloat(), 1);
    }

    private static RecyclerView notepadList(VideoActivity activity) {
        return activity.findViewById(R.id.notepadRecycleView);
    }

    @Test
    public void emptyNoteIsRefusedAndNothingIsSent() {
        logIn("student1");
        VideoActivity activity = openAndPlay(1001);

        activity.findViewById(R.id.add_notes_btn).performClick();
        LectureActionsDialog dialog = lectureActionsDialog(activity);
        typeAndSave(dialog, "   ");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.desc_reqd), String.valueOf(((EditText) dialog.getView().findViewById(R.id.description)).getError()));
        assertTrue(dialog.isAdded());
        assertEquals(1, stored("videoNotepad", 1001));
    }

    @Test
    public void questionFromThePlayerShowsInTheDiscussionTab() throws Exception {
        logIn("student1");
        VideoActivity activity = openAndPlay(1001);

        int posts = server.data().table("posts").size();
        activity.findViewById(R.id.add_question_btn).performClick();
        typeAndSave(lectureActionsDialog(activity), "Why is deletion O(n)?");
        TestServer.waitFor(() -> server.data().table("posts").size() == posts + 1);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        RecyclerView discussion = ((View) swipe).findViewById(R.id.recycleView);
        // Questions 1 and 301 are about this lecture too; the new one is the newest.
        TestServer.waitFor(() -> discussion.getAdapter().getItemCount() == 3);
        assertEquals("Why is deletion O(n)?", ((TextView) QuestionsSupport.row(discussion, 0).findViewById(R.id.QuestionTitle)).getText().toString());
    }

    @Test
    public void ratingUpdatesTheShownAverage() {
        logIn("student1");
        VideoActivity activity = openAndPlay(1001);

        activity.findViewById(R.id.rate_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DialogFragment rate = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("RateVideoDialogFragment");
        rate.getDialog().findViewById(R.id.star5).performClick();
        rate.getDialog().findViewById(R.id.star5).performClick();
        rate.getDialog().findViewById(R.id.submit).performClick();
        TestServer.waitFor(() -> text(activity, R.id.users).equals("2"));

        assertEquals("4.5", text(activity, R.id.avg_rating));
        assertEquals(2, stored("videoRatings", 1001));
    }

    @Test
    public void changingTheTopicUpdatesTheTitleAndTheStub() {
        logIn("prof1");
        VideoActivity activity = openAndPlay(1001);

        shadowOf(activity).clickMenuItem(R.id.action_open_menu);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditVideoTopicActivity.class.getName(), started.getComponent().getClassName());
        EditVideoTopicActivity editor = Robolectric.buildActivity(EditVideoTopicActivity.class, started).setup().get();
        RecyclerView topics = editor.findViewById(R.id.videotopicRecycleView);
        TestServer.waitFor(() -> topics.getAdapter().getItemCount() == 3);
        topics.measure(0, 0);
        topics.layout(0, 0, 1000, 2000);
        topics.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(activity).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestServer.waitFor(() -> server.data().row("lectures", "videoId", 1001).get("topic").getAsString().equals("Doubly linked lists"));

        assertEquals("Doubly linked lists", activity.getSupportActionBar().getTitle().toString());
        assertEquals(2, server.data().row("lectures", "videoId", 1001).get("planId").getAsInt());
    }

    @Test
    public void relatedVideosListAndOpen() {
        logIn("student1");
        SharedPrefsUtils.setYoutube(RuntimeEnvironment.getApplication(), 1);
        VideoActivity activity = openAndPlay(1001);
        Fragment tab = pagerTab(activity, 1);
        assertTrue(tab instanceof RelatedVideosFragment);
        RecyclerView related = tab.getView().findViewById(R.id.recycleView);
        TestServer.waitFor(() -> related.getAdapter().getItemCount() == 1);

        related.measure(0, 0);
        related.layout(0, 0, 1000, 2000);
        related.getChildAt(0).findViewById(R.id.card_view).performClick();
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(VideoActivity.class, next).setup();
        TestServer.waitFor(() -> reports("played", 1002) == 1);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void liveStreamVideoShowsItsChat() {
        logIn("student1");
        VideoActivity activity = openAndPlay(1002);
        Fragment tab = pagerTab(activity, 1);
        assertTrue(tab instanceof RecordedChatFragment);
        RecyclerView chat = tab.getView().findViewById(R.id.recycleView);
        TestServer.waitFor(() -> chat.getAdapter().getItemCount() == 2);

        assertEquals(Arrays.asList("Welcome to the live class", "Good morning"), shown(chat, R.id.chatText));
    }

    private static Fragment pagerTab(VideoActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    private static SlideFragment slidesTab(VideoActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return (SlideFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
    }
}
