/*
 * Robolectric tests that drive the question thread screen against a stub server, which is started
 * before each test and stopped after it. Each test logs a user in and opens the thread of post 1
 * through openThread. That helper waits until the answer list holds the expected number of rows,
 * then lays the list out so rows can be read by position. The tests then post an answer through
 * PostActivity and hand its result back, change the votes on the first answer, or report the
 * second one. Each checks both the shown views and the rows the server stored.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.enums.PostType;
import com.privitia.lecturecapturelib.utils.DiscoPostView;
import com.privitia.testing.QuestionsSupport;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest {
    /**
     * Assigned in startServer and stopped in stopServer, so no test keeps a running server from an
     * earlier test.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The thread of question 1 as the feed's card tap opens it, once its answers show. */
    private QuestionActivity openThread(int answers) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class).putExtra("postID", 1);
        QuestionActivity activity = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // The answers arrive after setup returns, so their count is awaited before any row is
        // read.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == answers);
        // Measuring and laying out with fixed bounds makes the RecyclerView create row views;
        // without this, lookups by position find no child. The 5000-pixel height leaves room for
        // every answer row in these threads.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return activity;
    }

    private static View card(QuestionActivity activity, int position) {
        return QuestionsSupport.row(activity.findViewById(R.id.recycleView), position);
    }

    @Test
    public void postedAnswerShowsInItsThread() {
        TestServer.logIn(server, "student1");
        QuestionActivity thread = openThread(2);
        // Before posting, the header shows the two answers that openThread waited for.
        assertEquals("2 " + thread.getString(R.string.answers), ((TextView) thread.findViewById(R.id.answers_count)).getText().toString());

        thread.findViewById(R.id.write_answer).performClick();
        // The write button starts PostActivity for a result. Robolectric only records that start,
        // so the test builds PostActivity itself from the captured intent.
        ShadowActivity.IntentForResult write = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(PostType.WRITEANSWER, write.intent.getSerializableExtra("postType"));
        PostActivity post = Robolectric.buildActivity(PostActivity.class, write.intent).setup().get();
        ((EditText) post.findViewById(R.id.editText)).setText("Use the <b>Slides</b> tab.");
        // The post is sent from the menu action, and the test waits until PostActivity finishes
        // before reading its result code.
        shadowOf(post).clickMenuItem(R.id.action_post);
        TestServer.waitFor(post::isFinishing);
        // Handing PostActivity's result code back to the thread, as the system would on return, is
        // what makes the thread reload and show a third answer.
        shadowOf(thread).receiveResult(write.intent, shadowOf(post).getResultCode(), null);

        RecyclerView list = thread.findViewById(R.id.recycleView);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 3);
        DiscoPostView answer = card(thread, 2).findViewById(R.id.answer);
        // The new answer is the third row, at position 2. Its WebView-based view must receive the
        // text exactly as typed, markup included.
        assertEquals("Use the <b>Slides</b> tab.", shadowOf(answer).getLastLoadDataWithBaseURL().data);
        assertEquals("3 " + thread.getString(R.string.answers), ((TextView) thread.findViewById(R.id.answers_count)).getText().toString());
    }

    /**
     * Reads the vote total of the first answer card, the one the vote test taps.
     */
    private static String totalVotes(QuestionActivity thread) {
        return ((TextView) card(thread, 0).findViewById(R.id.totalVotes)).getText().toString();
    }

    @Test
    public void votesOnAnAnswerChangeItsCount() {
        TestServer.logIn(server, "student2");
        QuestionActivity thread = openThread(2);
        // Without change animations a changed row is redrawn in its own view holder.
        ((RecyclerView) thread.findViewById(R.id.recycleView)).setItemAnimator(null);
        // The thread asks for its next pages at once, while it fits the screen: let that end first.
        long paged = System.currentTimeMillis() + 1500;
        // The paging deadline is absolute wall-clock time, and waitFor polls until the clock
        // passes it.
        TestServer.waitFor(() -> System.currentTimeMillis() > paged);
        assertEquals("2", totalVotes(thread));

        // student2 has voted the answer up: a tap on up withdraws it, then a tap on down votes it down.
        card(thread, 0).findViewById(R.id.upvote).performClick();
        // Both the total and the button label must change. Withdrawing the up vote takes the total
        // from 2 to 1 and puts the plain action_upvote label back on the up button.
        TestServer.waitFor(() -> totalVotes(thread).equals("1") && thread.getString(R.string.action_upvote)
                .equals(((TextView) card(thread, 0).findViewById(R.id.upvote)).getText().toString()));
        card(thread, 0).findViewById(R.id.downvote).performClick();
        // The down vote then takes the total from 1 to 0 and labels the down button with
        // action_downvoted.
        TestServer.waitFor(() -> totalVotes(thread).equals("0") && thread.getString(R.string.action_downvoted)
                .equals(((TextView) card(thread, 0).findViewById(R.id.downvote)).getText().toString()));
        // After both taps the votes table holds one up vote and one down vote for post 2, which
        // matches the shown total of 0.
        assertEquals(1, countVotes(2, 1));
        assertEquals(1, countVotes(2, -1));
    }

    /**
     * Scans every row of the votes table and counts those whose postId and vote both match; it
     * returns 0 when none match.
     */
    private int countVotes(int postId, int vote) {
        int n = 0;
        for (com.google.gson.JsonElement row : server.data().table("votes")) {
            if (row.getAsJsonObject().get("postId").getAsInt() == postId && row.getAsJsonObject().get("vote").getAsInt() == vote) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void reportedAnswerIsRemoved() {
        TestServer.logIn(server, "student2");
        QuestionActivity thread = openThread(2);
        // The overflow button on the second answer opens a popup, and its first item is expected
        // to report that answer.
        card(thread, 1).findViewById(R.id.more_options).performClick();
        QuestionsSupport.clickPopupItem(0);

        RecyclerView list = thread.findViewById(R.id.recycleView);
        // The list shrinks from two answers to one.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("1 " + thread.getString(R.string.answers), ((TextView) thread.findViewById(R.id.answers_count)).getText().toString());
        // Post 3 is the reported answer in the server data, and the report leaves a reportedBy
        // field on its row.
        assertTrue(server.data().row("posts", "postId", 3).has("reportedBy"));
        // A fresh load must also show exactly one answer, because openThread waits until the count
        // reaches 1.
        openThread(1);
    }
}
