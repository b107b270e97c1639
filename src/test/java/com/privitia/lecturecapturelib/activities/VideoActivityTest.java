/*
 * Tests the lecture player screen, VideoActivity, against a stub server started before and stopped
 * after each test. Helpers log in through the form and open a lecture from a course's lectures in
 * My courses through HomeSupport. play() then waits until the stub holds one "played" report for
 * the lecture's video id, which marks that playback started. The tests check the tabs and their
 * lists, the reports and rows the stub stores, and the dialogs shown when access is refused. They
 * also check how seeking, speed, cut ranges and pauses move the position, which advances only as
 * the main looper is idled.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.OrientationEventListener;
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.fragments.LectureActionsDialog;
import com.privitia.lecturecapturelib.fragments.RecordedChatFragment;
import com.privitia.lecturecapturelib.fragments.RelatedVideosFragment;
import com.privitia.lecturecapturelib.fragments.SlideFragment;
import com.privitia.lecturecapturelib.play.VideoPlaybackView;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.testing.HomeSupport;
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
import java.util.Iterator;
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

    /** Logs the user in through the login form and opens Data Structures' lesson plan, its units expanded. */
    private RecyclerView lessonPlan(String loginId, int... units) {
        return HomeSupport.lectures(TestServer.logInThroughForm(server, loginId), "Data Structures", units);
    }

    /** The lecture "Linked lists" (video 1001), opened from the lesson plan of My courses. */
    private ActivityController<VideoActivity> linkedLists(String loginId) {
        return HomeSupport.lecture(lessonPlan(loginId, 0), 1);
    }

    /** The lecture "Binary trees" (video 1002) of student1, opened from the lesson plan of My courses. */
    private ActivityController<VideoActivity> binaryTrees() {
        return HomeSupport.lecture(lessonPlan("student1", 1), 2);
    }

    /** Operating Systems' lectures (its one lecture: video 1003) in My courses. */
    private RecyclerView operatingSystems(String loginId) {
        return HomeSupport.lectures(TestServer.logInThroughForm(server, loginId), "Operating Systems");
    }

    private int reports(String kind, long videoId) {
        // Scans every row of the stub's videoReports table; each row is expected to carry both
        // kind and videoId.
        int count = 0;
        for (JsonElement element : server.data().table("videoReports")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("kind").getAsString().equals(kind) && row.get("videoId").getAsLong() == videoId) {
                count++;
            }
        }
        return count;
    }

    private VideoActivity play(ActivityController<VideoActivity> lecture) {
        // The id comes from the intent the lecture was opened with, so the helper fits any
        // lecture. Because it waits for exactly one report, a second played report would keep the
        // wait from ending.
        TestServer.waitFor(() -> reports("played", lecture.get().getIntent().getLongExtra("video_id", 0)) == 1);
        return lecture.get();
    }

    private static VideoPlaybackView player(VideoActivity activity) {
        return activity.findViewById(R.id.videoPlaybackView);
    }

    private static String text(VideoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void lectureOpenedFromMyCoursesPlaysWithSlidesRatingAndTabs() {
        VideoActivity activity = play(linkedLists("student1"));

        // A positive duration shows that the media itself loaded, not only the screen.
        assertTrue(player(activity).getDuration() > 0);
        // With one rating counted, the average 4.0 is that single rating.
        assertEquals("4.0", text(activity, R.id.avg_rating));
        assertEquals("1", text(activity, R.id.users));
        assertEquals("Linked lists", activity.getSupportActionBar().getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tabs.getTabAt(i).getText().toString();
        }
        // For this lecture the tabs come in this order, and the positions used below (1 related
        // videos, 2 discussion, 3 backpack, 4 notepad) rely on it.
        assertEquals(String.join(",", activity.getString(R.string.slides), activity.getString(R.string.related_videos), activity.getString(R.string.discussion),
                activity.getString(R.string.backpack), activity.getString(R.string.notepad)), String.join(",", titles));
        assertEquals(3, ((RecyclerView) slidesTab(activity).getView().findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }

    /** The descriptions the lecture's Backpack tab lists once it has loaded. */
    private static List<String> backpack(VideoActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        TestServer.waitFor(() -> pager.getAdapter() != null);
        // Selecting the tab makes the pager attach the Backpack fragment, so its view exists for
        // the lookup below.
        pager.setCurrentItem(3);
        RecyclerView list = pagerTab(activity, 3).getView().findViewById(R.id.recycleView);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // shown() reads only laid-out children, so the list is measured and given a 1000 by 4000
        // box. Without it the result would be empty even with rows in the adapter.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return shown(list, R.id.title);
    }

    @Test
    public void lecturesBackpackListsItsItemOnFirstOpenAndOnceWhenOpenedAgain() {
        RecyclerView lessonPlan = lessonPlan("student1", 0);
        ActivityController<VideoActivity> first = HomeSupport.lecture(lessonPlan, 1);
        assertEquals(Arrays.asList("List visualisation"), backpack(first.get()));
        // The first screen is torn down before the same lesson plan opens the lecture again, and
        // the second list must still hold the item exactly once.
        first.pause().stop().destroy();
        assertEquals(Arrays.asList("List visualisation"), backpack(HomeSupport.lecture(lessonPlan, 1).get()));
    }

    @Test
    public void lectureDeletedSinceTheListShowsThe404Message() {
        RecyclerView lectures = operatingSystems("student1");
        synchronized (server.data()) {
            // The lecture is removed after its list was loaded, so its row still shows but opening
            // it meets a 404.
            server.data().table("lectures").remove(server.data().row("lectures", "videoId", 1003));
        }
        VideoActivity activity = HomeSupport.lecture(lectures, 0).get();
        TestServer.waitFor(() -> TestServer.snackbarText(activity) != null);

        // The snackbar joins the generic server error and the status code with " : ".
        assertEquals(activity.getString(R.string.error_server) + " : 404", TestServer.snackbarText(activity));
        // No played report means playback never started.
        assertEquals(0, reports("played", 1003));
    }

    private static String dialogMessage() {
        // Waits for the title view as well as the dialog, since the dialog can exist before its
        // content is in place.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void userOverTheViewQuotaGetsItsDialogAndLeaves() {
        VideoActivity activity = HomeSupport.lecture(operatingSystems("student1"), 0).get();

        assertEquals(activity.getString(R.string.maxviewsConsumed), dialogMessage());
        // The OK button ends the player screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, reports("played", 1003));
    }

    /** The dialog of Operating Systems' lecture for the user taken off the course after its lectures were listed. */
    private String dialogOffTheCourse(String loginId) {
        RecyclerView lectures = operatingSystems(loginId);
        int userId = server.data().user(loginId).userId;
        synchronized (server.data()) {
            // An explicit iterator lets rows.remove() delete the matching subscriptions while
            // looping, without a ConcurrentModificationException.
            for (Iterator<JsonElement> rows = server.data().table("subscriptions").iterator(); rows.hasNext(); ) {
                JsonObject row = rows.next().getAsJsonObject();
                if (row.get("userId").getAsInt() == userId && row.get("subjectId").getAsInt() == 2) {
                    rows.remove();
                }
            }
        }
        // The list was loaded before the removal, so the lecture row is still there to open.
        HomeSupport.lecture(lectures, 0);
        return dialogMessage();
    }

    @Test
    public void userTakenOffTheCourseGetsTheDialogForTheirEnrolment() {
        // student1 may enrol in courses, student2 may not.
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.unAuthorized_Subscribe), dialogOffTheCourse("student1"));
        // Clears the latest dialog so dialogMessage() waits for student2's dialog instead of
        // returning student1's.
        ShadowDialog.reset();
        // Logs the app out so the next form login starts a new session.
        ErrorUtils.LogoutfromAppSide("");
        assertEquals(app.getString(R.string.unAuthorized), dialogOffTheCourse("student2"));
        assertEquals(0, reports("played", 1003));
    }

    @Test
    public void userWithoutOutsideAccessGetsTheCampusOnlyDialog() {
        // student2's profile has no static address: outside the campus only downloads play.
        VideoActivity activity = HomeSupport.lecture(operatingSystems("student2"), 0).get();

        assertEquals(activity.getString(R.string.error_cloud_not_enabled), dialogMessage());
        assertEquals(0, reports("played", 1003));
    }

    @Test
    public void editedOutRangeIsSkippedWhilePlaying() {
        // Binary trees has its minute from 60 s to 120 s edited out.
        VideoActivity activity = play(binaryTrees());
        // Seventy seconds of play from 0 s go like this: sixty seconds reach the cut, the jump
        // lands at 120 s, and the last ten end near 130 s, inside 131 000 ± 2 000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));

        assertEquals(131000, player(activity).getCurrentPosition(), 2000);
    }

    @Test
    public void pausingReportsTheWatchedStretch() {
        ActivityController<VideoActivity> controller = linkedLists("student1");
        play(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        // Pausing sends the usage report for the stretch watched since play began.
        controller.pause();
        TestServer.waitFor(() -> reports("usage", 1001) == 1);
        JsonObject usage = null;
        // Keeps the values of the last usage row seen.
        for (JsonElement element : server.data().table("videoReports")) {
            if (element.getAsJsonObject().get("kind").getAsString().equals("usage")) {
                usage = element.getAsJsonObject().getAsJsonObject("values");
            }
        }
        // Twenty seconds of idling give a reported duration of 20 ± 1.
        assertEquals(20, Float.parseFloat(usage.get("duration").getAsString()), 1);
        assertEquals("1.0", usage.get("speed").getAsString());
        // url2 is the HLS master playlist the stub serves for video 1001.
        assertEquals(server.baseUrl() + "/media/1001/master.m3u8", usage.get("url2").getAsString());
    }

    @Test
    public void lyingFlatKeepsTheOrientationTheSensorChose() {
        VideoActivity activity = linkedLists("student1").get();
        // Turns auto-rotate on in the system settings so the listener changes the orientation at
        // all.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // 270 degrees is handled as landscape.
        activity.orientationEventListener.onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // ORIENTATION_UNKNOWN, which is reported while the device lies flat, must leave the last
        // choice in place.
        activity.orientationEventListener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void seekingBySlideMovesThePosition() {
        VideoActivity activity = play(linkedLists("student1"));
        RecyclerView slides = slidesTab(activity).getView().findViewById(R.id.recycleView);
        // The list is laid out so that findViewHolderForAdapterPosition can return row 1's holder.
        slides.measure(0, 0);
        slides.layout(0, 0, 1000, 300);

        slides.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The second slide starts at 600 000 ms, ten minutes in.
        assertEquals(600000, player(activity).getCurrentPosition());
    }

    @Test
    public void choosingOneAndAHalfSpeedsUpTheRenderer() {
        VideoActivity activity = play(linkedLists("student1"));
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(4);
        // Idling applies the chosen speed before the start position is read.
        shadowOf(Looper.getMainLooper()).idle();
        int before = player(activity).getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(1.5f, player(activity).getAudioSpeed(), 0f);
        // Ten seconds at 1.5 times speed advance the media by 15 000 ms, within 500 ms.
        assertEquals(before + 15000, player(activity).getCurrentPosition(), 500);
    }

    private static LectureActionsDialog lectureActionsDialog(VideoActivity activity) {
        // Idling lets the fragment transaction commit; otherwise findFragmentByTag finds no
        // dialog.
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
        // Only attached children are read, so rows outside the laid-out area are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private int stored(String table, long videoId) {
        // Counts a video's rows in any stub table that has a videoId field.
        int count = 0;
        for (JsonElement element : server.data().table(table)) {
            if (element.getAsJsonObject().get("videoId").getAsLong() == videoId) {
                count++;
            }
        }
        return count;
    }

    /**
     * The tall h2000dp screen leaves room for the notepad list to lay out every row.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void bookmarkAndNoteFromThePlayerReachTheStubAndShowInTheNotepad() {
        VideoActivity activity = play(linkedLists("student1"));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        // These are the seed's two notepad entries for this lecture, in the order shown.
        assertEquals(Arrays.asList("Insertion is O(1) at the head", "Insertion at the head"), shown(notepadList(activity), R.id.desc));

        int stored = stored("videoNotepad", 1001);
        // The next id is read before the click, so the new bookmark's row can be found afterwards.
        long bookmarkId = server.data().nextId("videoNotepad", "id");
        activity.findViewById(R.id.add_bookmark_btn).performClick();
        // Thirty seconds play between starting the bookmark and tapping the snackbar's action, so
        // endPos should sit 30 ± 1 after startPos.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        activity.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        typeAndSave(lectureActionsDialog(activity), "Reversal example");
        TestServer.waitFor(() -> stored("videoNotepad", 1001) == stored + 1);
        activity.findViewById(R.id.add_notes_btn).performClick();
        typeAndSave(lectureActionsDialog(activity), "Remember the sentinel node");
        TestServer.waitFor(() -> stored("videoNotepad", 1001) == stored + 2);
        // Four rows are expected: the two seeded entries plus the bookmark and the note.
        TestServer.waitFor(() -> shown(notepadList(activity), R.id.desc).size() == 4);

        assertTrue(shown(notepadList(activity), R.id.desc).containsAll(Arrays.asList("Reversal example", "Remember the sentinel node")));
        JsonObject bookmark = server.data().row("videoNotepad", "id", bookmarkId);
        assertEquals("bookmark", bookmark.get("kind").getAsString());
        assertEquals(bookmark.get("startPos").getAsFloat() + 30, bookmark.get("endPos").getAsFloat(), 1);
    }

    private static RecyclerView notepadList(VideoActivity activity) {
        return activity.findViewById(R.id.notepadRecycleView);
    }

    @Test
    public void emptyNoteIsRefusedAndNothingIsSent() {
        VideoActivity activity = play(linkedLists("student1"));

        activity.findViewById(R.id.add_notes_btn).performClick();
        LectureActionsDialog dialog = lectureActionsDialog(activity);
        // The text is only spaces, which the dialog must refuse as empty.
        typeAndSave(dialog, "   ");
        shadowOf(Looper.getMainLooper()).idle();

        // String.valueOf turns the CharSequence error into text, or "null" when no error was set.
        assertEquals(activity.getString(R.string.desc_reqd), String.valueOf(((EditText) dialog.getView().findViewById(R.id.description)).getError()));
        assertTrue(dialog.isAdded());
        // The stub still holds three notepad rows for the video, so nothing was sent.
        assertEquals(3, stored("videoNotepad", 1001));
    }

    @Test
    public void questionFromThePlayerShowsInTheDiscussionTab() throws Exception {
        VideoActivity activity = play(linkedLists("student1"));

        // Baseline count, so the wait below sees exactly one new post.
        int posts = server.data().table("posts").size();
        activity.findViewById(R.id.add_question_btn).performClick();
        typeAndSave(lectureActionsDialog(activity), "Why is deletion O(n)?");
        TestServer.waitFor(() -> server.data().table("posts").size() == posts + 1);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout swipe = pagerTab(activity, 2).getView().findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener and calls onRefresh as a pull-down would.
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
        VideoActivity activity = play(linkedLists("student1"));

        activity.findViewById(R.id.rate_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DialogFragment rate = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("RateVideoDialogFragment");
        rate.getDialog().findViewById(R.id.star5).performClick();
        rate.getDialog().findViewById(R.id.star5).performClick();
        rate.getDialog().findViewById(R.id.submit).performClick();
        // Two users mean the new rating was stored and the screen reloaded its figures.
        TestServer.waitFor(() -> text(activity, R.id.users).equals("2"));

        // The earlier 4 and the new 5 average to 4.5 over two ratings.
        assertEquals("4.5", text(activity, R.id.avg_rating));
        assertEquals(2, stored("videoRatings", 1001));
    }

    @Test
    public void changingTheTopicUpdatesTheTitleAndTheStub() {
        // The edit-topic menu is used from prof1's session.
        VideoActivity activity = play(linkedLists("prof1"));

        shadowOf(activity).clickMenuItem(R.id.action_open_menu);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditVideoTopicActivity.class.getName(), started.getComponent().getClassName());
        EditVideoTopicActivity editor = Robolectric.buildActivity(EditVideoTopicActivity.class, started).setup().get();
        RecyclerView topics = editor.findViewById(R.id.videotopicRecycleView);
        // The editor lists three topics; the one at position 1 is chosen and then confirmed in the
        // dialog.
        TestServer.waitFor(() -> topics.getAdapter().getItemCount() == 3);
        topics.measure(0, 0);
        topics.layout(0, 0, 1000, 2000);
        topics.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(editor.isFinishing());
        // The editor's result is handed back by hand, as Robolectric does not deliver it.
        shadowOf(activity).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestServer.waitFor(() -> server.data().row("lectures", "videoId", 1001).get("topic").getAsString().equals("Doubly linked lists"));

        assertEquals("Doubly linked lists", activity.getSupportActionBar().getTitle().toString());
        // The lecture's planId changes to 2 along with its topic.
        assertEquals(2, server.data().row("lectures", "videoId", 1001).get("planId").getAsInt());
    }

    @Test
    public void relatedVideosListAndOpen() {
        VideoActivity activity = play(linkedLists("student1"));
        Fragment tab = pagerTab(activity, 1);
        assertTrue(tab instanceof RelatedVideosFragment);
        RecyclerView related = tab.getView().findViewById(R.id.recycleView);
        TestServer.waitFor(() -> related.getAdapter().getItemCount() == 1);

        related.measure(0, 0);
        related.layout(0, 0, 1000, 2000);
        related.getChildAt(0).findViewById(R.id.card_view).performClick();
        // peek leaves the intent in place, so getNextStartedActivity still returns it.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(VideoActivity.class, next).setup();
        // The related lecture's own played report shows that the new screen started playing it.
        TestServer.waitFor(() -> reports("played", 1002) == 1);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void liveStreamVideoShowsItsChat() {
        VideoActivity activity = play(binaryTrees());
        // For this live-stream lecture, tab 1 holds the recorded chat instead of related videos.
        Fragment tab = pagerTab(activity, 1);
        assertTrue(tab instanceof RecordedChatFragment);
        RecyclerView chat = tab.getView().findViewById(R.id.recycleView);
        TestServer.waitFor(() -> chat.getAdapter().getItemCount() == 2);

        assertEquals(Arrays.asList("Welcome to the live class", "Good morning"), shown(chat, R.id.chatText));
    }

    private static Fragment pagerTab(VideoActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Positions follow the tab order checked in the first test, and callers use getView() on
        // the fragment returned.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    private static SlideFragment slidesTab(VideoActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return (SlideFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
    }
}
