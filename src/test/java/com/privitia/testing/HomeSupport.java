package com.privitia.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.CourseDetailsActivity;
import com.privitia.lecturecapturelib.activities.HomeActivity;
import com.privitia.lecturecapturelib.activities.VideoActivity;
import com.privitia.lecturecapturelib.adapters.ViewPagerAdapter;
import com.privitia.lecturecapturelib.fragments.DashboardFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The ways a user goes from Home: its dashboard tabs, a course of My courses, the screen a tap opens. */
public final class HomeSupport {

    /** Home's tabs. */
    public static final int MY_COURSES = 1;
    public static final int UPCOMING = 2;

    private HomeSupport() {
    }

    /** The view of Home's dashboard tab, after showing it. */
    public static View tab(HomeActivity home, int index) {
        DashboardFragment dashboard = (DashboardFragment) home.getSupportFragmentManager()
                .findFragmentByTag(DashboardFragment.class.getSimpleName());
        ViewPager pager = dashboard.getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** The list of the screen once it shows rows, laid out. */
    public static RecyclerView list(View screen, int id) {
        RecyclerView list = screen.findViewById(id);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    /** The row of the list whose text view shows the text, once it is there. */
    public static View row(RecyclerView list, int textId, String text) {
        View[] found = new View[1];
        TestServer.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Taps the view, then starts the screen the tap opened, as Android would (screens the activity
     * started before, such as Home's EULA, are not this one).
     */
    public static <T extends Activity> ActivityController<T> open(View view, Class<T> type) {
        Activity from = (Activity) view.getContext();
        while (shadowOf(from).getNextStartedActivity() != null) {
            continue;
        }
        view.performClick();
        TestServer.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The list of the first tab (the lesson plan or the lectures) of the course in My courses, after
     * taps on the units to expand.
     */
    public static RecyclerView lectures(HomeActivity home, String course, int... units) {
        View row = row(list(tab(home, MY_COURSES), R.id.recycleView), R.id.course_name, course);
        CourseDetailsActivity page = open(row.findViewById(R.id.card_view), CourseDetailsActivity.class).get();
        ViewPager pager = page.findViewById(R.id.viewpager);
        TestServer.waitFor(() -> pager.getAdapter() != null);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = list(page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView(),
                R.id.recycleView);
        for (int unit : units) {
            list.findViewHolderForAdapterPosition(unit).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return list;
    }

    /** Taps the lecture of the list's row, then starts the player the tap opened. */
    public static ActivityController<VideoActivity> lecture(RecyclerView lectures, int row) {
        return open(lectures.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.card_view), VideoActivity.class);
    }
}
