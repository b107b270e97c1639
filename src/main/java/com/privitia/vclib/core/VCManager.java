/*
 * Connects a WebView page to native WebRTC audio and screen sharing. The page calls initApp
 * through the registered JavaScript interface, which stores the room parameters and then, on the
 * UI thread, builds the peer connection factory, the audio device module and a JanusSession. When
 * the session reports that it is connected, an AudioBridgeManager is created on the shared
 * single-thread executor. Phone call state, which arrives from both a PhoneStateListener and a
 * PHONE_STATE broadcast, destroys that bridge when a call goes off hook and rebuilds it when the
 * phone is idle. Screen sharing goes through a lazily created ScreenPublisher, whose events route
 * screen audio into the audio device module and report state back to the page.
 */
package com.privitia.vclib.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioManager;

public class VCManager {

    private static final String TAG = "VC-MANAGER";
    public PeerConnectionFactory pcFactory;
    private  Context appContext;
    /**
     * This executor is static, so it is shared by every instance. Its single thread runs
     * phone-state handling and post-connect bridge creation one task at a time, away from the
     * thread that delivered the event.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    private WebView myWebView;
    private Activity parentActivity;

    private AudioDeviceManager audioDeviceManager;
    private AudioManager audioManager;
    private ScreenPublisher screenPublisher;

    private String baseURL;
    private Integer ttid;
    private String roomPin;
    private Integer userId;
    private Boolean isProf;
    private String chatId;
    private Boolean noListenOnly;
    private String iceTransportPolicy;
    /**
     * This value is passed into every new AudioBridgeManager. A bridge rebuilt after a phone call
     * therefore starts with the mute state the page last set, and before any call to unmuteMic
     * that state is muted.
     */
    private Boolean micMuted;

    private static boolean isError = false;

    private AudioBridgeManager audioBridgeManager;
    public JanusSession sessionHandle;

    private PhoneStateChangeListener pscl;
    private TelephonyManager tm;
    private BroadcastReceiver phoneStateBroadcastReciever;

    /**
     * Created at most once in initJanus and then handed to the factory and to every bridge. It is
     * also where screen-share audio is injected, and onDestroy releases it.
     */
    private JavaAudioDeviceModule adm;


    public VCManager(Context context, WebView webView,Activity activity) {
        this.myWebView = webView;
        this.parentActivity = activity;
        this.appContext = context;
        // Only methods of WebAppInterface annotated with @JavascriptInterface become callable from
        // page scripts under this name.
        myWebView.addJavascriptInterface(new WebAppInterface(context), "PrivitiaAndroidApp");

        pscl = new PhoneStateChangeListener();
        tm = (TelephonyManager)this.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener does no work itself; it forwards each state to the executor.
        tm.listen(pscl, PhoneStateListener.LISTEN_CALL_STATE);
        this.micMuted = true;
        phoneStateBroadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(TAG, "Got Broadcast, action="+ intent.getAction());
                // onReceive runs on the main thread, so the work moves to the executor. It reads
                // the current call state from TelephonyManager instead of the intent extras, which
                // means both phone-state sources end up in phoneStateChange.
                executor.execute(() -> {
                    TelephonyManager tmm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    phoneStateChange(tmm.getCallState());
                });
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        // The receiver is registered on appContext, and onDestroy must unregister it on that same
        // context.
        this.appContext.registerReceiver(phoneStateBroadcastReciever, filter);


        // While this manager lives, the hardware volume keys adjust the voice-call stream;
        // onDestroy switches back to the default stream.
        this.parentActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

    }

