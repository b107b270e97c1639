/*
 * Connects the device microphone to a Janus audiobridge room over WebRTC and reports the
 * connection state to a page in a WebView. The constructor calls createWebrtcConnection, which
 * detaches old handles, attaches a new plugin handle through the shared JanusSession and creates
 * an offer with the local mic source. When the local SDP arrives, a first offer becomes a join and
 * an ICE-restart offer becomes a configure. Failures retry after 500 ms on one shared background
 * thread, and an ICE connect promotes the pending handle. Changes to the mic, screen audio and
 * cr_audio either flip flags or rebuild the connection when listen-only status must change.
 */
package com.privitia.vclib.core;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.MediaConstraints;
import org.webrtc.audio.JavaAudioDeviceModule;

public class AudioBridgeManager {
    private static final String TAG = "AUDIOBRIDGE";
    /**
     * Static, so all instances share one background thread, and queued retries run one after
     * another off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context appContext;
    private final Activity parentActivity;
    private final String roomPin;
    private final Integer roomId;
    private final Boolean isProf;
    private final WebView myWebView;
    private final Boolean noListenOnly;
    /**
     * Incremented on each failed attach or offer and shown in the retry toast; the code here never
     * resets it.
     */
    private Integer NwErrorCount = 0;
    private JanusSession sessionHandle;
    /**
     * Set by onDestroy; once it is true, the ICE callbacks and configure retries stop acting and
     * initABConnection attaches nothing.
     */
    private Boolean ended;
    /**
     * Sent as cr_audio in each join; setCrAudio changes it and detaches the active handle.
     */
    private Boolean crAudio;
    private AudioSource localMic;
    /**
     * The pending handle is the one being negotiated; audioBridgePlugin is the one whose ICE has
     * connected.
     */
    private JanusPluginHandle pendingAudioBridgePlugin, audioBridgePlugin;
    private AudioPlaybackCaptureConfiguration screenAudioConfig;
    /**
     * Blocks overlapping rebuilds; it is cleared when the attach and offer attempt reports success
     * or error.
     */
    private Boolean creatingNewConnection = false;
    private JavaAudioDeviceModule adm;
    private Boolean muted;
    /**
     * Starts from the constructor rule below; screen sharing can turn it off for a while.
     */
    private Boolean listenOnly;

    // roomPin, chatId and userId were named token, turnServer and sessionId.
    public AudioBridgeManager(WebView wb, Activity activity, JanusSession mySession,
                              String roomPin, String chatId, Integer roomId, Integer userId,
                              Boolean isProf,
                              Boolean noListenOnly,
                              Boolean muted,
                              JavaAudioDeviceModule adm
    ) {
        this.sessionHandle = mySession;
        this.ended = false;
        this.myWebView = wb;
        this.appContext = activity.getApplicationContext();
        this.parentActivity = activity;
        this.roomPin = roomPin;
        this.roomId = roomId;
        this.isProf = isProf;
        this.muted = muted;
        this.crAudio = false;
        // Example: a student with noListenOnly false gets true; a professor, or any user with
        // noListenOnly true, gets false.
        this.listenOnly = !noListenOnly && !isProf;
        this.adm = adm;
        this.noListenOnly = noListenOnly;
        createWebrtcConnection();
    }

