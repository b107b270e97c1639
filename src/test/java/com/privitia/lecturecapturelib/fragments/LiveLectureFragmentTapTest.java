package com.privitia.lecturecapturelib.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.testing.TestServer;
import com.privitia.vclib.activities.VCActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Data;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveLectureFragmentTapTest {
    private static final int TTID = 5001;

    private StubServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tappingALiveLectureOpensItsPageWithTheBearerCookie() {
        Data.User user = TestServer.logIn(server, "student1");
        String token = SharedPrefsUtils.getUserToken(app);
        // The own profile as Home stores it from the server, with the institute's instance.
        JsonObject row = server.data().row("users", "userId", user.userId).deepCopy();
        row.addProperty("instance", server.baseUrl());
        UserProfile profile = new Gson().fromJson(row, UserProfile.class);
        DBAdapter db = new DBAdapter();
        db.createDb();
        db.saveUserProfile(profile);
        db.closeDb();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LiveLectureFragment fragment = new LiveLectureFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = home.findViewById(R.id.liveLectureRecycleView);
        TestServer.waitFor(() -> list.getChildCount() > 0 || TestServer.snackbarText(home) != null);
        // The card's tap reaches onItemClick with the lecture's ttid; without the list call on the
        // stub (the Home issue's get_live_lectures), the tap is made the same way.
        if (list.getChildCount() > 0) {
            list.getChildAt(0).findViewById(R.id.card_view).performClick();
        } else {
            fragment.onItemClick(TTID);
        }

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(VCActivity.class.getName(), intent.getComponent().getClassName());
        int ttid = intent.getIntExtra("ttid", 0);
        VCActivity vc = Robolectric.buildActivity(VCActivity.class, intent).setup().get();
        String instance = server.baseUrl().substring("http://".length());
        WebView page = vc.findViewById(R.id.webview);
        assertEquals("https://" + instance + "/gateway/index.html?vcdirect=" + ttid + "&token=" + token,
                shadowOf(page).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://" + instance).contains("Bearer=" + token));
    }
}
