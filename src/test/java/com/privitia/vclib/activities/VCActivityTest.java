/*
 * Drives the live-class screen end to end and checks what it does on the stub server. open logs in
 * through the form and taps the class in Home's Upcoming tab, which sets the user, controller and
 * activity fields. After that, the tests call the page's JavaScript bridge methods by reflection,
 * as the web page would. The assertions read snapshots of the stub's tables, such as
 * audiobridgeParticipants, janusSessions, janusHandles and videoroomPublishers, along with the
 * WebView's last loaded URL and last evaluated script. joinAs must finish before the bridge calls
 * that expect a connected room. ShadowProjectionManager, registered through @Config, supplies the
 * screen-capture projection that startScreenPublish needs.
 */
package com.privitia.vclib.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.HomeActivity;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.testing.HomeSupport;
import com.privitia.testing.TestServer;
import com.privitia.vclib.core.FGService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import stubserver.Data;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VCActivityTest.ShadowProjectionManager.class)
public class VCActivityTest {
    /** The live class "Graph traversal" of Data Structures. */
    private static final int TTID = 5201;

    private StubServer server;
    private Application app;
    /**
     * The controller and activity stay null if a test fails before open, which is why the teardown
     * checks them.
     */
    private ActivityController<VCActivity> controller;
    private VCActivity activity;
    /**
     * Set by open and read by initApp, the participant checks and the publisher file name.
     */
    private Data.User user;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // Teardown destroys the activity only if open ran and the test didn't destroy it already,
        // then stops the server.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Logs the user in through the login form and taps the live class in Home's Upcoming. */
    private void open(String loginId) {
        user = server.data().user(loginId);
        // The permissions are granted up front, so the screen runs without asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        HomeActivity home = TestServer.logInThroughForm(server, loginId);
        RecyclerView live = HomeSupport.list(HomeSupport.tab(home, HomeSupport.UPCOMING), R.id.liveLectureRecycleView);
        // The card of the row whose topic reads "Graph traversal" is tapped; open asserts that the
        // tap started VCActivity and sets it up.
        controller = HomeSupport.open(HomeSupport.row(live, R.id.topic, "Graph traversal").findViewById(R.id.card_view), VCActivity.class);
        activity = controller.get();
    }

    /** Opens the live class from Upcoming and has its page call initApp, as the page does. */
    private void joinAs(String loginId) throws Exception {
        open(loginId);
        initApp();
        // Joining is complete once the room holds exactly one participant and the page has been
        // told connectionUpdate(true).
        TestServer.waitFor(() -> participants().size() == 1 && lastScript().contains("connectionUpdate(true)"));
    }

    private void initApp() throws Exception {
        // The arguments follow the bridge's parameter order: address, room 5201, pin "pin5201",
        // user id, 1 for a user of type 2 and 0 for any other type, chat id, two ICE server URLs,
        // then "all" and 0.
        page("initApp", server.baseUrl(), TTID, "pin" + TTID, user.userId, user.userType == 2 ? 1 : 0, "chat" + TTID,
                new String[]{"stun:stun.example.org:3478", "turns:turn.example.org:443"}, "all", 0);
    }

    /** The class pages' address: the institute's instance over https. */
    private String gateway() {
        return "https://" + server.baseUrl().substring("http://".length()) + "/gateway/";
    }

    /** Calls the JavaScript bridge PrivitiaAndroidApp the way the page does. */
    private Object page(String name, Object... args) throws Exception {
        // The bridge object is the one the activity registered on its WebView under the name
        // PrivitiaAndroidApp.
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("PrivitiaAndroidApp");
        // A method is matched by name and argument count only, and the first match is invoked.
        // Boxed arguments such as Integer 1 are unboxed by invoke for int parameters.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    private String lastScript() {
        ShadowWebView webView = shadowOf(activity.webView);
        // String.valueOf turns a missing script into "null", so contains checks never see a null.
        return String.valueOf(webView.getLastEvaluatedJavascript());
    }

    private List<JsonObject> rows(String table) {
        List<JsonObject> rows = new ArrayList<>();
        // The rows are copied while the lock on server.data() is held, and deep copies keep the
        // snapshot unchanged once the lock is released.
        synchronized (server.data()) {
            for (JsonElement row : server.data().table(table)) {
                rows.add(row.getAsJsonObject().deepCopy());
            }
        }
        return rows;
    }

    private List<JsonObject> participants() {
        List<JsonObject> inRoom = new ArrayList<>();
        for (JsonObject row : rows("audiobridgeParticipants")) {
            // Only rows for this class's room count; the room number is the TTID.
            if (row.get("room").getAsInt() == TTID) {
                inRoom.add(row);
            }
        }
        return inRoom;
    }

