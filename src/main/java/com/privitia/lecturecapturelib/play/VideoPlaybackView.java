/*
 * Wraps a DemoPlayer in a composite view that inflates its own layout, draws video onto a
 * SurfaceView and acts as the VideoControl behind the embedded VideoControllerView. The player is
 * built lazily: start() creates and prepares one through preparePlayer while playerNeedsPrepare is
 * set, and later calls only reposition and resume it. stop(), errors and audio-capability changes
 * release it and set the flag again. Seeking is split across methods: buttons and setters store a
 * target in curPosition, and seekLogic consumes it against the clip bounds startPosition and
 * endPosition. Player callbacks swap the buttons for a buffering spinner and pass errors, load
 * completion and usage events to the host.
 */
package com.privitia.lecturecapturelib.play;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.metadata.GeobMetadata;
import com.google.android.exoplayer.metadata.PrivMetadata;
import com.google.android.exoplayer.metadata.TxxxMetadata;
import com.google.android.exoplayer.util.Util;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.exoplayer.DashRendererBuilder;
import com.privitia.lecturecapturelib.exoplayer.DemoPlayer;
import com.privitia.lecturecapturelib.exoplayer.ExtractorRendererBuilder;
import com.privitia.lecturecapturelib.exoplayer.HlsRendererBuilder;
import com.privitia.lecturecapturelib.exoplayer.SmoothStreamingRendererBuilder;
import com.privitia.lecturecapturelib.exoplayer.SmoothStreamingTestMediaDrmCallback;
import com.privitia.lecturecapturelib.exoplayer.WidevineTestMediaDrmCallback;
import com.privitia.lecturecapturelib.models.EditingCoord;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Map;

public class VideoPlaybackView extends LinearLayout implements SurfaceHolder.Callback, VideoControl, MediaPlayer.OnPreparedListener, View.OnTouchListener, DemoPlayer.Listener, DemoPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener {

    /**
     * Receives the controller's request to move on to the next video; the view forwards it only
     * when a listener has been set.
     */
    public interface OnPlaylistListener {
        void playNextVideo();
    }

    /**
     * Host callbacks: onError and onLoadCompleted come from player events; saveContentUsage is
     * called by pause while playing, by both 10-second skips and by a speed change while playing;
     * setVideoUsageStartTime follows every start() and every speed change while playing.
     */
    public interface VideoPlaybackReady {
        void onError(Exception exc);

        void onLoadCompleted();

        void onPipBtnClick();

        void saveContentUsage();

        void setVideoUsageStartTime();
    }

