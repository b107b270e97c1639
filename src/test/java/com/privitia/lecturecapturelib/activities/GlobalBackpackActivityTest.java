/*
 * Shares text to GlobalBackpackActivity with an ACTION_SEND text/plain Intent, as another app
 * would, and checks whether the link lands in the stub server's backpack table. stored looks for a
 * row with the shared URL as filePath, subjectId 0, ownerId 101 and mimetype URL. A share made
 * while logged out, or with a link set among other words, must show a snackbar and leave no such
 * row.
 */
package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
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

/** Sharing into the global backpack from another app. */
@RunWith(RobolectricTestRunner.class)
public class GlobalBackpackActivityTest {
    private static final String LINK = "https://www.geeksforgeeks.org/graph-data-structure/";

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private GlobalBackpackActivity share(String text) {
        // setClass names the activity outright, so no intent-filter resolution takes part in the
        // test.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(RuntimeEnvironment.getApplication(), GlobalBackpackActivity.class);
        return Robolectric.buildActivity(GlobalBackpackActivity.class, intent).setup().get();
    }

    private boolean stored(String url) {
        for (JsonElement row : server.data().table("backpack")) {
            JsonObject item = row.getAsJsonObject();
            // All four fields must match, so a row that holds the same URL under another subject,
            // owner or mimetype does not count.
            if (item.get("filePath").getAsString().equals(url) && item.get("subjectId").getAsInt() == 0
                    && item.get("ownerId").getAsInt() == 101 && item.get("mimetype").getAsString().equals("URL")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sharedLinkIsAddedToTheGlobalBackpack() {
        TestServer.logIn(server, "student1");
        GlobalBackpackActivity activity = share(LINK);
        // The activity finishes after the share, and the table is read only once it has.
        TestServer.waitFor(activity::isFinishing);
        assertTrue(stored(LINK));
    }

    @Test
    public void sharingWithoutLoginOrWithTextThatIsNotALinkAddsNothing() {
        GlobalBackpackActivity loggedOut = share(LINK);
        assertEquals(loggedOut.getString(R.string.please_login), TestServer.snackbarText(loggedOut));
        // The logged-out screen closes by itself; a second of looper time lets its delayed finish
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(loggedOut.isFinishing());

        TestServer.logIn(server, "student1");
        // The text holds the link but also other words, so the text as a whole is not a URL.
        GlobalBackpackActivity notLink = share("read chapter " + LINK);
        assertEquals(notLink.getString(R.string.only_url_allowed), TestServer.snackbarText(notLink));
        // A single check covers both refused shares, since neither may have stored the link.
        assertFalse(stored(LINK));
    }
}
