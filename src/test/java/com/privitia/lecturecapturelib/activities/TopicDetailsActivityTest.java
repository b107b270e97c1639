/*
 * Exercises TopicDetailsActivity, which lists the questions of one topic, against a stub server
 * started before and stopped after each test. One test seeds the posts table directly and checks
 * that the list pages in two steps, newest first. The other tests reach the screen as a user does:
 * they log in through the form, open Topics from Home's menu and tap the single My topics row.
 * They then check the offline message and that a newly asked question goes to the top. Activities
 * started by a click are built from the intent Robolectric recorded.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TopicDetailsActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void topicPagesItsQuestions() {
        TestServer.logIn(server, "student1");
        // Eleven more questions on recursion (topic 4), twelve with the seed's.
        for (int i = 1; i <= 11; i++) {
            JsonObject q = new JsonObject();
            // nextId hands out an unused postId, so the eleven rows never clash with the seed's
            // posts.
            q.addProperty("postId", server.data().nextId("posts", "postId"));
            q.addProperty("type", "question");
            q.addProperty("title", "Recursion question " + i);
            q.addProperty("body", "");
            q.addProperty("anonymous", 0);
            q.addProperty("private", 0);
            q.addProperty("relatedEntityType", "");
            q.addProperty("relatedEntityId", 0);
            q.addProperty("createdBy", 102);
            q.addProperty("createdTime", "2026-12-17 10:00:00");
            q.addProperty("views", 0);
            JsonArray topics = new JsonArray();
            topics.add(4);
            q.add("topics", topics);
            // Rows go straight into the stub's table, so the app first sees them when the screen
            // asks for topic 4.
            server.data().table("posts").add(q);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicDetailsActivity.class).putExtra("topicId", 4);
        TopicDetailsActivity activity = Robolectric.buildActivity(TopicDetailsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // At least ten rows are enough here; all twelve only arrive with the second page.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() >= 10);
        assertEquals("Recursion", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Recursion question 11", ((TextView) QuestionsSupport.row(list, 0).findViewById(R.id.QuestionTitle)).getText().toString());

        // Reaching the end of the list asks for the next page two seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Twelve rows with the seed's question last, and row 11 already bound, show that the
        // second page arrived and was appended below the first.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 12 && QuestionsSupport.row(list, 11) != null
                && ((TextView) QuestionsSupport.row(list, 11).findViewById(R.id.QuestionTitle)).getText().toString().startsWith("Is recursion"));
        // Question 1, the oldest one added, sits just above the seed's question at position 11.
        assertEquals("Recursion question 1", ((TextView) QuestionsSupport.row(list, 10).findViewById(R.id.QuestionTitle)).getText().toString());
    }

    private static String firstTitle(RecyclerView list) {
        View row = QuestionsSupport.row(list, 0);
        // Returns null while row 0 isn't laid out yet, so a waitFor predicate can call it before
        // the list fills without throwing.
        return row == null ? null : ((TextView) row.findViewById(R.id.QuestionTitle)).getText().toString();
    }

    /** Topics opened from Home's menu after a login, its My topics list (one topic) loaded. */
    private TopicsActivity topics() {
        HomeActivity home = TestServer.logInThroughForm(server, "student1");
        // clickMenuItem only records the started intent, which the next line turns into a real
        // TopicsActivity.
        shadowOf(home).clickMenuItem(R.id.action_topics);
        TopicsActivity topics = Robolectric.buildActivity(TopicsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView mine = myTopics(topics);
        // The adapter may still be null before the fragment has loaded, hence the null check
        // first.
        TestServer.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getItemCount() == 1);
        return topics;
    }

    private static RecyclerView myTopics(TopicsActivity topics) {
        return topics.myTopicsFragment.getView().findViewById(R.id.topicRecycleView);
    }

    @Test
    public void topicOpenedWhileTheNetworkIsDownSaysSo() {
        TopicsActivity topics = topics();
        // The server is stopped only after My topics has loaded, so only the topic page's own
        // request fails.
        server.stop();
        QuestionsSupport.row(myTopics(topics), 0).performClick();
        TopicDetailsActivity activity = Robolectric.buildActivity(TopicDetailsActivity.class, shadowOf(topics).getNextStartedActivity()).setup().get();
        String message = activity.getString(R.string.err_no_connection);
        // Calling message.equals(...) copes with snackbarText returning null while no snackbar has
        // appeared yet.
        TestServer.waitFor(() -> message.equals(TestServer.snackbarText(activity)));
    }

    @Test
    public void aQuestionAskedOnATopicsPageShowsThere() {
        TopicsActivity topics = topics();
        QuestionsSupport.row(myTopics(topics), 0).performClick();
        TopicDetailsActivity activity = Robolectric.buildActivity(TopicDetailsActivity.class, shadowOf(topics).getNextStartedActivity()).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // The seed's question must be first before asking, so the later check shows the new one
        // took its place.
        TestServer.waitFor(() -> "Is recursion slower than a loop?".equals(firstTitle(list)));

        activity.findViewById(R.id.ask_question).performClick();
        QuestionsSupport.ask(activity, "Which sorting algorithms are stable?");
        TestServer.waitFor(() -> "Which sorting algorithms are stable?".equals(firstTitle(list)));
        // The question that was first before moves down to row 1 and is not replaced.
        assertEquals("Is recursion slower than a loop?", ((TextView) QuestionsSupport.row(list, 1).findViewById(R.id.QuestionTitle)).getText().toString());
    }
}
