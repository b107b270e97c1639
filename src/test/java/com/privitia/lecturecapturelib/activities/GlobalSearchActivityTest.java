/*
 * Runs GlobalSearchActivity against a fresh StubServer. The query comes either from an Intent
 * carrying KEY_SEARCH_QUERY or from the query submitted in Home's toolbar SearchView. Results are
 * checked through the type field of each entry in the activity's resultList JSON array, and also
 * through the text of the rendered rows. A long press on a filter chip narrows the list. A tapped
 * result opens its screen and is recorded in the stub's searchClicks table. Too-short queries
 * leave the searches table empty.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.privitia.lecturecapturelib.R;
import com.privitia.testing.QuestionsSupport;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private GlobalSearchActivity search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class)
                .putExtra(GlobalSearchActivity.KEY_SEARCH_QUERY, query);
        return Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
    }

    private static List<String> types(GlobalSearchActivity activity) {
        List<String> types = new ArrayList<>();
        // resultList is read straight from the activity; optString gives an empty string for an
        // entry that has no type.
        for (int i = 0; i < activity.resultList.length(); i++) {
            types.add(activity.resultList.optJSONObject(i).optString("type"));
        }
        return types;
    }

    @Test
    public void wordFindsLectureProfessorCourseAndQuestionAndAFilterNarrowsIt() {
        TestServer.logIn(server, "student1");
        GlobalSearchActivity activity = search("Meera");
        RecyclerView results = activity.findViewById(R.id.recycleView);
        // The exact count of ten keeps the order check below from running on a partly filled list.
        TestServer.waitFor(() -> results.getAdapter().getItemCount() == 10);
        // Results come grouped by type in this order: one feed, one user, five subjects and three
        // timetable entries.
        assertEquals("[feed, user, subject, subject, subject, subject, subject, timetable, timetable, timetable]", types(activity).toString());

        // A long press on the People chip keeps only people.
        RecyclerView chips = activity.findViewById(R.id.recycleViewFilters);
        // Chip 1 is People, and the long press keeps only that type rather than adding to a
        // selection.
        QuestionsSupport.row(chips, 1).performLongClick();
        TestServer.waitFor(() -> results.getAdapter().getItemCount() == 1);
        assertEquals("[user]", types(activity).toString());
        QuestionsSupport.row(results, 0).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(201, profile.getIntExtra("userId", 0));
        // The click is recorded on the server after the profile opens, so the test waits for the
        // row rather than reading the table at once.
        TestServer.waitFor(() -> server.data().table("searchClicks").size() == 1);
        JsonElement click = server.data().table("searchClicks").get(0);
        assertEquals("user", click.getAsJsonObject().get("type").getAsString());
        assertEquals(201, click.getAsJsonObject().get("id").getAsInt());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchFindsABookmarkAndANoteAndShowsTheirRows() {
        HomeActivity home = TestServer.logInThroughForm(server, "student1");
        // The search item's action view in Home's toolbar; submitting a query there starts
        // GlobalSearchActivity, and that Intent is taken from Home's shadow.
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("insertion", true);
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView results = activity.findViewById(R.id.recycleView);
        TestServer.waitFor(() -> results.getAdapter().getItemCount() == 2);
        assertEquals("[bookmark, note]", types(activity).toString());

        View bookmark = QuestionsSupport.row(results, 0);
        assertEquals("Insertion at the head", text(bookmark, R.id.line1));
        // A bookmark row hides line1sub, and line2 names the lecture and the course.
        assertEquals(View.GONE, bookmark.findViewById(R.id.line1sub).getVisibility());
        assertEquals("Linked lists, Data Structures", text(bookmark, R.id.line2));
        View note = QuestionsSupport.row(results, 1);
        assertEquals("Insertion is O(1) at the head", text(note, R.id.line1));
        assertEquals("Linked lists, Data Structures", text(note, R.id.line2));
    }

    @Test
    public void tooShortQuerySendsNothing() {
        TestServer.logIn(server, "student1");
        // The searches table is checked empty only after both this padded starting query and the
        // two-letter query below, so neither may reach the server.
        GlobalSearchActivity activity = search(" abc ");
        // The toolbar's search item is not there straight after setup, so the test waits for it
        // before using its action view.
        TestServer.waitFor(() -> ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search) != null);
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery("ab", true);
        // The condition holds at once; the call is here for whatever waitFor does before it
        // returns, not to wait on any state.
        TestServer.waitFor(() -> true);
        assertEquals(0, server.data().table("searches").size());
        // No request means no results, so the list stays empty.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }
}