    private void createWebrtcConnection() {
        Log.v(TAG, "@createWebrtcConnection, creatingNewConnection=" + creatingNewConnection);
        // A rebuild already in progress absorbs repeated triggers such as several retries or ICE
        // failures.
        if (creatingNewConnection) return;
        creatingNewConnection = true;
        // Detach errors are swallowed so a new connection is still attempted.
        try {
            if (audioBridgePlugin != null) {
                audioBridgePlugin.detach(false);
                audioBridgePlugin = null;
            }
            if (pendingAudioBridgePlugin != null) {
                pendingAudioBridgePlugin.detach(false);
                pendingAudioBridgePlugin = null;
            }
        } catch (Exception e) {
        }
        // A new handle is built in pendingAudioBridgePlugin and promoted to audioBridgePlugin only once
        // ICE connects, so audio keeps flowing on the old handle during a switch.
        initABConnection(new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.v(TAG, "@initABConnection Success");
                creatingNewConnection = false;
            }

            @Override
            public void onError(String error) {
                creatingNewConnection = false;
                Log.v(TAG, "@initABConnection:error , error=" + error);
                // Retry path: count the failure, tell the user, wait 500 ms on the executor, then
                // rebuild from scratch.
                NwErrorCount += 1;
                showToastMessage("Audio Service: Network connection failed...Retrying (" + NwErrorCount + ")");
                executor.execute(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    createWebrtcConnection();
                });
            }
        }, new JanusPluginEvents() {
            @Override
            public void onDetached(JanusPluginHandle pluginHandle) {
                Log.w(TAG, "Detached");
                // Clears whichever field held the detached handle, so neither keeps pointing at
                // it.
                if (pendingAudioBridgePlugin == pluginHandle) {
                    pendingAudioBridgePlugin = null;
                }
                if (audioBridgePlugin == pluginHandle) {
                    audioBridgePlugin = null;
                }
            }

            @Override
            public void onWebrtcState(JanusPluginHandle pluginHandle, Boolean state) {
                Log.v(TAG, "@onWebrtcState state=" + state);
                // Nothing reaches the page after onDestroy or when there is no WebView;
                // evaluateJavascript runs on the WebView's thread via post.
                if (!ended && myWebView != null) {
                    myWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The && guard turns the call into a no-op when the page has not
                            // defined connectionUpdate.
                            String cmd = state
                                    ? "window.PrivitiaWebApp.audiobridge.connectionUpdate && window.PrivitiaWebApp.audiobridge.connectionUpdate(true);"
                                    : "window.PrivitiaWebApp.audiobridge.connectionUpdate && window.PrivitiaWebApp.audiobridge.connectionUpdate(false);";
                            try {
                                myWebView.evaluateJavascript(
                                        cmd, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                            }
                                        });
                            } catch (Exception e) {
                            }
                        }
                    });
                    showToastMessage("Audio " + (state ? "connected" : "disconnected"));
                }
            }

            @Override
            public void onMediaState(JanusPluginHandle pluginHandle, Boolean receiving, JanusSession.MediaType type) {
                Log.v(TAG, "@onMediaState state=" + receiving);
            }

            @Override
            public void onLocalSDP(JanusPluginHandle pluginHandle, String sdp, Boolean offer,
                                   Boolean restart) {
                Log.v(TAG, "@publishLocalSDP, isOffer=" + offer + ", iceRestart=" + restart + ", local SDP=" + sdp);
                // A first offer joins the room with its SDP; an ICE-restart offer is sent as a
                // configure with restart on the same handle.
                if (!restart) {
                    joinAudioBridge(new JsonResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            Log.v(TAG, "@joinAudioBridge:success response=" + data.toString());
                        }

                        @Override
                        public void onError(String error) {
                            Log.v(TAG, "@joinAudioBridge:onError error =" + error);
                        }
                    }, sdp);
                } else {
                    configureStream(pluginHandle, sdp, restart, new JsonResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            Log.v(TAG, "@configureStream:success");
                        }

                        @Override
                        public void onError(String error) {
                            // If the restart configure fails, the whole connection is rebuilt
                            // after 500 ms unless the manager has ended.
                            if (!ended) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                        } catch (Exception e) {
                                        }
                                        createWebrtcConnection();
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onRemoteSDP(JanusPluginHandle pluginHandle, String sdp, Boolean offer) {
                Log.v(TAG, "@onRemoteSDP sdp=" + sdp);
            }

            @Override
            public void onIceConnected(JanusPluginHandle pluginHandle) {
                if (!ended) {
                    // Both handles set means this is a switch: the old handle is detached now that
                    // the new one carries audio.
                    if (pendingAudioBridgePlugin != null && audioBridgePlugin != null) {
                        Log.v(TAG, "Detaching audioBridgePlugin");
                        audioBridgePlugin.detach(true);
                    }
                    // When ICE reconnects on the active handle after a restart, pending is null
                    // and the fields stay as they are.
                    if (pendingAudioBridgePlugin != null) {
                    	audioBridgePlugin = pendingAudioBridgePlugin;
                        pendingAudioBridgePlugin = null;
                    }
                    // Each connect reasserts audio focus and mode, and starts or stops screen
                    // audio.
                    fixAudioMode();
                    if (myWebView != null) {
                        myWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    myWebView.evaluateJavascript("window.PrivitiaWebApp.audiobridge.connectionUpdate && window.PrivitiaWebApp.audiobridge.connectionUpdate(true);", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onIceDisconnected(JanusPluginHandle pluginHandle) {
                if (!ended) {
                    if (myWebView != null) {
                        myWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    myWebView.evaluateJavascript("window.PrivitiaWebApp.audiobridge.connectionUpdate && window.PrivitiaWebApp.audiobridge.connectionUpdate(false);", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                    showToastMessage("Audio: Network disconnected!");
                }
            }

            @Override
            public void onIceConnectionFailed(JanusPluginHandle pluginHandle) {
                if (!ended) {
                    // Runs on the executor: a live handle tries an ICE restart, and an ended
                    // handle gets a brand-new connection.
                    executor.execute(() -> {
                        if (!pluginHandle.ended) {
                            pluginHandle.doIceRestart();
                        } else {
                            Log.v(TAG, "@onIceConnectionFailed, starting new connection");
                            createWebrtcConnection();
                        }
                    });
                }
            }

            @Override
            public void onEvent(JanusPluginHandle pluginHandle, JSONObject eventObj) {
                Log.v(TAG, "Got event on plugin: " + eventObj);
                try {
                    // The audiobridge event name is only logged; a payload without data lands in
                    // the catch.
                    String event = eventObj.getJSONObject("data").getString("audiobridge");
                    Log.v(TAG, "eventName= " + event);
                } catch (Exception e) {
                    Log.v(TAG, "@OnEvent Exception: " + e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onSlowLink(JanusPluginHandle pluginHandle) {

            }
        });
    }

    private void initABConnection(JsonResponseHandler publishResp, JanusPluginEvents events) {
        Log.v(TAG, "@initABconnection");
        // Nothing is attached once the session is cleared or onDestroy has run.
        if (sessionHandle != null && !ended) {
            // The mic source is made once and reused by every rebuild.
            if (localMic == null) {
                localMic = sessionHandle.pcFactory.createAudioSource(new MediaConstraints());
            }
            sessionHandle.attachPlugin("janus.plugin.audiobridge", new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject data) {
                    try {
                        Log.v(TAG, "@attachPlugin:success,response=" + data);
                        String id = data.getString("id");
                        // The new handle waits as pending while audioBridgePlugin keeps serving
                        // audio until ICE connects.
                        pendingAudioBridgePlugin = sessionHandle.getPlugin(id);
                        PCMediaOptions pcMediaOptions = new PCMediaOptions(true, false,
                                true, false);
                        // A muted user has the device mic muted before the offer, so no local
                        // audio is captured.
                        if (muted) {
                            adm.setMicrophoneMute(true);
                        }
                        pendingAudioBridgePlugin.createOffer(pcMediaOptions,
                                null, true, localMic, false,
                                new JsonResponseHandler() {
                                    @Override
                                    public void onSuccess(JSONObject data) {
                                        // Only completion is signalled; no data is passed on.
                                        publishResp.onSuccess(null);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        publishResp.onError(error);
                                    }
                                });
                    } catch (Exception e) {
                        publishResp.onError(e.toString());
                    }
                }

                @Override
                public void onError(String error) {
                    publishResp.onError(error);
                }
            }, events);
        }
    }

    private void joinAudioBridge(JsonResponseHandler handler, String offerSDP) {
        Log.v(TAG, "@joinAudioBridge");
        JSONObject message = new JSONObject();
        try {
            JSONObject joinMessage = new JSONObject();
            joinMessage.put("request", "join");
            joinMessage.put("room", roomId);
            joinMessage.put("pin", roomPin);
            // Example: a muted listen-only student sends true; the same student unmuted sends
            // false and joins as a speaker; a professor always sends false.
            joinMessage.put("listenonly", listenOnly && muted);
            // The server-side muted flag is sent as false; local muting happens through the audio
            // device module instead.
            joinMessage.put("muted", false);
            joinMessage.put("quality", 4);
            joinMessage.put("cr_audio", crAudio);
            joinMessage.put("user_type", isProf ? "professor" : "student");
            message.put("message", joinMessage);
            // The join goes out on the pending handle with the offer SDP attached.
            pendingAudioBridgePlugin.sendMessage(joinMessage, offerSDP, true,
                    handler);
        } catch (Exception e) {
            // JSON or send exceptions are reported to the handler instead of being thrown.
            handler.onError("attachPlugin failed: " + e.toString());
        }
    }

    private void configureStream(JanusPluginHandle pluginHandle, String offerSDP,
                                 Boolean iceRestart, JsonResponseHandler configureResp) {
        Log.v(TAG, "@configureStream iceRestart=" + iceRestart + ", offerSDP=" + offerSDP);
        // A missing or ended handle fails at once, so the caller's error path starts a rebuild.
        if (pluginHandle == null || pluginHandle.ended) {
            configureResp.onError("Plugin Handle has ended");
            return;
        }
        try {
            JSONObject configureMessage = new JSONObject();
            configureMessage.put("request", "configure");
            // The restart key is added only when an ICE restart is requested.
            if (iceRestart) {
                configureMessage.put("restart", iceRestart);
            }
            pluginHandle.sendMessage(configureMessage, offerSDP, true,
                    new JsonResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            configureResp.onSuccess(null);
                        }

                        @Override
                        public void onError(String error) {
                            configureResp.onError(error);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Exception in configureStream" + e.getMessage());
            e.printStackTrace();
            configureResp.onError(e.toString());
        }
    }

    public void setCrAudio(Boolean enable) {
        // No-op when unchanged; otherwise the active handle is detached so the next join carries
        // the new cr_audio value. With no active handle nothing is detached; a join still to come
        // carries the new value.
        if (this.crAudio== enable) {
            return;
        }
        this.crAudio = enable;
        if (audioBridgePlugin != null) {
            audioBridgePlugin.detach(true);
        }
    }

    /**
     * Example: listenOnly true and muted true leads to muted false and a rebuild, so the next join
     * sends listenonly false. A listen-only user who is already unmuted only gets the device
     * unmute.
     */
    public void enableMic() {
        adm.setMicrophoneMute(false);
        if (listenOnly && muted) {
            muted = false;
            createWebrtcConnection();
        } else if (!listenOnly) {
            muted = false;
        }
    }

    /**
     * Mirrors enableMic: an unmuted listen-only user becoming muted rebuilds so the next join
     * sends listenonly true.
     */
    public void disableMic() {
        adm.setMicrophoneMute(true);
        if (listenOnly && !muted) {
            muted = true;
            createWebrtcConnection();
        } else if (!listenOnly) {
            muted = true;
        }
    }

    public void screenAudioShared(AudioPlaybackCaptureConfiguration screenAudioConfig,
                                  Boolean enable) {
        // Stored whether enabling or disabling; fixAudioMode later reads it to start or stop
        // capture.
        this.screenAudioConfig = screenAudioConfig;
        // Enabling while listen-only and muted drops listen-only and rebuilds, so the new join can
        // send audio.
        if (this.listenOnly && this.muted && enable) {
            this.listenOnly = false;
            createWebrtcConnection();
        } else if (!enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                adm.stopScreenAudio();
            }
            // Recomputes the constructor's default listen-only value to restore it after sharing.
            Boolean oldlistenOnly = !noListenOnly && !isProf;
            // A rebuild is needed only when the default is listen-only, the user is muted and
            // sharing had turned listen-only off.
            if (oldlistenOnly && this.muted && !this.listenOnly) {
                this.listenOnly = true;
                createWebrtcConnection();
            } else {
                this.listenOnly = oldlistenOnly;
            }
        }
        // On API 23 and up this starts screen audio when the stored config is non-null and stops
        // it when it is null.
        fixAudioMode();
    }

    /**
     * Drops the active handle and the session reference, then tells the page and the user that
     * audio is disconnected.
     */
    private void detachAudioBridge() {
        if (audioBridgePlugin != null) {
            audioBridgePlugin.detach(false);
            audioBridgePlugin = null;
        }
        sessionHandle = null;
        if (myWebView != null) {
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        myWebView.evaluateJavascript(
                                "window.PrivitiaWebApp.audioBridge && window.PrivitiaWebApp.audioBridge.audioBridgeDisconnected();",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                    } catch (Exception e) {
                    }
                }
            });
        }
        showToastMessage("Audio Disconnected");
    }

    public void onDestroy() {
        // Set first, so the ICE callbacks and configure retries that check it do nothing while the
        // handles are torn down.
        ended = true;
        try {
            if (audioBridgePlugin != null) {
                audioBridgePlugin.detach(false);
            }
            if (pendingAudioBridgePlugin != null) {
                pendingAudioBridgePlugin.detach(false);
            }
        } catch (Exception e) {
        }
        audioBridgePlugin = null;
        pendingAudioBridgePlugin = null;
        try {
            ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) {
        }
    }

    private void fixAudioMode() {
        // AudioManager changes and screen-audio start or stop run on the activity's UI thread.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AudioManager amanager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                // Requests full focus on the voice-call stream without a focus-change listener.
                amanager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                amanager.setMode(AudioManager.MODE_NORMAL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (screenAudioConfig != null) {
                        adm.startScreenAudio(screenAudioConfig);
                    } else {
                        adm.stopScreenAudio();
                    }
                }
            }
        });
    }

    private void showToastMessage(final String msg) {
        // Silently skipped when there is no activity or context to show the toast on.
        if (parentActivity == null || appContext == null) {
            return;
        }
        try {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, msg, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        } catch (Exception e) {
        }
    }
}
