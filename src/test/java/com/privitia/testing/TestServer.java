package com.privitia.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import androidx.core.content.FileProvider;

import com.privitia.android.LoginActivity;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.HomeActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.db.DBHelper;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.Data;
import stubserver.StubServer;

/** The stub server for one test, the app pointed at it, and waiting for its answers. */
public final class TestServer {

    /** The app of the test before, whose Volley answers must not reach the next test. */
    private static AppController previous;

    private TestServer() {
    }

    /**
     * Starts the server on a free port. The device gets an id, as a real one has, and the manifest's
     * FirebaseInitProvider runs, as Android runs it at start.
     */
    public static StubServer start() throws Exception {
        // Each test is a new app process: stop the earlier test's requests and drop what its
        // process left in static fields (its database helper, FileProvider's roots, the snackbar
        // it still showed), then open the database as AppController.onCreate does.
        if (previous != null && previous != AppController.getInstance()) {
            previous.getRequestQueue().cancelAll(request -> true);
            previous.getRequestQueue().stop();
        }
        previous = AppController.getInstance();
        Field helper = DBHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        DBHelper.getInstance().getWritableDatabase();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.privitia.pesit.android.firebaseinitprovider");
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return StubServer.start(0);
    }

    /** Stores a live session of the user in the app's preferences, as a login would. */
    public static Data.User logIn(StubServer server, String loginId) {
        Data.User user = server.data().user(loginId);
        AppController app = AppController.getInstance();
        SharedPrefsUtils.saveUserToken(app, server.data().newSession(user));
        SharedPrefsUtils.saveIP(app, server.baseUrl());
        SharedPrefsUtils.saveKey(app, "key");
        return user;
    }

    /**
     * Logs the user in as a user does: the login form with the server address under "advanced",
     * then Home as LoginActivity starts it, once Home has fetched and stored the own profile.
     */
    public static HomeActivity logInThroughForm(StubServer server, String loginId) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.advance_login_layout).performClick();
        ((EditText) login.findViewById(R.id.input_username)).setText(loginId);
        ((EditText) login.findViewById(R.id.input_password)).setText(server.data().user(loginId).password);
        ((EditText) login.findViewById(R.id.ipText)).setText(server.baseUrl());
        // Screens started before (a log-out's login screen) are not the one the tap opens.
        while (shadowOf(login).getNextStartedActivity() != null) {
            continue;
        }
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent toHome = shadowOf(login).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        waitFor(() -> {
            DBAdapter db = new DBAdapter();
            db.createDb();
            boolean stored = db.getUserProfile() != null;
            db.closeDb();
            return stored;
        });
        return home;
    }

    /** The text of the snackbar the activity shows, or null. */
    public static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.privitia.lecturecapturelib.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Runs the main looper (where Volley and AsyncTask answer) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
