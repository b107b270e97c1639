/*
 * Opens the schedule screens as a logged-in user sees them and reads what they show. logIn must
 * run before openSchedule, because it stores the own profile row in the app database as Home does
 * after start. openSchedule waits until the ScheduleAdapter holds the loaded week. shown and
 * shownTtids read those rows as JSON. dayViews walks the view tree for the calendar's day cells,
 * dayOf reads each cell's date by reflection, and tapDay and card run the main looper after each
 * tap or scroll so the layout catches up.
 */
package com.privitia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.ScheduleActivity;
import com.privitia.lecturecapturelib.adapters.ScheduleAdapter;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The schedule screens as a logged-in user reaches them: the profile Home stores, then ScheduleActivity. */
public final class ScheduleSupport {

    private ScheduleSupport() {
    }

    /** Logs the user in and stores the profile row the way Home does after start. */
    public static void logIn(StubServer server, String loginId) {
        // TestServer.logIn stores the session token, the server address and the key in
        // preferences, and returns the stub's user.
        int userId = TestServer.logIn(server, loginId).userId;
        // Gson copies the stub's users row onto UserProfile by field name.
        UserProfile profile = new Gson().fromJson(server.data().row("users", "userId", userId), UserProfile.class);
        DBAdapter dbAdapter = new DBAdapter();
        dbAdapter.createDb();
        dbAdapter.saveUserProfile(profile);
        dbAdapter.closeDb();
    }

    /** Opens the schedule and waits for the week to load. */
    public static ActivityController<ScheduleActivity> openSchedule() {
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycleView);
        // The adapter's list stays null until the week's answer arrives, so a non-null list means
        // the week has loaded.
        TestServer.waitFor(() -> ((ScheduleAdapter) list.getAdapter()).getList() != null);
        return controller;
    }

    /** The shown schedule rows. */
    public static JSONArray shown(ScheduleActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycleView);
        return ((ScheduleAdapter) list.getAdapter()).getList();
    }

    /**
     * Lists the ttid of each shown row, in display order; a row without a ttid makes getLong throw
     * JSONException.
     */
    public static List<Long> shownTtids(ScheduleActivity activity) throws Exception {
        JSONArray rows = shown(activity);
        List<Long> ttids = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            ttids.add(rows.getJSONObject(i).getLong("ttid"));
        }
        return ttids;
    }

    /** The calendar's day cells (the library's DayView). */
    public static List<View> dayViews(View root) {
        List<View> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    /**
     * getDate is called by reflection because the cell's class belongs to the calendar library.
     */
    public static CalendarDay dayOf(View dayView) throws Exception {
        java.lang.reflect.Method getDate = dayView.getClass().getMethod("getDate");
        getDate.setAccessible(true);
        return (CalendarDay) getDate.invoke(dayView);
    }

    /** Taps the calendar's cell of the day in the shown week. */
    public static void tapDay(ScheduleActivity activity, CalendarDay day) throws Exception {
        for (View view : dayViews(activity.findViewById(R.id.calendarView))) {
            // A date can have more than one cell in the view tree, so only a cell that is
            // currently shown is tapped.
            if (dayOf(view).equals(day) && view.isShown()) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no shown cell for " + day);
    }

    /** The lecture's card, scrolled into view. */
    public static View card(ScheduleActivity activity, long ttid) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycleView);
        idle();
        JSONArray rows = shown(activity);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("ttid") == ttid) {
                // Scrolling first and then idling binds the row's view holder; otherwise
                // findViewHolderForAdapterPosition can return null for an off-screen position.
                list.scrollToPosition(i);
                idle();
                return list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.card_view);
            }
        }
        throw new AssertionError("no card for " + ttid);
    }

    /** Runs the main looper past the next frame, so lists and calendars lay out. */
    public static void idle() {
        // Fifty milliseconds of looper time covers the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void collect(View view, List<View> found) {
        // Cells are matched by simple class name only, so any view class called DayView is
        // collected.
        if (view.getClass().getSimpleName().equals("DayView")) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
