/*
 * Logs student1 in on a fresh StubServer before each test, then drives PostActivity in
 * ask-question mode. It opens the tag picker from the action_tags menu item, lets
 * QuestionsSupport.tagTopic pick a topic by a typed prefix, and posts the question. The picked
 * topic is checked first in topicRecycleView, and then in the topics field of the post the stub
 * server stored.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.enums.PostType;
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
public class EditTagsActivityTest {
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
    public void topicPickedWhileAskingIsTaggedOnTheQuestion() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("postType", PostType.ASKQUESTION);
        PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        shadowOf(post).clickMenuItem(R.id.action_tags);
        // Only the prefix is given; the row checked below shows the full topic name that was
        // picked.
        QuestionsSupport.tagTopic(post, "recur");

        RecyclerView picked = post.findViewById(R.id.topicRecycleView);
        assertEquals("recursion", ((TextView) QuestionsSupport.row(picked, 0).findViewById(R.id.topic)).getText().toString());
        ((EditText) post.findViewById(R.id.editText)).setText("Does every recursion need a base case?");
        shadowOf(post).clickMenuItem(R.id.action_post);
        // The test waits for the activity to finish, so the posts table is read only after posting
        // has ended.
        TestServer.waitFor(post::isFinishing);
        JsonArray posts = server.data().table("posts");
        // The newest post is last in the table, and its topics field holds the picked topic's id,
        // 4, as a JSON array.
        assertEquals("[4]", posts.get(posts.size() - 1).getAsJsonObject().get("topics").toString());
    }
}
