/*
 * Checks the comments screen of an answer end to end against a stub server that is started fresh
 * before each test and stopped after it. The test opens question 1 in QuestionActivity and taps
 * the comments icon on its first answer. It builds ShowCommentsActivity from the intent that tap
 * started, because Robolectric records started activities instead of launching them. It then posts
 * a comment, deletes it through its row's popup menu, and checks the counter, the stub's comments
 * table and the result code.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShowCommentsActivityTest {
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
    public void commentOnAnAnswerThenDeleteTheOwnComment() {
        TestServer.logIn(server, "student1");
        QuestionsSupport.storeProfile(server, 101);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class).putExtra("postID", 1);
        QuestionActivity thread = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        RecyclerView answers = thread.findViewById(R.id.recycleView);
        // Answers load asynchronously, so waitFor polls until both rows are there; reading row 0
        // earlier would find no view.
        TestServer.waitFor(() -> answers.getAdapter().getItemCount() == 2);
        QuestionsSupport.row(answers, 0).findViewById(R.id.commentsIV).performClick();

        ShowCommentsActivity activity = Robolectric.buildActivity(ShowCommentsActivity.class,
                shadowOf(thread).getNextStartedActivity()).setup().get();
        TextView count = activity.findViewById(R.id.comments_count);
        RecyclerView comments = activity.findViewById(R.id.recycleView);
        // The counter shows the number, a space and the localized word; one comment is already
        // stored for this answer before the test adds its own.
        assertEquals("1 " + activity.getString(R.string.comments), count.getText().toString());
        ((EditText) activity.findViewById(R.id.editText)).setText("Page 12 has the diagram.");
        activity.findViewById(R.id.submitBtn).performClick();
        // A second row only appears once the post has reached the stub and come back, so the
        // counter is checked after it.
        TestServer.waitFor(() -> comments.getAdapter().getItemCount() == 2);
        assertEquals("2 " + activity.getString(R.string.comments), count.getText().toString());

        // The own comment (the newest, first as when the screen opens) has the delete menu; the
        // other's has none.
        assertEquals(View.GONE, QuestionsSupport.row(comments, 1).findViewById(R.id.more_options).getVisibility());
        View own = QuestionsSupport.row(comments, 0);
        assertEquals("Page 12 has the diagram.", ((TextView) own.findViewById(R.id.comment)).getText().toString());
        own.findViewById(R.id.more_options).performClick();
        // The first popup item is the one that deletes the comment.
        QuestionsSupport.clickPopupItem(0);
        TestServer.waitFor(() -> comments.getAdapter().getItemCount() == 1);
        assertEquals("1 " + activity.getString(R.string.comments), count.getText().toString());
        // The posted comment is expected under commentId 2; a null row shows the delete reached
        // the stub and did not only change the list.
        assertNull(server.data().row("comments", "commentId", 2));
        // The screen reports RESULT_OK to its caller once the comments have changed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
