/*
 * Robolectric test of the digest screen for a logged-in student. It waits for the lectures list to
 * fill from the stub server, checks the questions list and the first lecture row, then taps a
 * question row. The tap must start QuestionActivity with that post's id.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyDigestTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh stub server is started and student1 is logged in on it before each test.
        server = TestServer.start();
        TestServer.logIn(server, "student1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void digestListsTheCoursesLecturesAndOthersQuestions() {
        MyDigest activity = Robolectric.buildActivity(MyDigest.class).setup().get();
        RecyclerView lectures = activity.findViewById(R.id.lecturesRecycleView);
        RecyclerView questions = activity.findViewById(R.id.questionsRecycleView);
        // Waiting only on the lectures list assumes the questions list has filled by then. That
        // list is expected to hold 6 rows and to show its header.
        TestServer.waitFor(() -> lectures.getAdapter().getItemCount() == 3);
        assertEquals(6, questions.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.questions_header).getVisibility());
        View lecture = QuestionsSupport.row(lectures, 0);
        assertEquals("Linked lists", ((TextView) lecture.findViewById(R.id.lecture_num)).getText().toString());
        assertEquals("Data Structures", ((TextView) lecture.findViewById(R.id.course_name)).getText().toString());
        // Row index 4 of the questions list is read, and tapping it must start QuestionActivity
        // with a postID extra of 1.
        View question = QuestionsSupport.row(questions, 4);
        assertEquals("Will Dr. Meera Iyer share the slides of the linked lists lecture?",
                ((TextView) question.findViewById(R.id.title)).getText().toString());

        question.performClick();
        Intent thread = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(1, thread.getIntExtra("postID", 0));
    }
}
