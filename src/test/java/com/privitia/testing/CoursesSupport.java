package com.privitia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.Subject;
import com.privitia.lecturecapturelib.models.UserProfile;

import java.util.ArrayList;

import stubserver.Data;
import stubserver.StubServer;

/**
 * What the app holds after start-up for a logged-in user, as Home stores it: the own profile and
 * the subscribed courses (Profile and Subjects tables), taken from the stub's data.
 */
public final class CoursesSupport {

    private CoursesSupport() {
    }

    /** Logs the user in and stores the profile and the user's courses in the database. */
    public static Data.User logInWithCourses(StubServer server, String loginId) {
        Data.User user = TestServer.logIn(server, loginId);
        Data data = server.data();
        UserProfile profile = new Gson().fromJson(data.row("users", "userId", user.userId), UserProfile.class);

        JsonArray subjects = new JsonArray();
        for (JsonElement element : data.table("subscriptions")) {
            JsonObject subscription = element.getAsJsonObject();
            if (subscription.get("userId").getAsInt() != user.userId) {
                continue;
            }
            int subjectId = subscription.get("subjectId").getAsInt();
            int sessionId = subscription.get("sessionId").getAsInt();
            for (JsonElement courseElement : data.table("courses")) {
                JsonObject course = courseElement.getAsJsonObject().deepCopy();
                if (course.get("subjectId").getAsInt() == subjectId && course.get("sessionId").getAsInt() == sessionId) {
                    course.addProperty("videoCount", count(data.table("lectures"), subjectId, sessionId));
                    course.addProperty("flippedLecturesCount", count(data.table("flipped_lectures"), subjectId, sessionId));
                    course.addProperty("subscribed", 1);
                    subjects.add(course);
                }
            }
        }
        ArrayList<Subject> list = new Gson().fromJson(subjects, new TypeToken<ArrayList<Subject>>() {
        }.getType());

        DBAdapter dbAdapter = new DBAdapter();
        dbAdapter.createDb();
        dbAdapter.saveUserProfile(profile);
        dbAdapter.clear("Subjects");
        dbAdapter.saveSubjects(list);
        dbAdapter.closeDb();
        return user;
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

    private static int count(JsonArray rows, int subjectId, int sessionId) {
        int n = 0;
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("subjectId").getAsInt() == subjectId && row.get("sessionId").getAsInt() == sessionId) {
                n++;
            }
        }
        return n;
    }
}
