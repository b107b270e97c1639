package com.privitia.lecturecapturelib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.privitia.android.LoginActivity;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EulaWebViewActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The EULA screen Home starts: its page loaded as the WebView loads it (with the Bearer
     * cookie), the page's link or form button tapped, and the screen's result handed back to Home.
     */
    private void answerEula(HomeActivity home, String choice) throws Exception {
        // Robolectric records started screens for the whole app: earlier ones (such as Home) are passed over.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        TestServer.waitFor(() -> {
            next[0] = shadowOf(home).getNextStartedActivityForResult();
            return next[0] != null && next[0].intent.getComponent().getClassName().equals(EulaWebViewActivity.class.getName());
        });
        ShadowActivity.IntentForResult started = next[0];
        EulaWebViewActivity eula = Robolectric.buildActivity(EulaWebViewActivity.class, started.intent).setup().get();
        WebView webView = eula.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/eula", url);
        String cookie = CookieManager.getInstance().getCookie(url);
        URLConnection connection = URI.create(url).toURL().openConnection();
        connection.setRequestProperty("Cookie", cookie);
        String page;
        try (InputStream in = connection.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher target = Pattern.compile("\"([^\"]*)\">(<button>)?" + choice + "<").matcher(page);
        assertTrue(page, target.find());
        String address = URI.create(url).resolve(target.group(1)).toString();
        if (target.group(2) != null) {
            // The WebView posts a form itself and asks its client only where the answer redirects.
            HttpURLConnection post = (HttpURLConnection) URI.create(address).toURL().openConnection();
            post.setRequestMethod("POST");
            post.setInstanceFollowRedirects(false);
            post.setRequestProperty("Cookie", cookie);
            assertEquals(303, post.getResponseCode());
            address = URI.create(address).resolve(post.getHeaderField("Location")).toString();
        }

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, address);
        assertTrue(eula.isFinishing());
        shadowOf(home).receiveResult(started.intent, shadowOf(eula).getResultCode(), null);
    }

    @Test
    public void eulaIsAskedUntilAcceptedDecliningLogsOutAndTheServerKeepsTheAcceptance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Memory is collected before each database task runs, as it may be on a phone; Home still
        // asks once the profile is stored.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            System.gc();
            task.run();
        });
        // student2 has not accepted the EULA.
        answerEula(TestServer.logInThroughForm(server, "student2"), "Decline");
        TestServer.waitFor(() -> "".equals(SharedPrefsUtils.getUserToken(app)));
        assertEquals(app.getString(R.string.eula_declined),
                shadowOf(app).getNextStartedActivity().getStringExtra(LoginActivity.UNAUTHORIZED_USER));

        answerEula(TestServer.logInThroughForm(server, "student2"), "Accept");
        assertEquals(1, SharedPrefsUtils.getEula(app));

        // With the app's own record gone (as on another phone), the next start takes the
        // acceptance from the profile and does not ask again.
        SharedPrefsUtils.saveEula(app, 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        TestServer.waitFor(() -> SharedPrefsUtils.getEula(app) == 1);
        for (ShadowActivity.IntentForResult started; (started = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(EulaWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        }
    }
}
