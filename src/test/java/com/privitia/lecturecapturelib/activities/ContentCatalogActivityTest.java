/*
 * Robolectric tests of the course catalogue against a stub server loaded with courses, with
 * student1 logged in. Setup builds the activity and waits for the first page, and teardown goes
 * through CoursesSupport. A row is read by scrolling its position into view, letting the main
 * looper run for 100 ms so RecyclerView lays it out, then reading the bound view holder. The tests
 * cover paging, search, the department filter dialog, and the extras of the details intent,
 * checking row counts against the total shown in the title.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.dialogs.FilterDialogFragment;
import com.privitia.lecturecapturelib.fragments.DepartmentFilterFragment;
import com.privitia.testing.CoursesSupport;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContentCatalogActivityTest {
    private StubServer server;
    private ContentCatalogActivity activity;
    private RecyclerView list;

    @Before
    public void openCatalogue() throws Exception {
        server = TestServer.start();
        CoursesSupport.logInWithCourses(server, "student1");
        activity = Robolectric.buildActivity(ContentCatalogActivity.class).setup().get();
        list = activity.findViewById(R.id.recycleView);
        // Every test starts from a list that already holds the first page.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() > 0);
    }

    @After
    public void stopServer() {
        CoursesSupport.stop(server);
    }

    @Test
    public void listsTheCoursesAndLoadsTheSecondPage() {
        // Ten rows loaded against a total of twelve in the title means the first page holds ten.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.content_catalog) + " (12)", activity.getSupportActionBar().getTitle());
        assertEquals("Data Structures", name(0));
        // Row 0 shows action_btn and row 3 hides it, so its visibility depends on each course, not
        // on the row position.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_btn).getVisibility());
        assertEquals("Computer Networks", name(3));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.action_btn).getVisibility());

        // Scrolling to the last loaded row makes the list ask for the next page: 10 loaded plus
        // the remaining 2 gives 12.
        list.scrollToPosition(9);
        layout();
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("Microprocessors", name(11));
    }

    @Test
    public void searchNarrowsByName() {
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Passing true submits the query as a search instead of only setting the text.
        search.setQuery("systems", true);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 4);

        assertEquals(activity.getString(R.string.content_catalog) + " (4)", activity.getSupportActionBar().getTitle());
        for (int i = 0; i < 4; i++) {
            assertTrue(name(i).endsWith("Systems"));
        }
    }

    @Test
    public void filterNarrowsByDepartment() {
        activity.findViewById(R.id.filter).performClick();
        layout();
        FilterDialogFragment dialog = (FilterDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FilterDialogFragment.class.getSimpleName());
        View view = dialog.getView();
        ViewPager pager = view.findViewById(R.id.viewpager);
        // Switches to the second tab, and layout() lets its fragment create a view before that
        // view is searched for.
        pager.setCurrentItem(1);
        layout();
        RecyclerView departments = null;
        // The department list is found by fragment type among the dialog's child fragments; if no
        // fragment matches, departments stays null.
        for (Fragment tab : dialog.getChildFragmentManager().getFragments()) {
            if (tab instanceof DepartmentFilterFragment) {
                departments = tab.getView().findViewById(R.id.recycleView);
            }
        }
        // Only attached children are visited, so the Mechanical option must be among the rows laid
        // out on screen.
        for (int i = 0; i < departments.getChildCount(); i++) {
            CheckBox option = departments.getChildAt(i).findViewById(R.id.filter_item);
            if (option.getText().toString().equals("Mechanical")) {
                option.performClick();
            }
        }
        view.findViewById(R.id.apply).performClick();
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 3);

        assertEquals(activity.getString(R.string.content_catalog) + " (3)", activity.getSupportActionBar().getTitle());
        assertEquals("Thermodynamics", name(0));
    }

    @Test
    public void tappingACourseOpensItsDetails() {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position 3 is scrolled to and laid out first.
        list.scrollToPosition(3);
        layout();
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.card_view).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 shows up if an extra is missing; 4 and 11 are the subject and session
        // ids the stub data gives Computer Networks.
        assertEquals(4, intent.getIntExtra("subjectId", -1));
        assertEquals(11, intent.getIntExtra("sessionId", -1));
        assertEquals("Computer Networks", intent.getStringExtra("subjectName"));
    }

    private String name(int position) {
        // The holder exists only once the row is attached, hence the scroll and the layout before
        // reading it.
        list.scrollToPosition(position);
        layout();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.course_name)).getText().toString();
    }

    private static void layout() {
        // Runs the main looper's posted work, such as layout passes, across 100 ms of simulated
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