    /**
     * Sets up the peer connection factory, audio devices and the Janus session, once.
     */
    private void initJanus(String[] iceServers, String iceTransportPolicy) {
        // A second initApp returns here, so any new ICE servers or policy it passes are ignored
        // and only setIceServers can change them. onDestroy clears sessionHandle, which lets a
        // later initApp build everything again.
        if(this.sessionHandle != null){
            //app was already initalized, no need to do anything.
            return;
        }

        this.audioManager = (AudioManager) this.appContext.getSystemService(Context.AUDIO_SERVICE);
        this.audioDeviceManager = AudioDeviceManager.create(appContext);

        // Static initialization has to happen before the builder below can create a factory.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        /* ADM */
        if(this.adm == null){
            // If the module already exists it is reused, so the factory and the bridges share one
            // capture and playback path.
            this.adm = createJavaAudioDevice();
        }

        DefaultVideoEncoderFactory videoEncoderFactory = new DefaultVideoEncoderFactory(
                EglUtils.getRootEglBaseContext(),  /* enableIntelVp8Encoder */true, /* enableH264HighProfile */
                false);

        // The factory is built on the shared adm, so every peer connection it creates records and
        // plays through that module.
        this.pcFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(this.adm)
                .setVideoEncoderFactory(videoEncoderFactory)
                .createPeerConnectionFactory();

        audioDeviceManager.start(new AudioDeviceManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AudioDeviceManager.AudioDevice audioDevice, Set<AudioDeviceManager.AudioDevice> availableAudioDevices) {
                Log.v(TAG,"*** onAudioDeviceChanged,"+audioDevice.name());
            }
        });

        // this.baseURL must already be set, and initApp assigns it before posting this method. The
        // events callbacks below drive bridge creation and reconnects.
        sessionHandle = new JanusSession(this.baseURL, iceServers, iceTransportPolicy ,this.pcFactory, new JanusSessionEvents() {
            @Override
            public void onConnected(JSONObject response) {
                // now janus is ready, create audio bridge
                executor.execute(() -> {
                    // This locks the same monitor as the synchronized phoneStateChange, so an
                    // onConnected and an IDLE event cannot both create a bridge. The sessionHandle
                    // check skips creation when onDestroy has already run.
                    synchronized (VCManager.this) {
                        if(audioBridgeManager == null && sessionHandle != null){
                            audioBridgeManager = new AudioBridgeManager(myWebView, parentActivity, sessionHandle, roomPin, chatId, ttid, userId,isProf,noListenOnly,micMuted,adm);
                        }
                    }
                });

            }

            @Override
            public void onDisconnected() {
                Log.e(TAG,"session disconnected: TODO");
                if(sessionHandle !=null){
                    // On disconnect, reconnect is requested right away with no delay.
                    sessionHandle.reconnect();
                }

            }

            @Override
            public void onError(String msg) {
                Log.e(TAG,"Error on session:" + msg + ", Reconnecting in 2 secs");
                // Each error starts its own Timer and retries after 2000 ms. sessionHandle is
                // checked when the timer fires, so a destroy in the meantime cancels the retry.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (sessionHandle != null) {
                            sessionHandle.reconnect();
                        }
                    }
                }, 2000);
            }
        });
    }


    public void onDestroy(){
        // cleanup
        this.appContext.unregisterReceiver(this.phoneStateBroadcastReciever);
        // LISTEN_NONE stops delivery to pscl so no further call states reach the executor.
        tm.listen(pscl, PhoneStateListener.LISTEN_NONE);

        if(screenPublisher!=null){
            screenPublisher.onDestroy();
            screenPublisher = null;
        }
        // The bridge is destroyed before the session it was built on, both under the monitor
        // shared with bridge creation.
        synchronized (this) {
            if(this.audioBridgeManager!=null){
                audioBridgeManager.onDestroy();
                audioBridgeManager = null;
            }
            if(this.sessionHandle!=null){
                this.sessionHandle.onDestroy();
                this.sessionHandle = null;
            }
        }
        // The factory is disposed only after the session and bridge that use it are gone, and adm
        // is released after the factory that holds it.
        if(this.pcFactory!=null){
            this.pcFactory.dispose();
            this.pcFactory = null;
        }
        if(this.adm!=null){
            this.adm.release();
            this.adm = null;
        }
        if(this.audioDeviceManager!=null){
            audioDeviceManager.stop();
            this.audioDeviceManager = null;
        }

        // restore initial audio stream volume context
        parentActivity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * The current field values are captured when the publisher is created. The parameterised
     * startScreenPublish destroys any existing publisher first so that new values take effect.
     */
    private void createScreenPublisher(){
        screenPublisher = new ScreenPublisher(this.parentActivity,this.sessionHandle,this.roomPin,this.chatId,this.ttid,this.userId,this.isProf, new ScreenPublishEvents() {
            @Override
            public void onScreenShareStart(AudioPlaybackCaptureConfiguration playbackCaptureConfiguration) {

                // Playback capture needs API 29 (Q) or later. On older devices, or when no
                // configuration is supplied, no screen audio is injected into adm or the bridge.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && playbackCaptureConfiguration != null) {
                    if(adm!=null) {
                        adm.startScreenAudio(playbackCaptureConfiguration);
                    }
                    if (audioBridgeManager != null) {
                        audioBridgeManager.screenAudioShared(playbackCaptureConfiguration, true);
                    }
                }
            }

            @Override
            public void onScreenShareStop() {
                // With adm null or below API 29, the audio steps are skipped, but the page is
                // still notified below.
                if(adm!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if(adm!=null) {
                        adm.stopScreenAudio();
                    }
                    if(audioBridgeManager!=null){
                        audioBridgeManager.screenAudioShared(null, false);
                    }
                }

                if(myWebView!=null) {
                    // Posting runs the script on the WebView's thread, and any exception during
                    // evaluation is swallowed.
                    myWebView.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    myWebView.evaluateJavascript("window.PrivitiaWebApp.screenshare.screenStreamingStoppedHandler();", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                        }
                                    });
                                }catch (Exception ignored){

                                }
                            }
                        }
                    );
                }

            }

            @Override
            public void onConnectionChange(Boolean state) {
                if(myWebView!=null) {
                    myWebView.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                String jsText = "";
                                // The Boolean state is turned into a literal true or false
                                // argument for the page handler.
                                if(state){
                                    jsText = "window.PrivitiaWebApp.screenshare.onWebrtcState(true);";
                                }else{
                                    jsText = "window.PrivitiaWebApp.screenshare.onWebrtcState(false);";
                                }
                                try {
                                    myWebView.evaluateJavascript(jsText, new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {

                                        }
                                    });
                                }catch (Exception e){

                                }
                            }
                        }
                    );
                }
            }

        });
    }

    /**
     * The result is forwarded only when a publisher exists and the request code is
     * ScreenPublisher.REQUEST_CODE; every other result is ignored here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (this.screenPublisher != null) {
            // we are in screenshare mode
            // will get activity result on screenprojection start

            if(requestCode == ScreenPublisher.REQUEST_CODE) {
                screenPublisher.onActivityResult(requestCode, resultCode, intent);
            }

        }
    }

    /**
        Create Java audio device module
     */
    JavaAudioDeviceModule createJavaAudioDevice() {
        // Enable/disable OpenSL ES playback.
        if (!peerConnectionParameters.useOpenSLES) {
            // useOpenSLES is statically false, so this branch runs on every call and sets the
            // OpenSL ES blacklist flag in the legacy WebRtcAudioManager.
            Log.w(TAG, "External OpenSLES ADM not implemented yet.");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        }

        // Set audio record error callbacks.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback =
                new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                    @Override
                    public void onWebRtcAudioRecordInitError(String errorMessage) {
                        Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioRecordStartError(
                            JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                        Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioRecordError(String errorMessage) {
                        Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
                    }
                };

        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback =
                new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                    @Override
                    public void onWebRtcAudioTrackInitError(String errorMessage) {
                        Log.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackStartError(
                            JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                        Log.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackError(String errorMessage) {
                        Log.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
                    }
                };


        // Both disable flags are statically true, so the module records stereo from the MIC source
        // with the hardware echo canceller and noise suppressor turned off. Errors are only logged
        // by the two callbacks above.
        return JavaAudioDeviceModule.builder(this.appContext)
                .setUseStereoInput(true)
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setUseHardwareAcousticEchoCanceler(!peerConnectionParameters.disableBuiltInAEC)
                .setUseHardwareNoiseSuppressor(!peerConnectionParameters.disableBuiltInNS)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .createAudioDeviceModule();
    }

    /**
     * Only IDLE and OFFHOOK are acted on. For an incoming call, RINGING changes nothing, OFFHOOK
     * destroys the bridge, and the next IDLE builds a fresh one with the current micMuted. An IDLE
     * that arrives before a session exists does nothing.
     */
    public synchronized void phoneStateChange(int callState){

        if(callState==TelephonyManager.CALL_STATE_IDLE){
            Log.i(TAG ,"PHONE IDLE");

            if(this.audioBridgeManager==null && this.sessionHandle != null){
                this.audioBridgeManager =new AudioBridgeManager(myWebView, parentActivity, sessionHandle, roomPin,chatId,ttid,userId,isProf,noListenOnly,micMuted,adm);
            }else {
                Log.v(TAG, "Audiobridge already available, ignoring");
            }

        }else if(callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            Log.i(TAG ,"PHONE OFFHOOK");

            if(this.audioBridgeManager != null) {
                this.audioBridgeManager.onDestroy();
                this.audioBridgeManager = null;
            }else{
                Log.v(TAG, "Audiobridge already disconnected, ignoring");
            }

        }
    }

    /**
     * The listener forwards the state to the executor instead of handling it on the thread that
     * delivered the callback.
     */
    private class PhoneStateChangeListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            executor.execute(() -> {
                phoneStateChange(state);
            });
        }
    }

    /**
     * These are fixed settings that createJavaAudioDevice reads; nothing here changes them at
     * runtime.
     */
    private static class peerConnectionParameters {
        static Boolean useOpenSLES = false;
        static Boolean disableBuiltInAEC = true;
        static Boolean disableBuiltInNS = true;

    }


    /**
     * WebView calls these methods on its own background thread, not the UI thread, which is why
     * initApp posts initJanus with runOnUiThread.
     */
    private class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * The integer flags count as true only when they are greater than zero, so 0 or a negative
         * value gives false. All fields are assigned before initJanus is posted so the session and
         * the later bridge see them.
         */
        @JavascriptInterface
        public void initApp(String baseURL, int ttid, String roomPin, int userId ,int isProf,String chatId, String[] iceServers, String iceTransportPolicy, int listenOnly){
            // init janus signalling
            VCManager.this.baseURL = baseURL;
            VCManager.this.ttid = ttid;
            VCManager.this.roomPin = roomPin;
            VCManager.this.userId = userId;
            VCManager.this.isProf = (isProf>0);
            VCManager.this.chatId = chatId;

            VCManager.this.noListenOnly = (listenOnly>0);
            VCManager.this.iceTransportPolicy = iceTransportPolicy;

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initJanus(iceServers, iceTransportPolicy);
                }
            });
        }
        /**
         * This does nothing until initApp has created a session, and it reuses the policy stored
         * by initApp.
         */
        @JavascriptInterface
        public void setIceServers(String[] iceServers){
            if(sessionHandle != null) {
                sessionHandle.setIceServers(iceServers, iceTransportPolicy);
            }
        }
        /**
         * Any existing publisher is reused, so it keeps the parameters it was created with.
         */
        @JavascriptInterface
        public void startScreenPublish(){
            if(screenPublisher == null) {
                createScreenPublisher();
            }
            screenPublisher.startScreenShare();
        }
        /**
         * The old publisher is destroyed so the no-argument overload creates a new one from the
         * values just stored.
         */
        @JavascriptInterface
        public void startScreenPublish(String baseURL, int ttid, String roomPin, int userId ,int isProf,String chatId){

            VCManager.this.baseURL = baseURL;
            VCManager.this.ttid = ttid;
            VCManager.this.roomPin = roomPin;
            VCManager.this.userId = userId;
            VCManager.this.isProf = (isProf>0);
            VCManager.this.chatId = chatId;

            if(screenPublisher != null) {
                screenPublisher.onDestroy();
                screenPublisher = null;
            }
            startScreenPublish();
        }
        /**
         * A stop is sent only while the publisher reports a share in progress.
         */
        @JavascriptInterface
        public void stopScreenPublish(){
            if(screenPublisher != null && screenPublisher.screenShared) {
                screenPublisher.stopScreenShare();
            }
        }

        /**
         * The flag and the live bridge change under the same lock as bridge creation. With no
         * bridge present, the flag alone carries the change to the next bridge.
         */
        @JavascriptInterface
        public void unmuteMic(){
            synchronized (VCManager.this) {
                if(audioBridgeManager!=null){
                    audioBridgeManager.enableMic();
                }
                micMuted = false;
            }
            WebRtcAudioUtils.logAudioState(TAG,appContext,audioManager);

        }

        /**
         * As with unmuting, the flag is set even with no bridge, so a bridge rebuilt later starts
         * muted.
         */
        @JavascriptInterface
        public void muteMic(){
            synchronized (VCManager.this) {
                if(audioBridgeManager!=null){
                    audioBridgeManager.disableMic();
                }
                micMuted = true;
            }
            WebRtcAudioUtils.logAudioState(TAG,appContext,audioManager);

        }

        /**
         * Any positive state enables it. With no bridge the call is dropped, and unlike the mic
         * state it is not remembered for the next bridge.
         */
        @JavascriptInterface
        public void setCrAudio(int state){
            if(audioBridgeManager!=null){
                audioBridgeManager.setCrAudio(state>0);
            }
        }

        @JavascriptInterface
        public void toastChatMessage(String message){
            Toast.makeText(appContext,message,Toast.LENGTH_SHORT).show();
        }

        /**
         * The page always receives the constant 1 from this call.
         */
        @JavascriptInterface
        public int getApiVersion(){
            return 1;
        }

    }


}
