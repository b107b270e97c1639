/*
 * Publishes the device screen as a video-only stream into a Janus videoroom. startScreenShare
 * starts the foreground service and asks the user for capture permission. onActivityResult, which
 * the host activity must forward, then builds the capturer and video source, reports the start and
 * calls createWebrtcConnection. That call attaches the videoroom plugin and joins as publisher;
 * the "joined" event creates the offer and starts capture, and the local SDP goes out in a
 * "configure" request. Failures retry through a shared counter or end in stopScreenShare, which
 * the projection callback and the service stop broadcast also reach.
 */
package com.privitia.vclib.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;

public class ScreenPublisher {
    private static final String TAG = "SCREEN-PUBLISHER";
    /**
     * The host activity must pass results for this code to onActivityResult; any other request
     * code is only logged there.
     */
    public static final int REQUEST_CODE = 5899;
    private Context appContext;
    private Activity parentActivity;
    private String roomPin;
    private Integer roomId, userId;
    private Boolean isProf;
    private String chatId;
    /**
     * Static, so every instance captures at 1280x720; both values go to startCapture together with
     * a frame rate of 10.
     */
    private static int videoWidth = 1280;
    private static int videoHeight = 720;
    private JanusSession sessionHandle;
    private JanusPluginHandle videoRoomPlugin;
    /**
     * True from startScreenShare until stopScreenShare. Retry, ICE and event callbacks check it so
     * that a callback arriving after a stop does not reconnect.
     */
    public Boolean screenShared;
    private ScreenPublishEvents screenPublishEvents;
    /**
     * Static single thread shared by all instances, so retries, ICE handling and createOffer
     * failures run one at a time. The 2-second retry sleep also delays every task queued behind
     * it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ScreenCapturerAndroid screenSource = null;
    private VideoSource screenVideoSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Keeps a later "joined" event, after a reconnect, from calling startCapture a second time.
     * stopScreenShare clears it.
     */
    private boolean captureStarted = false;
    /**
     * Incremented by both the join path and the configure path and never reset in this class, so
     * five failures in total end the share.
     */
    private Integer NwErrorCount = 0;
    private MediaProjectionManager mProjectionManager;
    private MediaProjectionCallback mMediaProjectionCallback;

    public ScreenPublisher(Activity parent, JanusSession session, String roomPin, String chatId,
                            Integer roomId, Integer userId, Boolean isProf, ScreenPublishEvents screenPublishEvents) {
        this.sessionHandle = session;
        this.appContext = parent.getApplicationContext();
        this.parentActivity = parent;
        this.roomPin = roomPin;
        this.roomId = roomId;
        this.userId = userId;
        this.isProf = isProf;
        this.chatId = chatId;
        this.screenPublishEvents = screenPublishEvents;
        // Lets the service's stop action end the share from outside the activity. onDestroy must
        // undo this registration.
        this.appContext.registerReceiver(broadcastReceiver, new IntentFilter(
                FGService.ACTION_STOP));
        this.screenShared = false;
    }

    /**
     * Stops an active share before unregistering the receiver. A second call would unregister an
     * already removed receiver, which Android rejects with an exception.
     */
    public void onDestroy() {
        if (screenShared) {
            stopScreenShare();
        }
        appContext.unregisterReceiver(broadcastReceiver);
    }

