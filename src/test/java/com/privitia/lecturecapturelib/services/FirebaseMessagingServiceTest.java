/*
 * Sends each kind of push message through FirebaseMessagingService and checks which screens a tap
 * on the resulting notification opens. The setup starts the stub server and stores a live session
 * of student1, so any request the service makes reaches the stub. push builds one data message,
 * delivers it to a fresh service, and waits until exactly one notification is posted. It then
 * returns the intents saved in that notification's content PendingIntent, in back-stack order.
 * screens and names turn intents and activity classes into lists of fully qualified class names,
 * so whole stacks compare with one assertEquals.
 */
package com.privitia.lecturecapturelib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.CourseDetailsActivity;
import com.privitia.lecturecapturelib.activities.GlobalBackpackActivity;
import com.privitia.lecturecapturelib.activities.HomeActivity;
import com.privitia.lecturecapturelib.activities.MyDigest;
import com.privitia.lecturecapturelib.activities.QuestionActivity;
import com.privitia.lecturecapturelib.activities.ScheduleActivity;
import com.privitia.lecturecapturelib.activities.ShowCommentsActivity;
import com.privitia.lecturecapturelib.activities.VideoActivity;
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
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {
    /**
     * A new stub server is started for each test and stopped after it.
     */
    private StubServer server;
    private NotificationManager notifications;

    @Before
    public void startServer() throws Exception {
        // TestServer.start clears the static state left by an earlier test and opens the app
        // database, so it must run before logIn.
        server = TestServer.start();
        TestServer.logIn(server, "student1");
        // push reads the posted notifications from this manager through its Robolectric shadow.
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Delivers a data message as Firebase does and gives the screens its notification's tap opens. */
    private List<Intent> push(String messageType, String... keyValues) {
        // Clearing the manager first makes the size() == 1 wait below see only this message's
        // notification.
        notifications.cancelAll();
        RemoteMessage.Builder message = new RemoteMessage.Builder("123@gcm.googleapis.com")
                .addData("messageType", messageType).addData("title", "Title").addData("body", "Body");
        // The extra arguments must come in key, value pairs, because the loop reads keyValues[i +
        // 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        // A new service is built and created for each message, so no state carries over between
        // pushes.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(message.build());
        // Some message types fetch from the server before they notify, so the main looper runs
        // until the notification appears, or for at most 20 seconds.
        TestServer.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Title", shadowOf(notification).getContentTitle().toString());
        // If the PendingIntent holds no saved intents, push returns an empty list rather than
        // null.
        return shadowOf(notification.contentIntent).getSavedIntents() == null ? new ArrayList<>()
                : Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
    }

    /**
     * Every intent must name an explicit component, because its class name is read directly.
     */
    private static List<String> screens(List<Intent> intents) {
        List<String> screens = new ArrayList<>();
        for (Intent intent : intents) {
            screens.add(intent.getComponent().getClassName());
        }
        return screens;
    }

    private static String[] names(Class<?>... classes) {
        String[] names = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            names[i] = classes[i].getName();
        }
        return names;
    }

    @Test
    public void eachMessageTypeOpensItsScreen() {
        List<Intent> home = push("vc_start_prof", "objectId", "5001");
        assertEquals(Arrays.asList(names(HomeActivity.class)), screens(home));
        // The default false means the assertion also fails when the extra is missing.
        assertTrue(home.get(0).getBooleanExtra("openUpcoming", false));

        for (String type : new String[]{"vc_start_student", "vc_cancelled_student", "vc_cancelled_prof",
                "vc_rescheduled_student", "vc_rescheduled_prof"}) {
            // The type is passed as the assertion message, so a failure names the message type
            // that opened the wrong stack.
            assertEquals(type, Arrays.asList(names(HomeActivity.class, ScheduleActivity.class)), screens(push(type, "objectId", "5001")));
        }
        assertEquals(Arrays.asList(names(HomeActivity.class, ScheduleActivity.class)), screens(push("lecture_started",
                "objectId", "5001", "classroom", "", "subjectName", "Data Structures", "topic", "Linked lists")));

        for (String type : new String[]{"your_question_answered", "your_answer_upvoted", "your_question_upvoted",
                "your_answer_commented", "your_question_commented", "your_followed_question_answered", "new_question"}) {
            List<Intent> question = push(type, "objectId", "1");
            assertEquals(type, Arrays.asList(names(HomeActivity.class, QuestionActivity.class)), screens(question));
            // The objectId string "1" reaches QuestionActivity as the int extra postID 1; the
            // default 0 catches a missing extra.
            assertEquals(1, question.get(1).getIntExtra("postID", 0));
        }
        // The second intent alone is enough for QuestionActivity to load question 1 from the stub,
        // which shows as two rows.
        QuestionActivity thread = Robolectric.buildActivity(QuestionActivity.class, push("new_question", "objectId", "1").get(1)).setup().get();
        TestServer.waitFor(() -> ((RecyclerView) thread.findViewById(R.id.recycleView)).getAdapter().getItemCount() == 2);

        List<Intent> digest = push("daily_digest", "objectId", "7");
        assertEquals(Arrays.asList(names(HomeActivity.class, MyDigest.class)), screens(digest));
        MyDigest digestScreen = Robolectric.buildActivity(MyDigest.class, digest.get(1)).setup().get();
        TestServer.waitFor(() -> ((RecyclerView) digestScreen.findViewById(R.id.lecturesRecycleView)).getAdapter().getItemCount() == 3);

        // A comment on answer 2 of question 1: the thread is fetched first, the tap opens that answer's comments.
        QuestionsSupport.storeProfile(server, 101);
        List<Intent> comments = push("your_answer_commented2", "objectId", "1", "keyId", "2");
        assertEquals(Arrays.asList(names(HomeActivity.class, QuestionActivity.class, ShowCommentsActivity.class)), screens(comments));
        ShowCommentsActivity commentsScreen = Robolectric.buildActivity(ShowCommentsActivity.class, comments.get(2)).setup().get();
        assertEquals("1 " + commentsScreen.getString(R.string.comments), ((TextView) commentsScreen.findViewById(R.id.comments_count)).getText().toString());
        // Here postID carries keyId 2, the answer, not the question's objectId 1.
        assertEquals(2, comments.get(2).getIntExtra("postID", 0));

        List<Intent> lecture = push("lecture_published", "objectId", "1001", "subjectId", "1", "sessionId", "11");
        assertEquals(Arrays.asList(names(HomeActivity.class, CourseDetailsActivity.class, VideoActivity.class)), screens(lecture));
        assertEquals(1, lecture.get(1).getIntExtra("subjectId", 0));
        // The objectId 1001 arrives as a long video_id on the third screen, while subjectId 1 goes
        // to the course screen as an int.
        assertEquals(1001L, lecture.get(2).getLongExtra("video_id", 0));

        assertEquals(Arrays.asList(names(HomeActivity.class, GlobalBackpackActivity.class)), screens(push("backpack_shared", "objectId", "3")));
        // A type the service doesn't know still posts a notification, but its tap opens only Home.
        assertEquals(Arrays.asList(names(HomeActivity.class)), screens(push("something_new")));
    }
}