    /** Whether the room holds one participant with the flag at the value, from one reading: the app
     *  leaves the room and joins it again meanwhile. */
    private boolean soleParticipantHas(String flag, boolean value) {
        // Size and flag are read from the same list, so a rejoin between two reads can't mix
        // states.
        List<JsonObject> inRoom = participants();
        return inRoom.size() == 1 && inRoom.get(0).get(flag).getAsBoolean() == value;
    }

    private boolean micMuted() {
        // The muted flag is reached through the private fields vcManager, adm and microphoneMute,
        // so renaming any of them breaks this helper.
        Object vcManager = ReflectionHelpers.getField(activity, "vcManager");
        Object adm = ReflectionHelpers.getField(vcManager, "adm");
        return ReflectionHelpers.<Boolean>getField(adm, "microphoneMute");
    }

    @Test
    public void liveClassTappedInUpcomingJoinsItsAudioBridgeMutedAndListenOnly() throws Exception {
        joinAs("student1");

        // The page of the class, with the user's token as its Bearer cookie.
        String token = SharedPrefsUtils.getUserToken(app);
        // The expected URL is gateway + "index.html?vcdirect=5201&token=" + the stored token.
        assertEquals(gateway() + "index.html?vcdirect=" + TTID + "&token=" + token, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(gateway()).contains("Bearer=" + token));
        JsonObject joined = participants().get(0);
        assertTrue(joined.get("listenonly").getAsBoolean());
        assertEquals("student", joined.get("user_type").getAsString());
        assertEquals("pin" + TTID, joined.get("pin").getAsString());
        // A student joins listen-only, with the pin of the class and classroom audio off.
        assertFalse(joined.get("cr_audio").getAsBoolean());
        assertTrue(micMuted());
        assertEquals(1, rows("janusSessions").size());
        // The handle trickled its candidate as an SDP candidate line, then the end of candidates.
        TestServer.waitFor(() -> rows("janusHandles").get(0).get("trickleCompleted").getAsBoolean());
        JsonObject handle = rows("janusHandles").get(0);
        assertEquals("janus.plugin.audiobridge", handle.get("plugin").getAsString());
        // The first trickled candidate must be a UDP host line starting with "candidate:1 1 udp ".
        assertTrue(handle.getAsJsonArray("candidates").get(0).getAsString().startsWith("candidate:1 1 udp "));
    }

    @Test
    public void unmuteMicRejoinsAsASpeaker() throws Exception {
        joinAs("student1");

        page("unmuteMic");
        // Unmuting rejoins the room as a speaker, so the participant's listenonly flag turns
        // false.
        TestServer.waitFor(() -> soleParticipantHas("listenonly", false));
        assertFalse(micMuted());
        // One handle still exists after the rejoin, so unmuting doesn't open a second plugin
        // handle.
        assertEquals(1, rows("janusHandles").size());
    }

    @Test
    public void setCrAudioRejoinsWithClassroomAudio() throws Exception {
        joinAs("student1");

        page("setCrAudio", 1);
        TestServer.waitFor(() -> soleParticipantHas("cr_audio", true));
        // Turning classroom audio on leaves the student listen-only.
        assertTrue(participants().get(0).get("listenonly").getAsBoolean());
    }

    @Test
    public void setCrAudioWhileTheAudioStillConnectsJoinsWithClassroomAudio() throws Exception {
        // Unlike joinAs, this test doesn't wait for the room connection, only for
        // audioBridgeManager to exist, so setCrAudio arrives while the join is still in progress.
        open("student1");
        initApp();
        Object vcManager = ReflectionHelpers.getField(activity, "vcManager");
        TestServer.waitFor(() -> ReflectionHelpers.getField(vcManager, "audioBridgeManager") != null);

        page("setCrAudio", 1);
        TestServer.waitFor(() -> soleParticipantHas("cr_audio", true));
    }

