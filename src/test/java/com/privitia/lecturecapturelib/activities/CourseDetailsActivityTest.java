/*
 * Drives CourseDetailsActivity under Robolectric against a StubServer that is started fresh for
 * each test. The tests check which ViewPager tabs a course gets, what each tab's list shows, and
 * which screens or server rows a tap produces. Each test logs a user in and opens a course, either
 * with an Intent carrying subjectId, sessionId and subjectName or by tapping a row of Home's My
 * courses. It then reaches a tab through page or list: these select the tab, find its fragment by
 * the tag FragmentPagerAdapter gives it, and wait for the expected number of rows. text scrolls a
 * row into view before reading it, and layout advances the main looper's clock by 100 ms so that
 * posted work and layout passes run.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.testing.CoursesSupport;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CourseDetailsActivityTest {
    /**
     * Assigned before each test, and read directly by subscription to see the rows that a menu
     * click changed.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        CoursesSupport.stop(server);
    }

    @Test
    public void openedFromMyCoursesWithTheTabsItsDataCallsFor() {
        // Home is kept because openFromMyCourses taps rows of its My courses tab.
        HomeActivity home = CoursesSupport.logInWithCourses(server, "student1");

        // Row 0's course gets Lesson plan and Flipped lectures tabs where row 1's course gets a
        // single Lectures tab, so the two lists differ in length (eight tabs against seven).
        CourseDetailsActivity withPlan = openFromMyCourses(home, 0);
        // The expected titles come from the same string resources the tabs use, so the comparison
        // does not depend on the resource text.
        assertEquals(titles(withPlan, R.string.about, R.string.lesson_plan, R.string.flipped_lectures, R.string.related_videos,
                R.string.discussion, R.string.backpack, R.string.bookmarks, R.string.subscribers), titles(withPlan));

        CourseDetailsActivity plain = openFromMyCourses(home, 1);
        assertEquals(titles(plain, R.string.about, R.string.lectures, R.string.related_videos, R.string.discussion, R.string.backpack,
                R.string.bookmarks, R.string.subscribers), titles(plain));
    }

    @Test
    public void subscribeAndUnsubscribeChangeTheStubAndTheMenu() {
        CoursesSupport.logInWithCourses(server, "student1");
        // Subject 4 in session 11 starts unsubscribed for this user, which is why Subscribe is
        // visible and Unsubscribe is hidden.
        CourseDetailsActivity activity = open(4, 11, "Computer Networks");
        // The menu is read off the Toolbar, and the same Menu object is polled below while the
        // item visibility changes.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_subscribe).isVisible());
        assertFalse(menu.findItem(R.id.action_unsubscribe).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_subscribe);
        // The menu swaps only after the subscribe answer comes back, so the test waits for that
        // before it checks the server table.
        TestServer.waitFor(() -> menu.findItem(R.id.action_unsubscribe).isVisible());
        assertFalse(menu.findItem(R.id.action_subscribe).isVisible());
        // subscription scans the stub's subscriptions table, so a row for user 101 and subject 4
        // shows that the request reached the server.
        assertNotNull(subscription(101, 4));
        assertEquals(activity.getString(R.string.subscribe_successful), TestServer.snackbarText(activity));

        shadowOf(activity).clickMenuItem(R.id.action_unsubscribe);
        // Unsubscribing asks for confirmation first, and the latest dialog's accept button is what
        // sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        TestServer.waitFor(() -> menu.findItem(R.id.action_subscribe).isVisible());
        assertFalse(menu.findItem(R.id.action_unsubscribe).isVisible());
        // null means the matching row is gone from the table.
        assertNull(subscription(101, 4));
    }

    @Test
    public void subscribingIsOfferedOnlyToSelfEnrollingStudents() {
        // Each login runs the same checks, and the id is passed as the assertion message so that a
        // failure names the user who saw an item.
        for (String loginId : new String[]{"prof1", "student2"}) {
            // The one before logs out, as the app's logout clears the preferences.
            SharedPrefsUtils.clearPrefs(RuntimeEnvironment.getApplication());
            CoursesSupport.logInWithCourses(server, loginId);
            CourseDetailsActivity activity = open(4, 11, "Computer Networks");
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            assertFalse(loginId, menu.findItem(R.id.action_subscribe).isVisible());
            assertFalse(loginId, menu.findItem(R.id.action_unsubscribe).isVisible());
        }
    }

    @Test
    public void lectureListShowsTheLecturesAndATapOpensThePlayer() {
        CoursesSupport.logInWithCourses(server, "student1");
        CourseDetailsActivity activity = open(2, 11, "Operating Systems");
        // Waiting for exactly one row means text reads the list once it has loaded, not an empty
        // adapter from before.
        RecyclerView lectures = list(activity, 1, 1);
        assertEquals("Processes and threads", text(lectures, 0, R.id.course_name));

        // The tap goes to the card_view inside the row, not to the row's item view.
        lectures.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        // nextStarted waits for a started Intent before taking it, so a launch that happens after
        // the click handler has returned is still caught.
        Intent player = nextStarted(activity);
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1003L, player.getLongExtra("video_id", 0));
        // The default of -1 makes a missing current_pos extra fail instead of passing as 0.
        assertEquals(0, player.getIntExtra("current_pos", -1));

        // The lecture of this second course opens YoutubePlayerActivity with a videoKey string in
        // place of a video_id.
        CourseDetailsActivity youtube = open(3, 11, "Signals and Systems");
        list(youtube, 1, 1).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        Intent youtubePlayer = nextStarted(youtube);
        assertEquals(YoutubePlayerActivity.class.getName(), youtubePlayer.getComponent().getClassName());
        assertEquals("yt-fourier-01", youtubePlayer.getStringExtra("videoKey"));
    }

    @Test
    public void lessonPlanUnitExpandsAndCollapses() {
        CoursesSupport.logInWithCourses(server, "student1");
        CourseDetailsActivity activity = open(1, 11, "Data Structures");
        RecyclerView plan = list(activity, 1, 2);
        // The list is shown from the database before and after the sync stores it: let the sync end.
        long synced = System.currentTimeMillis() + 1000;
        // The condition depends only on the clock, so this keeps the main thread going for one
        // second whatever the list shows in the meantime.
        TestServer.waitFor(() -> System.currentTimeMillis() > synced);
        assertEquals("Linear structures", text(plan, 0, R.id.parent_list_item_course_name));
        assertEquals("Trees", text(plan, 1, R.id.parent_list_item_course_name));

        // Clicking the unit header expands it, and its two lectures are inserted after it. The
        // count goes from 2 to 4, Linked lists lands at 1, Stacks and queues at 2, and Trees moves
        // to 3.
        plan.findViewHolderForAdapterPosition(0).itemView.performClick();
        layout();
        assertEquals(4, plan.getAdapter().getItemCount());
        assertEquals("Linked lists", text(plan, 1, R.id.course_name));
        assertTrue(text(plan, 2, R.id.topic).endsWith("Stacks and queues"));
        // The second lecture row hides its card_view; only its topic text, checked above, is laid
        // out.
        assertEquals(View.GONE, plan.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.card_view).getVisibility());

        plan.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view).performClick();
        // A lecture row of the plan starts the player with its video id, which is 1001 for Linked
        // lists.
        assertEquals(1001L, nextStarted(activity).getLongExtra("video_id", 0));

        // The list scrolls back first because findViewHolderForAdapterPosition returns null for
        // rows that are not laid out.
        plan.scrollToPosition(0);
        layout();
        plan.findViewHolderForAdapterPosition(0).itemView.performClick();
        layout();
        // Collapsing removes the two lecture rows again, so Trees returns to position 1.
        assertEquals(2, plan.getAdapter().getItemCount());
        assertEquals("Trees", text(plan, 1, R.id.parent_list_item_course_name));
    }

    @Test
    public void flippedLecturesListUnderTheirCategories() {
        CoursesSupport.logInWithCourses(server, "student1");
        CourseDetailsActivity activity = open(1, 11, "Data Structures");
        // Each row is one lecture. A category's name shows on its first lecture and is hidden on
        // the ones after it, as row 2 under Warm-ups shows.
        RecyclerView flipped = list(activity, 2, 3);

        assertEquals("Revision", text(flipped, 0, R.id.topic));
        assertEquals("Tree traversals", text(flipped, 0, R.id.course_name));
        assertEquals("Warm-ups", text(flipped, 1, R.id.topic));
        assertEquals("Pointers refresher", text(flipped, 1, R.id.course_name));
        assertEquals("Recursion basics", text(flipped, 2, R.id.course_name));
        assertEquals(View.GONE, flipped.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.topic).getVisibility());
    }

    @Test
    public void relatedVideosTabPagesTheCoursesYoutubeVideos() {
        CoursesSupport.logInWithCourses(server, "student1");
        CourseDetailsActivity activity = open(1, 11, "Data Structures");
        // Position 3 is Related videos only for a course with a lesson plan, so the title is
        // checked before the page is used.
        assertEquals(activity.getString(R.string.related_videos), titles(activity).get(3));
        // The list is read directly rather than through list, because its row count keeps changing
        // as pages arrive.
        RecyclerView videos = page(activity, 3).findViewById(R.id.recycleView);
        // At least three rather than exactly three, since the count grows while paging goes on.
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() >= 3);
        assertEquals("Big-O notation", text(videos, 0, R.id.title));

        // The first page fits the screen, so the next one is asked for at once, after 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 4 && "Graph search".equals(text(videos, 3, R.id.title)));
        // The empty third page ends the paging: its placeholder row goes once the answer came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Four rows with Graph search still last means no row came after the empty page and the
        // placeholder is gone.
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 4);
        assertEquals("Graph search", text(videos, 3, R.id.title));
    }

    @Test
    public void bookmarksListTheUsersBookmarksInTheCourse() {
        CoursesSupport.logInWithCourses(server, "student1");
        CourseDetailsActivity activity = open(1, 11, "Data Structures");
        // On a course with a lesson plan, tab 6 is Bookmarks.
        RecyclerView bookmarks = list(activity, 6, 2);

        assertEquals("Insertion at the head", text(bookmarks, 0, R.id.bookmark_name));
        assertEquals("Linked lists", text(bookmarks, 0, R.id.lecture_name));
        assertEquals("Binary trees", text(bookmarks, 1, R.id.lecture_name));
        // The second bookmark's name line is hidden, so only its lecture name shows.
        assertEquals(View.GONE, bookmarks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.bookmark_name).getVisibility());
    }

    @Test
    public void aboutAndSubscribersShowTheStubsData() {
        CoursesSupport.logInWithCourses(server, "student1");
        CourseDetailsActivity activity = open(1, 11, "Data Structures");
        // Tab 0 is About, and its description text comes from the stub's course data.
        assertEquals("Lists, trees, graphs and the algorithms on them.",
                ((TextView) page(activity, 0).findViewById(R.id.description)).getText().toString());

        RecyclerView subscribers = list(activity, 7, 2);
        assertEquals("Asha Rao", text(subscribers, 0, R.id.user_name));
        assertEquals("Dr. Meera Iyer", text(subscribers, 1, R.id.user_name));
        // Tapping a subscriber opens ProfileActivity with that user's id, which is 201 for the
        // second row.
        subscribers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(201, profile.getIntExtra("userId", 0));
    }

    @Test
    public void discussionListsTheCourseQuestionsNewestFirst() {
        CoursesSupport.logInWithCourses(server, "student1");
        CourseDetailsActivity activity = open(1, 11, "Data Structures");
        // Tab 4 is Discussion; the order checked below puts the newest question first.
        RecyclerView questions = list(activity, 4, 3);

        assertEquals("Is a heap a kind of binary search tree?", text(questions, 0, R.id.QuestionTitle));
        assertEquals("Where are the tree exercises?", text(questions, 1, R.id.QuestionTitle));
        assertEquals("Is a doubly linked list on the exam?", text(questions, 2, R.id.QuestionTitle));
        // QuestionVotesAbs shows the question's vote count as text.
        assertEquals("2", text(questions, 2, R.id.QuestionVotesAbs));
    }

    @Test
    public void aQuestionAskedInTheDiscussionTabShowsThere() {
        CoursesSupport.logInWithCourses(server, "student1");
        CourseDetailsActivity activity = open(1, 11, "Data Structures");
        // The test waits for the three stored questions first, so the later count of 4 can only
        // come from the new question.
        list(activity, 4, 3);
        // ask_question starts the asking flow, which QuestionsSupport.ask completes with the given
        // title.
        page(activity, 4).findViewById(R.id.ask_question).performClick();
        QuestionsSupport.ask(activity, "Will the exam cover AVL trees?");

        RecyclerView questions = list(activity, 4, 4);
        // The new question appears at the top, in keeping with newest-first order.
        assertEquals("Will the exam cover AVL trees?", text(questions, 0, R.id.QuestionTitle));
    }

    @Test
    public void backFromALessonPlanLectureTheLessonPlanShowsHowFarItWasWatched() {
        CoursesSupport.logInWithCourses(server, "student1");
        // Unlike open, this keeps the controller so the activity can be taken through stop and
        // restart.
        ActivityController<CourseDetailsActivity> controller = controller(1, 11, "Data Structures");
        CourseDetailsActivity activity = controller.get();
        list(activity, 2, 3);
        RecyclerView plan = list(activity, 1, 2);

        // The player stores where the user left lecture 5001 (video 1001), as VideoActivity does.
        controller.pause().stop();
        // The test writes through its own DBAdapter while the course screen is stopped, as the
        // player would while it is in front.
        DBAdapter dbAdapter = new DBAdapter();
        dbAdapter.createDb();
        dbAdapter.updateLectureDetails(5001, 1001, 1800);
        // Restart and resume bring the activity back to the front after the write, so what it
        // shows comes after the stored position.
        controller.restart().resume();
        layout();

        // Expanding the unit binds its lecture rows, and their progress bars are what the
        // assertion reads.
        plan.findViewHolderForAdapterPosition(0).itemView.performClick();
        layout();
        // Row 1 under the expanded unit is the lecture with video 1001, and its bar is expected at
        // 50 after position 1800 was stored.
        assertEquals(50, ((ProgressBar) plan.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.video_duration)).getProgress());
    }

    /**
     * Returns only the activity, for tests that don't need to move it through lifecycle steps.
     */
    private CourseDetailsActivity open(int subjectId, int sessionId, String name) {
        return controller(subjectId, sessionId, name).get();
    }

    /** The course of the row of Home's My courses, tapped as the user does. */
    private static CourseDetailsActivity openFromMyCourses(HomeActivity home, int row) {
        // Taps the card of the given row on Home's My courses list.
        QuestionsSupport.row(HomeSupport.tab(home, HomeSupport.MY_COURSES).findViewById(R.id.recycleView), row).findViewById(R.id.card_view).performClick();
        // Robolectric only records the Intent that Home starts, so that Intent is used to build
        // the course screen.
        return controller(shadowOf(home).getNextStartedActivity()).get();
    }

    /** The course opened with the Intent its callers build, once the tabs are there. */
    private static ActivityController<CourseDetailsActivity> controller(int subjectId, int sessionId, String name) {
        // Builds the Intent with the three extras in place of one a caller would build.
        return controller(new Intent(RuntimeEnvironment.getApplication(), CourseDetailsActivity.class)
                .putExtra("subjectId", subjectId)
                .putExtra("sessionId", sessionId)
                .putExtra("subjectName", name));
    }

    private static ActivityController<CourseDetailsActivity> controller(Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible.
        ActivityController<CourseDetailsActivity> controller = Robolectric.buildActivity(CourseDetailsActivity.class, intent).setup();
        CourseDetailsActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager's adapter is not set straight after setup. Waiting here lets titles and page
        // call getAdapter() without a null check.
        TestServer.waitFor(() -> pager.getAdapter() != null);
        layout();
        return controller;
    }

    /**
     * Tab titles as the adapter gives them, in pager order.
     */
    private static List<String> titles(CourseDetailsActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /**
     * Turns the resource ids into their text, in the given order, for comparison with the overload
     * above.
     */
    private static List<String> titles(CourseDetailsActivity activity, int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(activity.getString(id));
        }
        return titles;
    }

    /** The view of the tab's fragment, after selecting the tab as the user does. */
    private static View page(CourseDetailsActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Selecting the tab makes the pager create its fragment if needed, and layout lets that
        // run before the lookup.
        pager.setCurrentItem(position);
        layout();
        // FragmentPagerAdapter tags each fragment android:switcher:<pager id>:<position>. If that
        // fragment was never created this returns null, and getView throws.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        return fragment.getView();
    }

    /** The tab's list, once it shows the given number of rows. */
    private static RecyclerView list(CourseDetailsActivity activity, int position, int rows) {
        RecyclerView list = page(activity, position).findViewById(R.id.recycleView);
        // Waiting for the exact count means a list that is filled more than once is read only once
        // it holds the expected rows.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        layout();
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        // Scrolling and then running layout binds the row, since a row that is not laid out has no
        // view holder.
        list.scrollToPosition(position);
        layout();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted(CourseDetailsActivity activity) {
        // peekNextStartedActivity leaves the Intent in place during the wait.
        // getNextStartedActivity then removes it, so a later call sees the next launch.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private JsonObject subscription(int userId, int subjectId) {
        // Returns the first row that matches both ids, or null if there is none.
        for (JsonElement element : server.data().table("subscriptions")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("userId").getAsInt() == userId && row.get("subjectId").getAsInt() == subjectId) {
                return row;
            }
        }
        return null;
    }

    private static void layout() {
        // Runs the main-looper work that falls due within the next 100 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
