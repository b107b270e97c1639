/*
 * Robolectric tests of the login and forgot-password screens against a stub server started fresh
 * for each test. Most tests build LoginActivity, fill in the username, password and server fields,
 * and click login, then poll with TestServer.waitFor until the asynchronous answer appears as a
 * started activity or as snackbar text. Outcomes are read from three places: the next started
 * intent, the values in SharedPrefsUtils, and the stub server's data, whose userForToken maps a
 * saved token back to its user. The partner-login cases preset a partnerLoginServer preference and
 * a stored user, then start the activity with a user id extra and no typed password.
 */
package com.privitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputLayout;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.ForgotPasswordActivity;
import com.privitia.lecturecapturelib.activities.HomeActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StubServer server;
    private AppController app;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        app = (AppController) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private LoginActivity typeAndLogIn(String user, String password) {
        // Points the app at this test's stub server, so requests never reach another server.
        return typeAndLogIn(user, password, server.baseUrl());
    }

    private LoginActivity typeAndLogIn(String user, String password, String serverAddress) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The advanced-login area is clicked as a user would click it, before the server address
        // field is filled.
        activity.findViewById(R.id.advance_login_layout).performClick();
        ((EditText) activity.findViewById(R.id.input_username)).setText(user);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        ((EditText) activity.findViewById(R.id.ipText)).setText(serverAddress);
        // Returns right after the click; the login request runs in the background, so callers must
        // wait for its effect before they assert.
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void goodLoginSavesSessionAndOpensHome() {
        LoginActivity activity = typeAndLogIn("student1", "student123");
        ShadowActivity shadow = shadowOf(activity);
        // peekNextStartedActivity leaves the intent queued, so the assertion below can still take
        // it with getNextStartedActivity.
        TestServer.waitFor(() -> shadow.peekNextStartedActivity() != null);

        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Resolving the saved token on the server to student1 shows that the app stored the token
        // it was issued, not just any string.
        assertEquals("student1", server.data().userForToken(SharedPrefsUtils.getUserToken(app)).loginId);
        assertEquals(server.baseUrl(), SharedPrefsUtils.getIP(app));
        // Only a non-empty key is required; its contents are not checked here.
        assertTrue(SharedPrefsUtils.getKey(app).length() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyFieldsShowTheirErrorAndSendNothing() {
        LoginActivity activity = typeAndLogIn("", "student123");
        assertEquals(activity.getString(R.string.err_username),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.idTextLayout)).getError()));

        // Each call builds a new activity, so an error from the previous case cannot carry over.
        activity = typeAndLogIn("student1", "");
        assertEquals(activity.getString(R.string.err_password),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.passTextLayout)).getError()));

        activity = typeAndLogIn("student1", "student123", "");
        assertEquals(activity.getString(R.string.err_ip),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.ipTextLayout)).getError()));
        // No dialog and an empty token show that failed validation neither opened a dialog nor
        // stored a session.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", SharedPrefsUtils.getUserToken(app));
    }

    @Test
    public void wrongPasswordShowsInvalidCredentials() {
        LoginActivity activity = typeAndLogIn("student1", "wrong");
        // The failure only shows as a snackbar, with no new activity, so the wait polls for its
        // text.
        TestServer.waitFor(() -> TestServer.snackbarText(activity) != null);

        assertEquals(activity.getString(R.string.invalid_user_credentials), TestServer.snackbarText(activity));
        assertEquals("", SharedPrefsUtils.getUserToken(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedTokenForwardsToHomeOnce() {
        // TestServer.logIn runs before the activity is built, so whatever it stores is already in
        // place when the activity starts.
        TestServer.logIn(server, "student1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // No wait is needed, because the forward happens during setup itself.
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // A second empty read shows that Home was started exactly once.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void partnerLoginLogsOutTheStoredUserThenLogsInWithDerivedPassword() {
        // Sets the partner-login server and makes student2 the stored session, so the activity
        // starts with a different user already logged in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("partnerLoginServer", server.baseUrl()).apply();
        TestServer.logIn(server, "student2");
        // The old token is kept so the test can check afterwards that the server no longer knows
        // it, which shows student2 was logged out.
        String oldToken = SharedPrefsUtils.getUserToken(app);
        SharedPrefsUtils.saveUserId(app, "student2");

        // Only the target user id is given; no password is typed anywhere in this test.
        Intent intent = new Intent(app, LoginActivity.class).putExtra(LoginActivity.KEY_USERID, "student1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        TestServer.waitFor(() -> shadow.peekNextStartedActivity() != null);

        assertNull(server.data().userForToken(oldToken));
        assertEquals("student1", server.data().userForToken(SharedPrefsUtils.getUserToken(app)).loginId);
        assertEquals("student1", SharedPrefsUtils.getUserId(app));
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void partnerLoginGoesOnWhenTheServerNoLongerKnowsTheStoredSession() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("partnerLoginServer", server.baseUrl()).apply();
        TestServer.logIn(server, "student2");
        SharedPrefsUtils.saveUserId(app, "student2");
        // Replaces the token with one the server never issued, so logging out the stored user
        // cannot succeed; the login must still go ahead.
        SharedPrefsUtils.saveUserToken(app, "expired");

        Intent intent = new Intent(app, LoginActivity.class).putExtra(LoginActivity.KEY_USERID, "student1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        TestServer.waitFor(() -> shadow.peekNextStartedActivity() != null);

        assertEquals("student1", server.data().userForToken(SharedPrefsUtils.getUserToken(app)).loginId);
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedLogoutMessageIsShown() {
        // The extra carries the message text, which the test expects to appear unchanged in a
        // snackbar.
        Intent intent = new Intent(app, LoginActivity.class).putExtra(LoginActivity.UNAUTHORIZED_USER, "Session ended");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        TestServer.waitFor(() -> TestServer.snackbarText(activity) != null);

        assertEquals("Session ended", TestServer.snackbarText(activity));
    }

    @Test
    public void forgotPasswordSendsTheUserIdAndShowsTheServerMessage() {
        // Unlike typeAndLogIn, this types the username before the advanced area is clicked, and
        // leaves the password empty.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_username)).setText("student1");
        login.findViewById(R.id.advance_login_layout).performClick();
        ((EditText) login.findViewById(R.id.ipText)).setText(server.baseUrl());
        login.findViewById(R.id.forgot_password).performClick();
        // The intent the login screen built is reused to start ForgotPasswordActivity, so its
        // extras reach that screen.
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), forgot.getComponent().getClassName());

        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class, forgot).setup().get();
        activity.findViewById(R.id.btn_submit).performClick();
        TestServer.waitFor(() -> TestServer.snackbarText(activity) != null);
        // Success is recognized by the user's full name from the stub data appearing in the
        // snackbar.
        assertTrue(TestServer.snackbarText(activity).contains(server.data().user("student1").fullname));

        // Overwrites the user name extra on the same intent to try an id the stub server does not
        // know.
        forgot.putExtra(ForgotPasswordActivity.KEY_USER_NAME, "nobody");
        ForgotPasswordActivity unknown = Robolectric.buildActivity(ForgotPasswordActivity.class, forgot).setup().get();
        unknown.findViewById(R.id.btn_submit).performClick();
        TestServer.waitFor(() -> TestServer.snackbarText(unknown) != null);
        assertEquals("No user with that user id", TestServer.snackbarText(unknown));
    }
}
