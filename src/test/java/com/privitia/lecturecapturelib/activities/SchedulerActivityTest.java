/*
 * Robolectric tests for adding, editing and deleting lectures through SchedulerActivity, run
 * against a stub server with a professor logged in. Before each test the schedule is opened, and
 * its controller is kept so tests can pause it when the scheduler opens and resume it to check
 * what the schedule reloads. openNew reaches the scheduler from the add action, and openScheduled
 * reaches it from the card of lecture 5101. Both go through openScheduler, which builds the
 * scheduler from the captured intent and waits until its date label is filled. fill chooses the
 * subject, classroom, topic and times, and the tests then compare the status text and the server's
 * timetable rows.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.testing.ScheduleSupport;
import com.privitia.testing.TestServer;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SchedulerActivityTest {
    private StubServer server;
    /**
     * This is the schedule's lifecycle controller. Pausing it before the scheduler opens and
     * resuming it afterwards mirrors leaving the screen and coming back to it.
     */
    private ActivityController<ScheduleActivity> schedule;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        ScheduleSupport.logIn(server, "prof1");
        schedule = ScheduleSupport.openSchedule();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The add action of the schedule, as the professor taps it. */
    private SchedulerActivity openNew() {
        ScheduleActivity activity = schedule.get();
        // The add action must be visible to the professor before it is clicked.
        assertTrue(((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_add).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_add);
        return openScheduler(activity);
    }

    /** The card of this week's scheduled lecture 5101 (Thursday). */
    private SchedulerActivity openScheduled() throws Exception {
        ScheduleActivity activity = schedule.get();
        // Three days after this week's Monday is Thursday, the day of lecture 5101.
        LocalDate thursday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusDays(3);
        ScheduleSupport.tapDay(activity, CalendarDay.from(thursday.getYear(), thursday.getMonthValue() - 1, thursday.getDayOfMonth()));
        ScheduleSupport.card(activity, 5101).performClick();
        return openScheduler(activity);
    }

    private SchedulerActivity openScheduler(ScheduleActivity from) {
        // The schedule is paused first, as starting another activity would do.
        schedule.pause();
        // Robolectric only records the started intent, so the scheduler is built from it by hand.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SchedulerActivity.class.getName(), intent.getComponent().getClassName());
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class, intent).setup().get();
        TextView date = scheduler.findViewById(R.id.tvDate);
        // The date label is empty until the scheduler has loaded, so the test waits for text.
        TestServer.waitFor(() -> date.getText().length() > 0);
        return scheduler;
    }

    private static void setTime(SchedulerActivity scheduler, int viewId, int hour, int minute) {
        scheduler.findViewById(viewId).performClick();
        // The click opens a TimePickerDialog. Setting the time and pressing its positive button
        // delivers that time the way a user's choice would.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Chooses Data Structures in Room 201 with the topic and times. */
    private static void fill(SchedulerActivity scheduler, String topic, int startHour, int endHour, int endMinute) {
        ((Spinner) scheduler.findViewById(R.id.subjects_spinner)).setSelection(1);
        ((Spinner) scheduler.findViewById(R.id.classrooms_spinner)).setSelection(4);
        // idle runs the work posted by the spinner selections before the topic and times are set.
        ScheduleSupport.idle();
        ((EditText) scheduler.findViewById(R.id.topic)).setText(topic);
        // The start is always on the hour, while the end takes both the hour and the minute.
        setTime(scheduler, R.id.tvTime1, startHour, 0);
        setTime(scheduler, R.id.tvTime2, endHour, endMinute);
    }

    private static String status(SchedulerActivity scheduler) {
        return ((TextView) scheduler.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Returns the first timetable row with that topic, or null when none has it. Callers use the
     * result directly, so a missing row fails with an exception.
     */
    private JsonObject stored(String topic) {
        for (JsonElement row : server.data().table("timetable")) {
            if (row.getAsJsonObject().get("topic").getAsString().equals(topic)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void addedLectureIsStoredAndShown() throws Exception {
        SchedulerActivity scheduler = openNew();
        fill(scheduler, "Graphs", 16, 17, 0);
        shadowOf(scheduler).clickMenuItem(R.id.action_save);
        TestServer.waitFor(scheduler::isFinishing);

        JsonObject row = stored("Graphs");
        // Subject position 1 is stored as subjectId 1, and classroom position 4, Room 201, is
        // stored as classroomId 3.
        assertEquals(1, row.get("subjectId").getAsInt());
        assertEquals(3, row.get("classroomId").getAsInt());
        assertTrue(row.get("startTime").getAsString().endsWith(" 16:00:00"));
        assertTrue(row.get("endTime").getAsString().endsWith(" 17:00:00"));
        long ttid = row.get("ttid").getAsLong();
        schedule.resume();
        // The waitFor condition cannot throw the checked exception from shownTtids, so it is
        // rethrown as an AssertionError.
        TestServer.waitFor(() -> {
            try {
                return ScheduleSupport.shownTtids(schedule.get()).contains(ttid);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void endBeforeStartShowsItsMessageAndSendsNothing() {
        SchedulerActivity scheduler = openNew();
        // The row count is taken before saving, to prove the rejected save stores nothing.
        int before = server.data().table("timetable").size();
        // An end of 15:00 before a start of 16:00 must be refused.
        fill(scheduler, "Graphs", 16, 15, 0);
        shadowOf(scheduler).clickMenuItem(R.id.action_save);
        // idle runs the pending work, so the status is read after the save has been handled.
        ScheduleSupport.idle();

        assertEquals(scheduler.getString(R.string.END_TIME_MUST_BE_GREATER_THAN_START_TIME), status(scheduler));
        assertEquals(before, server.data().table("timetable").size());
        assertFalse(scheduler.isFinishing());
    }

    @Test
    public void virtualClassroomTakesOnlyTheVcTypeAndNeverConflicts() {
        SchedulerActivity first = openNew();
        fill(first, "Graphs", 16, 17, 0);
        ((Spinner) first.findViewById(R.id.classrooms_spinner)).setSelection(1);
        ScheduleSupport.idle();
        shadowOf(first).clickMenuItem(R.id.action_save);
        assertEquals(first.getString(R.string.YOU_MUST_CHOOSE_A_REAL_CLASSROOM), status(first));
        first.findViewById(R.id.scheduleType_vc).performClick();
        shadowOf(first).clickMenuItem(R.id.action_save);
        TestServer.waitFor(first::isFinishing);
        assertEquals(3, stored("Graphs").get("type").getAsInt());
        assertEquals(0, stored("Graphs").get("classroomId").getAsInt());
        schedule.resume();

        // A second virtual lecture in the same 16:00 to 17:00 slot still saves, with classroomId 0
        // again.
        SchedulerActivity second = openNew();
        fill(second, "Shortest paths", 16, 17, 0);
        ((Spinner) second.findViewById(R.id.classrooms_spinner)).setSelection(1);
        ScheduleSupport.idle();
        second.findViewById(R.id.scheduleType_vc).performClick();
        shadowOf(second).clickMenuItem(R.id.action_save);
        TestServer.waitFor(second::isFinishing);
        assertEquals(0, stored("Shortest paths").get("classroomId").getAsInt());
    }

    @Test
    public void overlapInTheSameClassroomShowsTheConflict() {
        SchedulerActivity first = openNew();
        fill(first, "Graphs", 16, 17, 0);
        shadowOf(first).clickMenuItem(R.id.action_save);
        TestServer.waitFor(first::isFinishing);
        schedule.resume();
        // The count is taken after the first lecture is stored, so the refused second one must
        // leave it unchanged.
        int before = server.data().table("timetable").size();

        SchedulerActivity second = openNew();
        // 16:00 to 17:30 overlaps the stored 16:00 to 17:00 lecture in the same room.
        fill(second, "Shortest paths", 16, 17, 30);
        shadowOf(second).clickMenuItem(R.id.action_save);
        // Unlike the end-before-start message, the conflict message is awaited rather than read
        // after idle.
        TestServer.waitFor(() -> status(second).length() > 0);

        assertEquals(second.getString(R.string.CONFLICT_OCCURED), status(second));
        assertEquals(before, server.data().table("timetable").size());
        assertFalse(second.isFinishing());
    }

    @Test
    public void editingChangesTheLectureAndAnUnchangedSaveSaysSo() throws Exception {
        SchedulerActivity scheduler = openScheduled();
        EditText topic = scheduler.findViewById(R.id.topic);
        // The scheduler opens filled with lecture 5101's stored topic, and the delete action is
        // shown only when editing.
        assertEquals("Scheduling algorithms", topic.getText().toString());
        assertTrue(((Toolbar) scheduler.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_delete).isVisible());

        // Saving with nothing changed leaves a status message instead of finishing the activity.
        shadowOf(scheduler).clickMenuItem(R.id.action_save);
        TestServer.waitFor(() -> status(scheduler).length() > 0);
        assertEquals(scheduler.getString(R.string.EDIT_SCHEDULE_UNCHANGED), status(scheduler));

        topic.setText("Deadlocks");
        // Only the end time changes, to 12:30, along with the topic.
        setTime(scheduler, R.id.tvTime2, 12, 30);
        shadowOf(scheduler).clickMenuItem(R.id.action_save);
        TestServer.waitFor(scheduler::isFinishing);
        JsonObject row = server.data().row("timetable", "ttid", 5101);
        assertEquals("Deadlocks", row.get("topic").getAsString());
        assertTrue(row.get("endTime").getAsString().endsWith(" 12:30:00"));
    }

    @Test
    public void deletingRemovesTheLecture() throws Exception {
        SchedulerActivity scheduler = openScheduled();
        shadowOf(scheduler).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(scheduler::isFinishing);

        // Once the row is gone, row returns null for ttid 5101.
        assertNull(server.data().row("timetable", "ttid", 5101));
        schedule.resume();
        // The checked exception from shownTtids is rethrown as an AssertionError, as in the add
        // test.
        TestServer.waitFor(() -> {
            try {
                return !ScheduleSupport.shownTtids(schedule.get()).contains(5101L);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