    /**
     * Tolerance in ms for treating the playhead as being at the end in seekLogic: with a 60,000 ms
     * duration, any position from 59,800 to 60,200 counts as the end.
     */
    private static final int DELTA_TIME = 200;
    /**
     * Pending seek target in ms, consumed and reset to 0 by seekLogic, so 0 means nothing is
     * pending; getCurrentPosition also returns it while no player exists.
     */
    private int curPosition;
    /**
     * Whole seconds captured by stop() before release; integer division drops the fraction, so
     * 59,999 ms becomes 59.
     */
    public int curpos;
    public int duration;
    /**
     * Clip end in ms; zero or negative means there is no clip end, which changes the branch
     * seekLogic takes.
     */
    private int endPosition;
    private boolean isFullScreen;
    /**
     * Remembered so onStateChanged brings the PiP button back after buffering only when
     * ShowHidePipButton last showed it.
     */
    private boolean isPipVisible;
    private OnPlaylistListener listener;
    private VideoPlaybackReady playbackReadylistener;
    private DemoPlayer player;
    private VideoRatingControl ratingControl;
    private View shutterView;
    /**
     * Clip start in ms; seekLogic replaces it with the controller view's value whenever the two
     * differ.
     */
    private int startPosition;
    private SurfaceView surfaceView;
    private int toggleViews;
    private FrameLayout videoView;
    private static final String TAG = VideoPlaybackView.class.getSimpleName();
    /**
     * One manager for every instance: the static block makes it accept all cookies, and init
     * installs it as the process-wide default CookieHandler that java.net HTTP connections
     * consult.
     */
    private static final CookieManager defaultCookieManager = new CookieManager();
    public static final String CONTENT_ID_EXTRA = "content_id";
    public static final String CONTENT_TYPE_EXTRA = "content_type";
    /**
     * Values for setContentType; getRendererBuilder maps each one to a renderer builder and throws
     * IllegalStateException for any other value.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
    public static final int TYPE_HLS_LOCAL = 4;
    private static final int CHANGE_POSITION = 10;
    private Uri contentUri = Uri.EMPTY;
    private int contentType;
    private String contentId = "";
    /**
     * True while no usable player exists; start() uses it to choose between building a player and
     * resuming, and releasePlayer and onError set it back to true.
     */
    private boolean playerNeedsPrepare = true;
    LinearLayout linearLayout = null;
    /**
     * Spinner index of the active speed; 2 is 1.0x in the list built by init, and preparePlayer
     * resets it to 2 so each new player and the spinner agree.
     */
    int lastChosenSpeedPosition = 2;
    private Spinner spinner = null;
    private LinearLayout videoPlayPauseLayout = null;
    private ImageButton playBtn = null;
    private ImageButton pip = null;
    private ImageButton replay10 = null;
    private ImageButton forward10 = null;
    public VideoControllerView controllerView = null;
    private VideoFullScreenControl fullScreenController = null;
    private ProgressBar buffering = null;
    private View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VideoPlaybackView.this.doTogglePlayPause();
        }
    };
    /**
     * Leaves picture-in-picture handling to the host, so setPlaybackListener must have been called
     * before the button is pressed.
     */
    private View.OnClickListener pipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VideoPlaybackView.this.playbackReadylistener.onPipBtnClick();
        }
    };
    /**
     * Moves back 10 s, clamped at 0. For example, 25,000 ms becomes 15,000 and 4,500 becomes 0. A
     * result of 0 is not a pending target for seekLogic, so the listener seeks to 0 itself before
     * seekLogic's fallback branches run.
     */
    private View.OnClickListener replay10Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (VideoPlaybackView.this.player == null) {
                return;
            }
            int diff = VideoPlaybackView.this.getCurrentPosition() - 10000;
            if (diff <= 0) {
                diff = 0;
                // A released player still sets the flag, and in that case no seek is attempted,
                // since start() below builds a new player instead.
                if (!VideoPlaybackView.this.playerNeedsPrepare) {
                    VideoPlaybackView.this.seekTo(0);
                }
            }
            // Stored rather than sought directly: start() hands it to seekLogic, which seeks to it
            // if it is positive and then clears it.
            VideoPlaybackView.this.curPosition = diff;
            VideoPlaybackView.this.playbackReadylistener.saveContentUsage();
            VideoPlaybackView.this.start();
        }
    };
    /**
     * Skips ahead 10 s by storing a target and calling start(): from 25,000 ms the target is
     * 35,000. There is no upper clamp here; with a positive endPosition, seekLogic ignores a
     * target at or past it and seeks to startPosition instead.
     */
    private View.OnClickListener forward10Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (VideoPlaybackView.this.player == null) {
                return;
            }
            VideoPlaybackView.this.curPosition = VideoPlaybackView.this.getCurrentPosition() + 10000;
            VideoPlaybackView.this.playbackReadylistener.saveContentUsage();
            VideoPlaybackView.this.start();
        }
    };
    /**
     * Relays the controller's next-video request to the playlist listener, and drops it when none
     * is set.
     */
    private VideoControllerView.OnControlViewListener controlViewListener = new VideoControllerView.OnControlViewListener() {
        @Override
        public void playNextVideo() {
            if (VideoPlaybackView.this.listener != null) {
                VideoPlaybackView.this.listener.playNextVideo();
            }
        }
    };

    static {
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    /**
     * All three constructors pass to init, which builds the view tree and wires every listener.
     */
    public VideoPlaybackView(Context context) {
        super(context);
        init(context, null);
    }

    public VideoPlaybackView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, attr);
    }

    public VideoPlaybackView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        init(context, attr);
    }

    /**
     * Inflates the layout into this view, wires the buttons and the controller, builds the
     * seven-entry speed spinner and installs the shared cookie manager. Every other method relies
     * on the views it looks up, so it must finish first.
     */
    private void init(Context context, AttributeSet attr) {
        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.video_playback, this);
        this.videoView = (FrameLayout) findViewById(R.id.video_frame);
        this.surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // With this callback the surface is attached or cleared as it is created or destroyed,
        // even after the player was built.
        this.surfaceView.getHolder().addCallback(this);
        this.shutterView = findViewById(R.id.shutter);
        this.playBtn = (ImageButton) findViewById(R.id.play);
        this.pip = (ImageButton) findViewById(R.id.pip);
        this.videoPlayPauseLayout = (LinearLayout) findViewById(R.id.videoplayback_controls);
        this.replay10 = (ImageButton) findViewById(R.id.replay_10);
        this.forward10 = (ImageButton) findViewById(R.id.forward_10);
        this.buffering = (ProgressBar) findViewById(R.id.buffering_icon);
        this.replay10.setOnClickListener(this.replay10Listener);
        this.forward10.setOnClickListener(this.forward10Listener);
        this.playBtn.setOnClickListener(this.playListener);
        this.pip.setOnClickListener(this.pipListener);
        this.controllerView = (VideoControllerView) findViewById(R.id.controllerView);
        // The controller drives playback through this view's VideoControl methods, and stop()
        // reads position and duration back through the same reference.
        this.controllerView.setVideoControl(this);
        this.controllerView.setCanHide(true);
        this.controllerView.setOnControlViewListener(this.controlViewListener);
        // Labels in spinner order; onItemSelected switches on the index, so this order must match
        // the speed values there.
        ArrayList<String> speedList = new ArrayList<>();
        speedList.add("0.5x");
        speedList.add("0.75x");
        speedList.add("1.0x");
        speedList.add("1.25x");
        speedList.add("1.5x");
        speedList.add("1.75x");
        speedList.add("2.0x");
        this.spinner = (Spinner) this.controllerView.findViewById(R.id.spinner);
        this.linearLayout = (LinearLayout) this.controllerView.findViewById(R.id.linearLayout);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(AppController.getInstance(), R.layout.spinner_row, speedList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Runs on every layout pass, so the dropdown keeps opening just below the spinner even if
        // the spinner's height changes.
        this.linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                VideoPlaybackView.this.spinner.setDropDownVerticalOffset(VideoPlaybackView.this.spinner.getHeight());
            }
        });
        this.spinner.setAdapter(adapter);
        // Index 2 is 1.0x and equals the initial lastChosenSpeedPosition, so this initial
        // selection changes no speed.
        this.spinner.setSelection(2);
        this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Ignored when the index is unchanged or when there is no player or audio renderer
                // yet; in that case lastChosenSpeedPosition is not updated, and preparePlayer
                // later resets the spinner to 1.0x.
                if (VideoPlaybackView.this.lastChosenSpeedPosition != position && VideoPlaybackView.this.player != null && VideoPlaybackView.this.player.getAudioRenderer() != null) {
                    VideoPlaybackView.this.lastChosenSpeedPosition = position;
                    // Usage time is saved for the old speed and restarted for the new one, but
                    // only while playing.
                    if (VideoPlaybackView.this.isPlaying()) {
                        VideoPlaybackView.this.playbackReadylistener.saveContentUsage();
                        VideoPlaybackView.this.playbackReadylistener.setVideoUsageStartTime();
                    }
                    // For example, choosing index 4 sets the renderer's audio speed to 1.5f, and
                    // index 0 sets it to 0.5f.
                    switch (position) {
                        case 0:
                            ((VariableSpeedAudioRenderer) VideoPlaybackView.this.player.getAudioRenderer()).setAudioSpeed(0.5f);
                            break;
                        case 1:
                            ((VariableSpeedAudioRenderer) VideoPlaybackView.this.player.getAudioRenderer()).setAudioSpeed(0.75f);
                            break;
                        case 2:
                            ((VariableSpeedAudioRenderer) VideoPlaybackView.this.player.getAudioRenderer()).setAudioSpeed(1.0f);
                            break;
                        case 3:
                            ((VariableSpeedAudioRenderer) VideoPlaybackView.this.player.getAudioRenderer()).setAudioSpeed(1.25f);
                            break;
                        case 4:
                            ((VariableSpeedAudioRenderer) VideoPlaybackView.this.player.getAudioRenderer()).setAudioSpeed(1.5f);
                            break;
                        case 5:
                            ((VariableSpeedAudioRenderer) VideoPlaybackView.this.player.getAudioRenderer()).setAudioSpeed(1.75f);
                            break;
                        case 6:
                            ((VariableSpeedAudioRenderer) VideoPlaybackView.this.player.getAudioRenderer()).setAudioSpeed(2.0f);
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // onTouch always returns false, so touches are not consumed here and the default handling
        // still runs.
        setOnTouchListener(this);
        // Replaces the default handler only if a different one is installed, so a second view's
        // init leaves the default as it is.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }
    }

    /**
     * With no player object yet, a click does nothing. After a release the old object is still
     * held, so start() runs and builds a new player.
     */
    private void doTogglePlayPause() {
        if (isPlaying()) {
            pause();
        } else if (this.player != null) {
            start();
        }
        if (this.player != null) {
            updatePlayPause();
        }
    }

    /**
     * GONE (8) takes the controls out of the layout; showPlayPause brings them back with VISIBLE
     * (0).
     */
    public void hidePlayPause() {
        this.videoPlayPauseLayout.setVisibility(8);
    }

    public void showPlayPause() {
        this.videoPlayPauseLayout.setVisibility(0);
    }

    @Override
    public void updatePlayPause() {
        // The icon shows what the button will do next: pause while playing, play otherwise.
        if (isPlaying()) {
            this.playBtn.setImageResource(R.drawable.ic_pause_36dp);
        } else {
            this.playBtn.setImageResource(R.drawable.ic_play_arrow_36dp);
        }
    }

    public void setFullScreenController(VideoFullScreenControl controller) {
        this.fullScreenController = controller;
    }

    public void setRatingControl(VideoRatingControl controller) {
        this.ratingControl = controller;
    }

    public void setPlaybackListener(VideoPlaybackReady playbackListener) {
        this.playbackReadylistener = playbackListener;
    }

    /**
     * The value is kept in both places; seekLogic copies the controller's value back here when the
     * two differ.
     */
    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
        this.controllerView.setStartPosition(startPosition);
    }

    public int getStartPosition() {
        return this.startPosition;
    }

    /**
     * Queues a target for the next start(); it does not seek by itself.
     */
    public void setCurPosition(int curPosition) {
        this.curPosition = curPosition;
    }

    /**
     * A value of 0 or less turns off the clip end in seekLogic.
     */
    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
        this.controllerView.setEndPosition(endPosition);
    }

    public void setToggleViews(int toggleViews) {
        this.toggleViews = toggleViews;
        this.controllerView.setToggleViews(toggleViews);
    }

    public void setRating(float rating) {
        this.controllerView.setRating(rating);
    }

    public void setEdit(ArrayList<EditingCoord> points) {
        this.controllerView.setEdit(points);
    }

    public void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.controllerView.go();
    }

    public void setContentType(int type) {
        this.contentType = type;
    }

    /**
     * Returns 0.0f when there is no player or audio renderer, otherwise the renderer's current
     * speed, such as 1.25f after index 3 is chosen.
     */
    public float getAudioSpeed() {
        DemoPlayer demoPlayer = this.player;
        if (demoPlayer == null || demoPlayer.getAudioRenderer() == null) {
            return 0.0f;
        }
        return ((VariableSpeedAudioRenderer) this.player.getAudioRenderer()).audioSpeed;
    }

    @Override
    public void setVideoURI(Uri uri) {
        this.contentUri = uri;
        Log.i(TAG, "Uri = " + uri);
    }

    @Override
    public boolean canPause() {
        return this.player.getPlayerControl().canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return this.player.getPlayerControl().canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return this.player.getPlayerControl().canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return this.player.getPlayerControl().getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        DemoPlayer demoPlayer = this.player;
        if (demoPlayer != null) {
            return demoPlayer.getBufferedPercentage();
        }
        return 0;
    }

    /**
     * When no player exists, returns the stored pending target. The player's long position is
     * narrowed to int, which holds about 24 days of milliseconds.
     */
    @Override
    public int getCurrentPosition() {
        DemoPlayer demoPlayer = this.player;
        if (demoPlayer != null) {
            return (int) demoPlayer.getCurrentPosition();
        }
        return this.curPosition;
    }

    @Override
    public int getDuration() {
        DemoPlayer demoPlayer = this.player;
        if (demoPlayer != null) {
            return (int) demoPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        DemoPlayer demoPlayer = this.player;
        if (demoPlayer == null) {
            return false;
        }
        return demoPlayer.getPlayerControl().isPlaying();
    }

    /**
     * Usage is saved only if playback was running, so pausing an already paused player does not
     * save again.
     */
    @Override
    public void pause() {
        if (this.player != null) {
            if (isPlaying()) {
                this.playbackReadylistener.saveContentUsage();
            }
            this.player.getPlayerControl().pause();
        }
    }

    @Override
    public void seekTo(int position) {
        DemoPlayer demoPlayer = this.player;
        if (demoPlayer != null) {
            demoPlayer.seekTo(position);
        }
    }

    public boolean isPlayerNeedsPrepare() {
        return this.playerNeedsPrepare;
    }

    public DemoPlayer getPlayer() {
        return this.player;
    }

    /**
     * The first call, or the first after a release, builds and prepares a player that starts on
     * its own; later calls seek through seekLogic and resume. Either way the host opens a new
     * usage interval, so setPlaybackListener must have been called first.
     */
    @Override
    public void start() {
        if (this.playerNeedsPrepare) {
            preparePlayer(true);
        } else {
            seekLogic();
            this.player.setPlayWhenReady(true);
        }
        this.playbackReadylistener.setVideoUsageStartTime();
    }

    // Seeks to a pending position inside the clip, otherwise back to the clip start.
    private void seekLogic() {
        // The controller's copy of the clip start takes precedence over this view's.
        if (this.controllerView.startPosition != this.startPosition) {
            this.startPosition = this.controllerView.startPosition;
        }
        int pendingPosition = this.curPosition;
        // A target is used when it is positive and either lies before a positive endPosition or
        // there is no clip end. With endPosition 120,000, a target of 35,000 seeks there, while
        // 130,000 falls through to the next branch.
        if (pendingPosition > 0 && (pendingPosition < this.endPosition && this.endPosition > 0 || this.endPosition <= 0)) {
            seekTo(this.curPosition);
            // Cleared so that a later start() does not seek to the same target again.
            this.curPosition = 0;
        } else if (this.endPosition > 0) {
            seekTo(this.startPosition);
        } else if (this.endPosition <= 0 && Math.abs(getCurrentPosition() - this.player.getDuration()) <= DELTA_TIME) {
            seekTo(this.startPosition);
        }
    }

    /**
     * Only when the flag is set does it build the player: it registers listeners, resets the speed
     * spinner to 1.0x, runs seekLogic before prepare() and then clears the flag. Surface, autoplay
     * and controller refresh run on every call, so onAudioCapabilitiesChanged can carry the
     * previous play state over.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (this.playerNeedsPrepare) {
            this.player = new DemoPlayer(getRendererBuilder());
            this.player.addListener(this);
            this.player.setMetadataListener(this);
            this.lastChosenSpeedPosition = 2;
            this.spinner.setSelection(2);
            seekLogic();
            this.player.prepare();
            this.playerNeedsPrepare = false;
        }
        this.player.setSurface(this.surfaceView.getHolder().getSurface());
        this.player.setPlayWhenReady(playWhenReady);
        this.controllerView.go();
    }

    /**
     * Picks the builder from contentType and contentUri, so both must be set before the player is
     * built. TYPE_HLS and TYPE_HLS_LOCAL share the HLS builder and differ only in its last flag.
     */
    private DemoPlayer.RendererBuilder getRendererBuilder() {
        DemoPlayer.RendererBuilder rendererBuilder;
        AppController appController = AppController.getInstance();
        String userAgent = Util.getUserAgent(appController, "ExoPlayerDemo");
        if (this.contentType == TYPE_DASH) {
            rendererBuilder = new DashRendererBuilder(appController, userAgent, this.contentUri.toString(), new WidevineTestMediaDrmCallback(this.contentId));
        } else if (this.contentType == TYPE_SS) {
            rendererBuilder = new SmoothStreamingRendererBuilder(appController, userAgent, this.contentUri.toString(), new SmoothStreamingTestMediaDrmCallback());
        } else if (this.contentType == TYPE_HLS) {
            rendererBuilder = new HlsRendererBuilder(appController, userAgent, this.contentUri.toString(), 1.0f, false);
        } else if (this.contentType == TYPE_OTHER) {
            rendererBuilder = new ExtractorRendererBuilder(appController, userAgent, this.contentUri, 1.0f);
        } else if (this.contentType == TYPE_HLS_LOCAL) {
            rendererBuilder = new HlsRendererBuilder(appController, userAgent, this.contentUri.toString(), 1.0f, true);
        } else {
            throw new IllegalStateException("Unsupported type: " + this.contentType);
        }
        return rendererBuilder;
    }

    /**
     * The released object stays in player, so null checks elsewhere still pass; playerNeedsPrepare
     * is what tells start() to build a new player.
     */
    private void releasePlayer() {
        DemoPlayer demoPlayer = this.player;
        if (demoPlayer != null) {
            demoPlayer.release();
            this.playerNeedsPrepare = true;
        }
    }

    /**
     * Takes position and duration in whole seconds through the controller's VideoControl (this
     * view) before the release, so both values come from the live player.
     */
    @Override
    public void stop() {
        this.curpos = this.controllerView.videoControl.getCurrentPosition() / 1000;
        this.duration = this.controllerView.videoControl.getDuration() / 1000;
        releasePlayer();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public int getToggleViews() {
        return this.toggleViews;
    }

    @Override
    public void toggleFullScreen(int orientation) {
        VideoFullScreenControl videoFullScreenControl = this.fullScreenController;
        if (videoFullScreenControl != null) {
            videoFullScreenControl.toggleFullScreen(orientation);
        }
    }

    @Override
    public boolean isFullScreen() {
        return this.isFullScreen;
    }

    @Override
    public void onRatingSet(float rating) {
        VideoRatingControl videoRatingControl = this.ratingControl;
        if (videoRatingControl != null) {
            videoRatingControl.onRatingSet(rating);
        }
    }

    @Override
    public void onVideoControllerVisibilityChanged(boolean isShowing) {
        VideoFullScreenControl videoFullScreenControl = this.fullScreenController;
        if (videoFullScreenControl != null) {
            videoFullScreenControl.onVideoControllerVisibilityChanged(isShowing);
        }
    }

    public void setOnPlaylistListener(OnPlaylistListener listener) {
        this.listener = listener;
    }

    /**
     * Logs each ID3 frame. The key decides the cast, so TXXX, PRIV and GEOB values must be of the
     * matching metadata class; any other key is logged by name only.
     */
    @Override
    public void onId3Metadata(Map<String, Object> metadata) {
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            if ("TXXX".equals(entry.getKey())) {
                TxxxMetadata txxxMetadata = (TxxxMetadata) entry.getValue();
                Log.i(TAG, String.format("ID3 TimedMetadata %s: description=%s, value=%s", "TXXX", txxxMetadata.description, txxxMetadata.value));
            } else if ("PRIV".equals(entry.getKey())) {
                PrivMetadata privMetadata = (PrivMetadata) entry.getValue();
                Log.i(TAG, String.format("ID3 TimedMetadata %s: owner=%s", "PRIV", privMetadata.owner));
            } else if ("GEOB".equals(entry.getKey())) {
                GeobMetadata geobMetadata = (GeobMetadata) entry.getValue();
                Log.i(TAG, String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s", "GEOB", geobMetadata.mimeType, geobMetadata.filename, geobMetadata.description));
            } else {
                Log.i(TAG, String.format("ID3 TimedMetadata %s", entry.getKey()));
            }
        }
    }

    /**
     * Reattaches a recreated surface to an existing player; a player built later gets its surface
     * in preparePlayer.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        DemoPlayer demoPlayer = this.player;
        if (demoPlayer != null) {
            demoPlayer.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        DemoPlayer demoPlayer = this.player;
        if (demoPlayer != null) {
            demoPlayer.blockingClearSurface();
        }
    }

    /**
     * State 4 notifies the host that loading is complete and then also restores the buttons below.
     * State 3 replaces the play, skip and PiP buttons with the buffering spinner and returns
     * early. Every other state restores them, with PiP only when isPipVisible is set.
     */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == 4) {
            VideoPlaybackReady videoPlaybackReady = this.playbackReadylistener;
            if (videoPlaybackReady != null) {
                videoPlaybackReady.onLoadCompleted();
            }
        }
        if (playbackState == 3) {
            showPlayPause();
            this.pip.setVisibility(8);
            this.playBtn.setVisibility(8);
            this.replay10.setVisibility(8);
            this.forward10.setVisibility(8);
            this.buffering.setVisibility(0);
            return;
        }
        if (this.isPipVisible) {
            this.pip.setVisibility(0);
        }
        this.playBtn.setVisibility(0);
        this.replay10.setVisibility(0);
        this.forward10.setVisibility(0);
        this.buffering.setVisibility(8);
    }

    /**
     * DRM failures also show a long toast: the not-supported message below API 18, the
     * unsupported-scheme message for reason 1 and the unknown message otherwise. Every error then
     * goes to the host and the player is released; the flag is set even when no player existed, so
     * the next start() builds a new one.
     */
    @Override
    public void onError(Exception e) {
        if (e instanceof UnsupportedDrmException) {
            int errorStringId = R.string.drm_error_unknown;
            UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
            if (Util.SDK_INT < 18) {
                errorStringId = R.string.drm_error_not_supported;
            } else if (unsupportedDrmException.reason == 1) {
                errorStringId = R.string.drm_error_unsupported_scheme;
            }
            Toast.makeText(AppController.getInstance(), errorStringId, 1).show();
        }
        VideoPlaybackReady videoPlaybackReady = this.playbackReadylistener;
        if (videoPlaybackReady != null) {
            videoPlaybackReady.onError(e);
        }
        releasePlayer();
        this.playerNeedsPrepare = true;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Hides the shutter view whenever the player reports a video size.
        this.shutterView.setVisibility(8);
    }

    /**
     * Rebuilds the player for the new audio output. Position, autoplay and background flag are
     * read first; the position is queued in curPosition so seekLogic restores it in preparePlayer,
     * and the background flag is reapplied to the new player. The speed spinner goes back to 1.0x.
     */
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        if (this.player == null) {
            return;
        }
        boolean backgrounded = this.player.getBackgrounded();
        boolean playWhenReady = this.player.getPlayWhenReady();
        this.curPosition = getCurrentPosition();
        releasePlayer();
        preparePlayer(playWhenReady);
        this.player.setBackgrounded(backgrounded);
    }

    /**
     * Records the choice in isPipVisible as well as applying it, because onStateChanged hides the
     * button while buffering and restores it afterwards from that flag.
     */
    public void ShowHidePipButton(boolean show) {
        if (show) {
            this.isPipVisible = true;
            this.pip.setVisibility(0);
            return;
        }
        this.isPipVisible = false;
        this.pip.setVisibility(8);
    }

    public void TintPipButton(boolean tint) {
        if (tint) {
            this.pip.setImageResource(R.drawable.ic_baseline_picture_in_picture_alt_red_36);
        } else {
            this.pip.setImageResource(R.drawable.ic_baseline_picture_in_picture_alt_36);
        }
    }
}
