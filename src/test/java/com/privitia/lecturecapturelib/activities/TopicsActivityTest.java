/*
 * Tests TopicsActivity, whose My topics and Trending fragments are read through its public fields,
 * and TopicSearchActivity. Each test runs against a stub server that is started with student1
 * logged in and stopped afterwards. Following a trending topic must add it to My topics and hide
 * its button, and two fast unfollow taps must drop only one topic. The search test types queries
 * into the toolbar's SearchView and follows a result. It then hands the search screen's result
 * back to TopicsActivity, which must list the new topic.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.testing.QuestionsSupport;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TopicsActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        TestServer.logIn(server, "student1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String topicAt(RecyclerView list, int position) {
        // Reads the topic name of a bound row; call it only after a waitFor has seen enough rows,
        // as an unbound row yields no view.
        return ((TextView) QuestionsSupport.row(list, position).findViewById(R.id.topic)).getText().toString();
    }

    @Test
    public void followedTrendingTopicShowsUnderMyTopics() {
        TopicsActivity activity = Robolectric.buildActivity(TopicsActivity.class).setup().get();
        RecyclerView mine = activity.myTopicsFragment.getView().findViewById(R.id.topicRecycleView);
        RecyclerView trending = activity.trendingTopicsFragment.getView().findViewById(R.id.recycleView);
        // Both lists load through their own requests, so the test waits for one followed topic and
        // five trending ones together.
        TestServer.waitFor(() -> mine.getAdapter().getItemCount() == 1 && trending.getAdapter().getItemCount() == 5);
        assertEquals("Algorithms", topicAt(mine, 0));

        // Linked lists trends first (two followers, one question); student1 does not follow it.
        assertEquals("Linked Lists", topicAt(trending, 0));
        // GONE is the state row 0 reaches below once it is followed, so row 1 is a topic student1
        // already follows.
        assertEquals(View.GONE, QuestionsSupport.row(trending, 1).findViewById(R.id.action_btn).getVisibility());
        QuestionsSupport.row(trending, 0).findViewById(R.id.action_btn).performClick();
        TestServer.waitFor(() -> mine.getAdapter().getItemCount() == 2);
        // The followed topic is appended after the one already listed.
        assertEquals("Linked Lists", topicAt(mine, 1));
        assertEquals(View.GONE, QuestionsSupport.row(trending, 0).findViewById(R.id.action_btn).getVisibility());

        // Unfollow tapped twice before the answers come back removes that topic only.
        AtomicInteger finished = new AtomicInteger();
        // Counts finished requests on the app's Volley queue, whether they succeed or fail. The
        // AtomicInteger is the mutable holder the lambdas share, since captured locals must be
        // effectively final.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet();
        });
        // The button is taken once, so both clicks hit the same view before any response rebinds
        // the row.
        View unfollow = QuestionsSupport.row(mine, 0).findViewById(R.id.action_btn);
        unfollow.performClick();
        unfollow.performClick();
        // Waiting on the item count alone could pass after the first answer, before the second
        // request has ended.
        TestServer.waitFor(() -> finished.get() == 2);
        assertEquals(1, mine.getAdapter().getItemCount());
        assertEquals("Linked Lists", topicAt(mine, 0));
    }

    @Test
    public void topicSearchFindsAndFollowsATopicWithoutRepeatingRows() {
        TopicsActivity topics = Robolectric.buildActivity(TopicsActivity.class).setup().get();
        RecyclerView mine = topics.myTopicsFragment.getView().findViewById(R.id.topicRecycleView);
        TestServer.waitFor(() -> mine.getAdapter().getItemCount() == 1);
        shadowOf(topics).clickMenuItem(R.id.action_search);
        // The IntentForResult is kept so the same intent can later carry the result back through
        // receiveResult.
        ShadowActivity.IntentForResult search = shadowOf(topics).getNextStartedActivityForResult();

        TopicSearchActivity activity = Robolectric.buildActivity(TopicSearchActivity.class, search.intent).setup().get();
        // The toolbar's menu is filled in after setup, so the test waits for the search item
        // before reading its SearchView.
        TestServer.waitFor(() -> ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search) != null);
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search).getActionView();
        RecyclerView list = activity.findViewById(R.id.topicRecycleView);
        // Three letters ask the server, more filter what it sent; typing them again must not repeat rows.
        for (int round = 0; round < 2; round++) {
            searchView.setQuery("ope", false);
            TestServer.waitFor(() -> list.getAdapter().getItemCount() == 1);
            searchView.setQuery("oper", false);
            // A longer query filters rows already held, so the count is asserted without waiting.
            assertEquals(1, list.getAdapter().getItemCount());
            searchView.setQuery("op", false);
            // Below three letters the list empties at once.
            assertEquals(0, list.getAdapter().getItemCount());
        }
        searchView.setQuery("ope", false);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Operating Systems", topicAt(list, 0));
        QuestionsSupport.row(list, 0).findViewById(R.id.action_btn).performClick();
        // Following a topic from the search screen sets RESULT_OK on that screen.
        TestServer.waitFor(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);

        // Robolectric does not return results by itself, so the result is delivered by hand and
        // TopicsActivity then reloads My topics.
        shadowOf(topics).receiveResult(search.intent, Activity.RESULT_OK, null);
        TestServer.waitFor(() -> mine.getAdapter().getItemCount() == 2);
        // The new topic is accepted at either of the two positions.
        assertTrue(topicAt(mine, 0).equals("Operating Systems") || topicAt(mine, 1).equals("Operating Systems"));
    }
}