    /**
     * ScreenCapturerAndroid receives this callback, so a projection ended by the system or the
     * user also tears down the stream and the service.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.v(TAG, "Stop Called");
            ScreenPublisher.this.stopScreenShare();
        }
    }

    /**
     * The foreground service starts before the permission dialog, so it is already running when
     * onActivityResult obtains the projection. The flag is set first, which lets a denial go
     * through the normal stopScreenShare path.
     */
    public void startScreenShare() {
        screenShared = true;
        if (mProjectionManager == null) {
            mProjectionManager = (MediaProjectionManager) appContext.getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
        }
        startFGService();
        Log.v("StartScreenShare", "Starting activity for result, createScreenCaptureIntent");
        parentActivity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    /**
     * Each resource is released only if it exists, and each field is nulled so a repeated call
     * skips it. The stop event, the service stop and the toast still run on every call, including
     * after a denied permission.
     */
    public void stopScreenShare() {
        screenShared = false;
        if (this.videoRoomPlugin != null) {
            this.videoRoomPlugin.detach(false);
            this.videoRoomPlugin = null;
        }
        if (this.screenSource != null) {
            this.screenSource.stopCapture();
            this.screenSource.dispose();
            this.screenSource = null;
        }
        captureStarted = false;
        if (this.surfaceTextureHelper != null) {
            this.surfaceTextureHelper.dispose();
            this.surfaceTextureHelper = null;
        }
        screenPublishEvents.onScreenShareStop();
        stopFGService();
        showToastMessage("Screen streaming stopped");
    }

    /**
     * Order matters here. The capturer is created first, the start is reported, then the texture
     * helper and video source are built and the capturer is initialized. Only after that does
     * createWebrtcConnection run, because the offer made on "joined" needs screenVideoSource.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode != Activity.RESULT_OK) {
                    showToastMessage("Screen streaming: Permission Denied");
                    stopScreenShare();
                    return;
                }
                if (mMediaProjectionCallback == null) {
                    mMediaProjectionCallback = new MediaProjectionCallback();
                }
                // stopScreenShare nulls the capturer, so a fresh one is built for each share from
                // this result's Intent.
                if (screenSource == null) {
                    screenSource = new ScreenCapturerAndroid(data, mMediaProjectionCallback);
                }
                // AudioPlaybackCaptureConfiguration needs API 29. The config matches media,
                // unknown and game usages and is handed to the listener, which records system
                // audio. Below API 29 the listener gets null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaProjection mpr = mProjectionManager.getMediaProjection(resultCode, data);
                    AudioPlaybackCaptureConfiguration config = new
                            AudioPlaybackCaptureConfiguration.Builder(mpr)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .build();
                    screenPublishEvents.onScreenShareStart(config);
                    showToastMessage("Sharing Screen and System Audio...");
                } else {
                    screenPublishEvents.onScreenShareStart(null);
                    showToastMessage("Screen share started.\nSystem audio not shared below Android 10.");
                }
                EglBase.Context eglContext = EglUtils.getRootEglBaseContext();
                // A null EGL context is only logged, and setup goes on with it.
                if (eglContext == null) {
                    Log.v(TAG, "Got null eglContext");
                }
                // The helper's thread receives the captured frames, and stopScreenShare disposes
                // of it.
                surfaceTextureHelper = SurfaceTextureHelper.create("ScreenCaptureThread", eglContext);
                if (surfaceTextureHelper == null) {
                    Log.v(TAG, "Got null surfaceTextureHelper");
                }
                // The capturer's screencast flag is passed to the factory, so the source is
                // created as a screencast source.
                this.screenVideoSource = this.sessionHandle.pcFactory.createVideoSource(screenSource.isScreencast());
                // Connects the capturer's frames to the video source's observer. This must happen
                // before startCapture runs in the "joined" handler.
                screenSource.initialize(surfaceTextureHelper, appContext, screenVideoSource.getCapturerObserver());
                createWebrtcConnection();
                break;
            default:
                Log.e(TAG, "Unknown request code: " + requestCode);
                break;
        }
    }

    /**
     * Callbacks can arrive on non-UI threads, so the toast is posted to the activity's UI thread.
     * Any exception from posting is ignored.
     */
    private void showToastMessage(String msg) {
        if (parentActivity == null || appContext == null) {
            return;
        }
        try {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Each call attaches a new videoroom handle, and initPublisher detaches the one it replaces.
     * The plugin events below drive the rest of the publish sequence.
     */
    public void createWebrtcConnection() {
        initPublisher(new JsonResponseHandler() {
                          @Override
                          public void onSuccess(JSONObject data) {
                              Log.v(TAG, "@initPublisher Success");
                          }

                          @Override
                          public void onError(String error) {
                              Log.v(TAG, "@initPublisher:error , error=" + error);
                              NwErrorCount++;
                              // Worked example: failures 1 to 4 show "Retrying (n/5)" and
                              // reconnect on the executor after 2 seconds, provided the share is
                              // still active. The fifth failure, or any failure after a stop, ends
                              // the share.
                              if (NwErrorCount < 5 && screenShared) {
                                  showToastMessage("Screen streaming: Network connection failed...Retrying (" + NwErrorCount + "/5)");
                                  executor.execute(() -> {
                                      try {
                                          Thread.sleep(2000);
                                      } catch (Exception e) {
                                      }
                                      if (screenShared) {
                                          createWebrtcConnection();
                                      }
                                  });
                              } else {
                                  stopScreenShare();
                              }

                          }
                      },
                new JanusPluginEvents() {
                    @Override
                    public void onIceConnected(JanusPluginHandle plugin) {

                    }

                    @Override
                    public void onDetached(JanusPluginHandle plugin) {
                        // The handle is cleared only if the detached one is still the current one.
                        // A replaced handle detaching late therefore cannot wipe out its
                        // successor.
                        if (videoRoomPlugin == plugin) {
                            videoRoomPlugin = null;
                        }
                    }

                    @Override
                    public void onWebrtcState(JanusPluginHandle plugin, Boolean isConnected) {
                        Log.v(TAG, "@onWebrtcState state=" + isConnected);
                        // State changes after a stop are not reported to the listener.
                        if (screenShared) {
                            screenPublishEvents.onConnectionChange(isConnected);
                            showToastMessage("Screen streaming " + (isConnected ? "started" : "stopped"));
                        }
                    }


                    @Override
                    public void onMediaState(JanusPluginHandle videoroomPlugin, Boolean isReceiving,
                                             JanusSession.MediaType type) {
                        Log.v(TAG, "@onMediaState state=" + isReceiving);
                    }

                    @Override
                    public void onLocalSDP(JanusPluginHandle plugin, String sdp, Boolean isOffer, Boolean restart) {
                        Log.v(TAG, "@publishLocalSDP,local SDP=" + sdp);
                        Long ts = System.currentTimeMillis();
                        // For room 12, user 34 and a prof user this gives
                        // "12_34_2_desktop_hires-16:9_" followed by the current epoch
                        // milliseconds. The name is sent as the recording filename.
                        String streamName = roomId + "_" + userId + "_"
                                + (isProf ? "2" : "6") + "_desktop_hires-16:9_" + ts;
                        configureStream(sdp, isProf, streamName, restart, new JsonResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                Log.v(TAG, "@configureStream:success");

                            }

                            @Override
                            public void onError(String error) {
                                NwErrorCount++;
                                // Unlike the join path, a configure failure reconnects at once,
                                // with no delay and no toast. It still counts toward the same
                                // limit of five.
                                if (NwErrorCount < 5 && screenShared) {
                                    createWebrtcConnection();
                                } else {
                                    stopScreenShare();
                                }
                            }
                        });
                    }

                    @Override
                    public void onRemoteSDP(JanusPluginHandle plugin, String sdp, Boolean isOffer) {
                        Log.v(TAG, "@onRemoteSDP sdp=" + sdp);

                    }

                    @Override
                    public void onSlowLink(JanusPluginHandle pluginHandle) {

                    }

                    @Override
                    public void onIceDisconnected(JanusPluginHandle pluginHandle) {
                        if (screenShared) {
                            showToastMessage("Screen streaming: Network disconnected!");
                        }
                    }

                    @Override
                    public void onIceConnectionFailed(JanusPluginHandle pluginHandle) {
                        // Runs on the executor so the check of videoRoomPlugin is serialized with
                        // the retries. A failure reported by a handle that has since been replaced
                        // is ignored.
                        executor.execute(() -> {
                            // With no live plugin, a new connection is built; otherwise ICE is
                            // restarted on the current handle if it is the one that failed, which
                            // leads back to onLocalSDP with restart set.
                            JanusPluginHandle current = videoRoomPlugin;
                            if (!screenShared || current == null || current.ended) {
                                videoRoomPlugin = null;
                                if (screenShared) {
                                    createWebrtcConnection();
                                }
                            } else if (current == pluginHandle) {
                                current.doIceRestart();
                            }
                        });
                    }

                    @Override
                    public void onEvent(JanusPluginHandle plugin, JSONObject event) {
                        Log.v(TAG, "Got event on plugin: " + event);
                        try {
                            // Expects data.videoroom in the event. An event without those keys
                            // throws, and the catch below only logs it.
                            String eventName = event.getJSONObject("data").getString("videoroom");
                            Log.v(TAG, "eventName= " + eventName);
                            if (eventName.equals("joined")) {
                                // Joined as publisher: send the offer and start capturing the screen
                                PCMediaOptions mediaOptions = new PCMediaOptions(false, true, false,
                                        false);
                                // The offer carries screenVideoSource. If creating it fails, the
                                // share is stopped on the executor unless it is already inactive.
                                videoRoomPlugin.createOffer(mediaOptions, screenVideoSource, false, null,
                                        true, new JsonResponseHandler() {
                                            @Override
                                            public void onError(String error) {
                                                Log.v(TAG, "@createOffer:error , error=" + error);
                                                executor.execute(() -> {
                                                    if (screenShared) {
                                                        stopScreenShare();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onSuccess(JSONObject response) {
                                            }
                                        });

                                // The capture resolution and 10 fps are fixed here, and the frames
                                // reach the source initialized in onActivityResult.
                                if (!captureStarted) {
                                    screenSource.startCapture(videoWidth, videoHeight, 10);
                                    captureStarted = true;
                                }
                            }
                        } catch (Exception e) {
                            Log.v(TAG, "@OnEvent Exception: " + e.toString());
                            e.printStackTrace();
                        }
                    }

                });

    }

    /**
     * Attach, then store the new handle, then join the room. Attach errors, join errors and
     * exceptions all arrive at publishResp.onError, which drives the retry logic in
     * createWebrtcConnection.
     */
    private void initPublisher(JsonResponseHandler publishResp, JanusPluginEvents events) {
        this.sessionHandle.attachPlugin("janus.plugin.videoroom", new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Log.v(TAG, "@attachPlugin:success,response=" + response);
                    JanusPluginHandle previousPlugin = videoRoomPlugin;
                    // The new handle is stored before the old one is detached. When the old one's
                    // onDetached fires, it no longer matches videoRoomPlugin and leaves the new
                    // handle in place.
                    videoRoomPlugin = sessionHandle.getPlugin(response.getString("id"));
                    if (previousPlugin != null && previousPlugin != videoRoomPlugin) {
                        previousPlugin.detach(false);
                    }
                    joinVideoRoom(new JsonResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.v(TAG, "@joinVideoRoom:success response=" + response.toString());
                            publishResp.onSuccess(response);
                        }

                        @Override
                        public void onError(String error) {
                            Log.v(TAG, "@joinVideoRoom:onError error =" + error.toString());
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

    /**
     * Sends a publisher "join" for roomId with the pin. The display field is a JSON object
     * serialized to a string, carrying the user, chat, stream type, resolution and a millisecond
     * timestamp. A JSON error is reported through handler.onError instead of being thrown.
     */
    private void joinVideoRoom(JsonResponseHandler handler) {
        JSONObject msg = new JSONObject();
        try {
            JSONObject display = new JSONObject();
            display.put("userId", this.userId);
            // The same "2"/"6" value is built into the stream name in onLocalSDP.
            display.put("userType", this.isProf ? "2" : "6");
            display.put("chatId", this.chatId);
            display.put("streamType", "desktop");
            display.put("resolution", "hires-16:9");
            display.put("timestamp", System.currentTimeMillis());
            JSONObject body = new JSONObject();
            body.put("request", "join");
            body.put("room", this.roomId);
            body.put("pin", this.roomPin);
            body.put("ptype", "publisher");
            body.put("display", display.toString());
            msg.put("message", body);
            videoRoomPlugin.sendMessage(body, null, false, handler);
        } catch (Exception e) {
            handler.onError("attachPlugin failed: " + e.toString());
        }
    }

    /**
     * Sends the local SDP with a "configure" request for video only. Recording is turned on only
     * for a prof user.
     */
    private void configureStream(String sdp, Boolean isProf, String streamName, Boolean isIceRestart,
                                 JsonResponseHandler configureResp) {
        try {
            JSONObject body = new JSONObject();
            body.put("request", "configure");
            body.put("record", isProf);
            body.put("audio", false);
            body.put("video", true);
            body.put("filename", streamName);
            // The restart key is added only for an ICE restart, so ordinary configures leave it
            // out.
            if (isIceRestart)
                body.put("restart", isIceRestart);

            this.videoRoomPlugin.sendMessage(body, sdp, true, new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Reports success with null, so callers get no data from the server response.
                    configureResp.onSuccess(null);
                }

                @Override
                public void onError(String error) {
                    configureResp.onError(error);
                }
            });
        } catch (Exception e) {
            configureResp.onError(e.toString());
        }
    }

    //Service related
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for ACTION_STOP. Receiving it calls stopScreenShare,
            // which also sends the stop intent to the service.
            if (intent.getAction().equals(FGService.ACTION_STOP)) {
                stopScreenShare();
            }
        }
    };

    public void startFGService() {
        // Below Android O no service is started, so stopFGService likewise does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent startIntent = new Intent(parentActivity, FGService.class);
            startIntent.putExtra("inputExtra", "Screen Broadcast Service");
            appContext.startForegroundService(startIntent);
        }
    }

    public void stopFGService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent stopIntent = new Intent(parentActivity, FGService.class);
            // The stop reaches the service as a start intent carrying ACTION_STOP, sent through
            // startForegroundService rather than stopService.
            stopIntent.setAction(FGService.ACTION_STOP);
            appContext.startForegroundService(stopIntent);
        }
    }

}
