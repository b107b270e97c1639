/*
 * Robolectric tests for the weekly schedule screen. They run against a stub server restarted for
 * each test, with a professor logged in by default. Each test opens the schedule through
 * ScheduleSupport, then checks which timetable ids are shown, which calendar days carry a marker,
 * or what a card tap starts. Some tests add timetable rows to the server data before opening the
 * screen, so the activity loads them with the rest. thisWeek turns a weekday into a CalendarDay
 * inside the current Monday-based week, which keeps the tests independent of the day they run.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.testing.ScheduleSupport;
import com.privitia.testing.TestServer;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    /**
     * Produces the "yyyy-MM-dd HH:mm:ss" text the timetable rows use for startTime and endTime.
     * The running lecture is built with it, so its times stay relative to the moment the test
     * runs.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        // Every test starts as the professor; the student test logs in again over this.
        ScheduleSupport.logIn(server, "prof1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static CalendarDay thisWeek(DayOfWeek dayOfWeek) {
        // previousOrSame moves back to this week's Monday, and nextOrSame moves forward to the
        // requested day. On a Wednesday, asking for FRIDAY gives Monday and then the Friday two
        // days later. On a Sunday, asking for MONDAY gives the Monday six days earlier.
        LocalDate day = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).with(TemporalAdjusters.nextOrSame(dayOfWeek));
        // This CalendarDay.from takes a zero-based month, hence the minus one: March, month value
        // 3, is passed as 2.
        return CalendarDay.from(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
    }

    @Test
    public void weekShowsOwnLecturesWithDotsOnTheirDays() throws Exception {
        ScheduleActivity activity = ScheduleSupport.openSchedule().get();

        // The professor's week holds four lectures, shown in this order.
        assertEquals(Arrays.asList(5001L, 5002L, 5003L, 5101L), ScheduleSupport.shownTtids(activity));
        Set<CalendarDay> marked = new HashSet<>();
        // Looked up by reflection once, on the first day view, and then reused for the rest, so
        // all day views must share that class.
        Field background = null;
        for (View day : ScheduleSupport.dayViews(activity.findViewById(R.id.calendarView))) {
            if (background == null) {
                background = day.getClass().getDeclaredField("customBackground");
                background.setAccessible(true);
            }
            // A day counts as marked when its private customBackground is set.
            if (background.get(day) != null) {
                marked.add(ScheduleSupport.dayOf(day));
            }
        }
        // Monday to Thursday hold lectures, and today is also marked. The set merges today with
        // one of those days when they are the same.
        Set<CalendarDay> expected = new HashSet<>(Arrays.asList(thisWeek(DayOfWeek.MONDAY), thisWeek(DayOfWeek.TUESDAY),
                thisWeek(DayOfWeek.WEDNESDAY), thisWeek(DayOfWeek.THURSDAY), CalendarDay.today()));
        assertEquals(expected, marked);
    }

    @Test
    public void tappingADayShowsOnlyThatDaysLectures() throws Exception {
        ScheduleActivity activity = ScheduleSupport.openSchedule().get();

        ScheduleSupport.tapDay(activity, thisWeek(DayOfWeek.WEDNESDAY));
        // Wednesday holds only lecture 5003, and Friday holds none, so the shown list is then
        // empty.
        assertEquals(Arrays.asList(5003L), ScheduleSupport.shownTtids(activity));
        ScheduleSupport.tapDay(activity, thisWeek(DayOfWeek.FRIDAY));
        assertEquals(0, ScheduleSupport.shown(activity).length());
    }

    @Test
    public void nextWeekLoadsItsLecturesAndRefreshReturnsToThisWeek() throws Exception {
        // deepCopy lets the ttid and times change without touching lecture 5101's stored row.
        JsonObject nextWeek = server.data().row("timetable", "ttid", 5101).deepCopy();
        nextWeek.addProperty("ttid", 5300);
        // next(MONDAY) is strictly after today, so this is next week's Monday even when today is
        // Monday. Adding one day gives that week's Tuesday.
        LocalDate tuesday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusDays(1);
        nextWeek.addProperty("startTime", tuesday + " 10:00:00");
        nextWeek.addProperty("endTime", tuesday + " 11:00:00");
        server.data().table("timetable").add(nextWeek);
        ScheduleActivity activity = ScheduleSupport.openSchedule().get();

        // buttonFuture is private in MaterialCalendarView. Clicking it by reflection turns the
        // calendar one page forward, as the arrow tap does.
        Field future = MaterialCalendarView.class.getDeclaredField("buttonFuture");
        future.setAccessible(true);
        ((View) future.get(activity.findViewById(R.id.calendarView))).performClick();
        // Next week's only lecture loads after the page change, so the test waits for exactly one
        // shown entry.
        TestServer.waitFor(() -> ScheduleSupport.shown(activity).length() == 1);
        assertEquals(Arrays.asList(5300L), ScheduleSupport.shownTtids(activity));

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh brings back this week's four lectures.
        TestServer.waitFor(() -> ScheduleSupport.shown(activity).length() == 4);
        assertEquals(Arrays.asList(5001L, 5002L, 5003L, 5101L), ScheduleSupport.shownTtids(activity));
    }

    @Test
    public void cardOpensRecordedVideoOrOwnScheduledLecture() throws Exception {
        ScheduleActivity activity = ScheduleSupport.openSchedule().get();

        ScheduleSupport.tapDay(activity, thisWeek(DayOfWeek.MONDAY));
        ScheduleSupport.card(activity, 5001).performClick();
        // The video start for the recorded lecture 5001 comes after an asynchronous step, so it is
        // awaited before being taken.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // With a default of 0, a missing video_id extra fails the check.
        assertEquals(1001L, video.getLongExtra("video_id", 0));

        ScheduleSupport.tapDay(activity, thisWeek(DayOfWeek.THURSDAY));
        ScheduleSupport.card(activity, 5101).performClick();
        // For the professor's own lecture 5101, the scheduler start is read at once, without
        // waiting.
        Intent scheduler = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchedulerActivity.class.getName(), scheduler.getComponent().getClassName());
        assertEquals(5101, scheduler.getIntExtra("ttid", 0));
    }

    @Test
    public void studentSeesSubscribedLecturesWithoutSchedulingThem() throws Exception {
        // student2 has one course, Operating Systems.
        ScheduleSupport.logIn(server, "student2");
        ScheduleActivity activity = ScheduleSupport.openSchedule().get();
        // The student sees only the two lectures of their course, the add action is hidden, and
        // tapping 5101 starts nothing.
        assertEquals(Arrays.asList(5003L, 5101L), ScheduleSupport.shownTtids(activity));
        assertFalse(((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_add).isVisible());
        ScheduleSupport.tapDay(activity, thisWeek(DayOfWeek.THURSDAY));
        ScheduleSupport.card(activity, 5101).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void runningLectureBannerPausesResumesAndRenames() throws Exception {
        // The start is one minute ago and the end one hour ahead, so the current time falls inside
        // the lecture, which is what brings up the ongoing-lecture banner.
        JsonObject running = new JsonObject();
        running.addProperty("ttid", 5200);
        running.addProperty("subjectId", 1);
        running.addProperty("sessionId", 11);
        running.addProperty("topic", "Heaps");
        running.addProperty("professorId", 201);
        running.addProperty("professorName", "Dr. Meera Iyer");
        running.addProperty("startTime", TIME.format(LocalDateTime.now().minusMinutes(1)));
        running.addProperty("endTime", TIME.format(LocalDateTime.now().plusHours(1)));
        running.addProperty("classroomId", 3);
        running.addProperty("type", 0);
        running.addProperty("status", 2);
        running.addProperty("paused", false);
        // The test keeps this same object after adding it to the table. Later checks on running
        // therefore read the values the server wrote into it.
        server.data().table("timetable").add(running);
        ActivityController<ScheduleActivity> controller = ScheduleSupport.openSchedule();
        ScheduleActivity activity = controller.get();

        View banner = activity.findViewById(R.id.ongoingLecture);
        TextView audioStatus = activity.findViewById(R.id.audio_status);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // classroomId 3 is shown as Room 201.
        assertEquals("Room 201", ((TextView) activity.findViewById(R.id.classroom)).getText().toString());
        // The subject name and the topic are joined with ": ".
        assertEquals("Data Structures: Heaps", ((TextView) activity.findViewById(R.id.subject)).getText().toString());

        // The first tap pauses the recording, which sets paused in the stored row and shows the
        // paused status.
        activity.findViewById(R.id.playPause).performClick();
        TestServer.waitFor(() -> audioStatus.getVisibility() == View.VISIBLE);
        assertTrue(running.get("paused").getAsBoolean());
        assertEquals(activity.getString(R.string.recording_paused), audioStatus.getText().toString());
        activity.findViewById(R.id.playPause).performClick();
        // The second tap resumes it, and the status becomes INVISIBLE rather than GONE.
        TestServer.waitFor(() -> audioStatus.getVisibility() == View.INVISIBLE);
        assertFalse(running.get("paused").getAsBoolean());

        banner.performClick();
        // Tapping the banner opens the rename dialog. idle lets it appear before getLatestDialog
        // reads it.
        ScheduleSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.lecture_topic_name)).setText("Heaps and priority queues");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the new suffix is awaited, because the subject prefix stays the same.
        TestServer.waitFor(() -> ((TextView) activity.findViewById(R.id.subject)).getText().toString().endsWith("priority queues"));
        assertEquals("Heaps and priority queues", running.get("topic").getAsString());
        assertEquals("Heaps and priority queues",
                ((TextView) ScheduleSupport.card(activity, 5200).findViewById(R.id.topic)).getText().toString());

        // The banner keeps the screen on only while the screen shows it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Pausing the activity must clear FLAG_KEEP_SCREEN_ON again.
        controller.pause();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
