package com.privitia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.HomeActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.UserProfile;

import stubserver.Data;
import stubserver.StubServer;

/**
 * What the app holds after start-up for a logged-in user, as Home stores it: the own profile and
 * the subscribed courses (Profile and Subjects tables), synced by Home's My courses from the stub.
 */
public final class CoursesSupport {

    private CoursesSupport() {
    }

    /**
     * Logs the user in through the login form and waits until Home has stored the user's profile
     * and My courses lists the courses it synced.
     */
    public static HomeActivity logInWithCourses(StubServer server, String loginId) {
        HomeActivity home = TestServer.logInThroughForm(server, loginId);
        Data.User user = server.data().user(loginId);
        int courses = 0;
        for (JsonElement subscription : server.data().table("subscriptions")) {
            if (subscription.getAsJsonObject().get("userId").getAsInt() == user.userId) {
                courses++;
            }
        }
        int synced = courses;
        RecyclerView list = HomeSupport.tab(home, HomeSupport.MY_COURSES).findViewById(R.id.recycleView);
        TestServer.waitFor(() -> {
            DBAdapter db = new DBAdapter();
            db.createDb();
            UserProfile profile = db.getUserProfile();
            db.closeDb();
            return profile != null && profile.getUserId() == user.userId
                    && list.getAdapter() != null && list.getAdapter().getItemCount() == synced;
        });
        return home;
    }

    /**
     * Ends a test: requests still on their way are cancelled, so that no answer reaches the next
     * test's main looper, then the server stops.
     */
    public static void stop(StubServer server) {
        AppController.getInstance().getRequestQueue().cancelAll(request -> true);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