    @Test
    public void screenPublishJoinsTheVideoRoomAndStopTellsThePage() throws Exception {
        joinAs("prof1");
        // prof1 joins as a speaker, unlike a student.
        assertFalse(participants().get(0).get("listenonly").getAsBoolean());

        page("startScreenPublish");
        ShadowActivity shadow = shadowOf(activity);
        // The foreground service is started before the capture consent is requested.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FGService.class.getName(), service.getComponent().getClassName());
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(5899, capture.requestCode);
        // An OK result with an empty intent is enough, because the shadow manager builds the
        // projection.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        TestServer.waitFor(() -> rows("videoroomPublishers").size() == 1
                && rows("videoroomPublishers").get(0).get("configured").getAsBoolean());
        JsonObject publisher = rows("videoroomPublishers").get(0);
        assertEquals(TTID, publisher.get("room").getAsInt());
        assertTrue(publisher.get("record").getAsBoolean());
        assertTrue(publisher.get("video").getAsBoolean());
        assertFalse(publisher.get("audio").getAsBoolean());
        // With TTID 5201, the file name starts with "5201_" + userId + "_2_desktop_hires-16:9_".
        assertTrue(publisher.get("filename").getAsString().startsWith(TTID + "_" + user.userId + "_2_desktop_hires-16:9_"));
        assertTrue(publisher.get("display").getAsString().contains("\"streamType\":\"desktop\""));

        page("stopScreenPublish");
        TestServer.waitFor(() -> rows("videoroomPublishers").isEmpty()
                && lastScript().contains("screenshare.screenStreamingStoppedHandler()"));
        // Stopping the share sends the stopScreenShare action to a service, and the audio
        // participant stays in the room.
        assertEquals("com.privitia.vclib.screencast.stopScreenShare", shadowOf(app).getNextStartedService().getAction());
        assertEquals(1, participants().size());
    }

    @Test
    public void deniedScreenCaptureStopsTheShareAndTellsThePage() throws Exception {
        joinAs("prof1");

        page("startScreenPublish");
        ShadowActivity shadow = shadowOf(activity);
        // Refusing capture (RESULT_CANCELED with no data) must leave no publisher and keep the
        // audio join.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        TestServer.waitFor(() -> lastScript().contains("screenshare.screenStreamingStoppedHandler()"));
        assertEquals("Screen streaming stopped", ShadowToast.getTextOfLatestToast());
        assertTrue(rows("videoroomPublishers").isEmpty());
        assertEquals(1, participants().size());
    }

    @Test
    public void aPhoneCallLeavesTheAudioBridgeUntilItEnds() throws Exception {
        joinAs("student1");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Going off-hook removes the participant from the room; it returns listen-only once the
        // call state is idle again.
        TestServer.waitFor(() -> participants().isEmpty());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        TestServer.waitFor(() -> participants().size() == 1);
        assertTrue(participants().get(0).get("listenonly").getAsBoolean());
    }

    @Test
    public void leavingThePageDestroysTheJanusSession() throws Exception {
        joinAs("student1");

        controller.pause().stop().destroy();
        // Destroying the activity removes the session, and with it every participant and handle of
        // the room.
        TestServer.waitFor(() -> rows("janusSessions").isEmpty());
        assertTrue(participants().isEmpty());
        assertTrue(rows("janusHandles").isEmpty());
    }

    @Test
    public void navigatingOutsideTheClassFinishesWithOk() {
        open("student1");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // A URL under gateway/vc/5201 stays in the class; gateway/index.html finishes the activity
        // with RESULT_OK.
        client.shouldOverrideUrlLoading(activity.webView, gateway() + "vc/" + TTID);
        assertFalse(activity.isFinishing());
        client.shouldOverrideUrlLoading(activity.webView, gateway() + "index.html");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void fileChooserForImagesOffersTheCamera() {
        open("student1");
        // A camera activity is registered that handles ACTION_IMAGE_CAPTURE in the default
        // category, so the chooser can offer it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.camera", "Camera"));
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.camera", "Camera"), capture);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // The callback is never invoked here; only the chooser intent is checked.
        ValueCallback<Uri[]> callback = uris -> { };

        assertTrue(chrome.onShowFileChooser(activity.webView, callback, accepting("image/*")));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.privitia.pesit.android.fileprovider", photo.getAuthority());

        // Every accept type reaches the picker; with more than images the camera is not offered.
        chrome.onShowFileChooser(activity.webView, callback, accepting("image/*", "application/pdf"));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    /**
     * Builds minimal chooser parameters: open mode, the given accept types, capture off, and null
     * for the remaining values.
     */
    private static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return types;
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /** The system's capture consent: a projection that may capture audio (Robolectric has none). */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // The proxy answers a boolean method with true only for canProjectAudio, an int method
            // with 0, and any other method with null.
            IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                            method.getReturnType() == boolean.class ? method.getName().equals("canProjectAudio")
                                    : method.getReturnType() == int.class ? 0 : null);
            // The projection returned to the app wraps the proxy in the application context.
            return new MediaProjection(RuntimeEnvironment.getApplication(), projection);
        }
    }
}
