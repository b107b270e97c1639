/*
 * Robolectric tests of the posting screen for a logged-in student. One test shows that a blank
 * question or answer raises a field error, leaves the screen open and adds no row to the server's
 * posts table. The other shows that an answer the server refuses keeps the typed text and reports
 * the server error in a snackbar.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.enums.PostType;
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
public class PostActivityTest {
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

    @Test
    public void emptyQuestionOrAnswerIsRefusedAndNothingIsSent() {
        // The size of the posts table is recorded before anything is typed. The final assertion
        // uses it to show that neither refused post reached the server.
        int posts = server.data().table("posts").size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("postType", PostType.ASKQUESTION);
        PostActivity question = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        EditText text = question.findViewById(R.id.editText);
        // Three spaces count as empty, so the question is refused with posts_question_reqd as its
        // error.
        text.setText("   ");
        shadowOf(question).clickMenuItem(R.id.action_post);
        assertEquals(question.getString(R.string.posts_question_reqd), String.valueOf(text.getError()));
        assertFalse(question.isFinishing());

        intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra("postType", PostType.WRITEANSWER).putExtra("postId", 1);
        PostActivity answer = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        TextView questionTitle = answer.findViewById(R.id.question_title);
        // The answer form loads its question's title from the server. Waiting for the title makes
        // the post attempt run on a fully loaded form.
        TestServer.waitFor(() -> questionTitle.getText().length() > 0);
        shadowOf(answer).clickMenuItem(R.id.action_post);
        EditText answerText = answer.findViewById(R.id.editText);
        assertEquals(answer.getString(R.string.posts_answer_reqd), String.valueOf(answerText.getError()));
        assertFalse(answer.isFinishing());
        assertEquals(posts, server.data().table("posts").size());
    }

    @Test
    public void refusedAnswerKeepsTheTextAndShowsTheError() {
        // The question was taken down after the form opened.
        server.data().row("posts", "postId", 4).addProperty("reportedBy", 102);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra("postType", PostType.WRITEANSWER).putExtra("postId", 4);
        PostActivity answer = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        ((EditText) answer.findViewById(R.id.editText)).setText("A scheduler shares the CPU.");
        shadowOf(answer).clickMenuItem(R.id.action_post);
        TestServer.waitFor(() -> TestServer.snackbarText(answer) != null);

        // The snackbar shows error_server followed by " : 404". The screen stays open and the
        // typed answer is kept.
        assertEquals(answer.getString(R.string.error_server) + " : 404", TestServer.snackbarText(answer));
        assertFalse(answer.isFinishing());
        assertEquals("A scheduler shares the CPU.", ((EditText) answer.findViewById(R.id.editText)).getText().toString());
    }
}
