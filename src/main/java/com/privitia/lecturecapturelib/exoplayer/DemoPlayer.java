/*
 * Wraps an ExoPlayer whose renderers arrive in two steps: prepare() hands this object to a
 * RendererBuilder, which later calls back onRenderers with the renderers or onRenderersError with
 * the failure, possibly on another turn of the main looper. While the build is running, the
 * reported playback state is STATE_PREPARING whatever the underlying player says. Listeners hear
 * of a state only when it differs from the last one reported. Surface changes from setSurface,
 * blockingClearSurface and setBackgrounded all go through pushSurface, which does nothing until a
 * video renderer exists; onRenderers then pushes the stored surface. Fatal errors go to every
 * Listener, and recoverable ones only to the InternalErrorListener.
 */
package com.privitia.lecturecapturelib.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer whose renderers are built by a {@link RendererBuilder}, possibly
 * asynchronously. Listeners are called on the main thread.
 */
public class DemoPlayer implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener,
        MediaCodecAudioTrackRenderer.EventListener, TextRenderer, HlsSampleSource.EventListener {

    /**
     * Builds the renderers for a player and hands them to {@link DemoPlayer#onRenderers}, or the
     * failure to {@link DemoPlayer#onRenderersError}.
     */
    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player);

        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);
    }

    /**
     * Errors the player recovers from or that are also reported as a fatal error; for logging.
     */
    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);

        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onLoadError(int sourceId, IOException e);

        void onDrmSessionManagerError(Exception e);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    /**
     * RENDERER_COUNT sizes both the ExoPlayer and the array that onRenderers fills, and the TYPE_
     * constants are the slot indices 0 to 3 in that array.
     */
    public static final int RENDERER_COUNT = 4;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_METADATA = 3;

    /**
     * These states decide whether getPlaybackState overrides the player's own state: only BUILDING
     * does.
     */
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    private final Handler mainHandler;
    /**
     * Copy-on-write, so the listener loops walk a snapshot and a listener added or removed during
     * a callback does not break the iteration.
     */
    private final CopyOnWriteArrayList<Listener> listeners;

    private int rendererBuildingState;
    /**
     * These start as (false, STATE_IDLE), so the first report goes out only when playWhenReady or
     * the state differs from that pair.
     */
    private int lastReportedPlaybackState;
    private boolean lastReportedPlayWhenReady;

    /**
     * The surface is kept even while no video renderer exists, so onRenderers can apply it once
     * the build finishes.
     */
    private Surface surface;
    private boolean backgrounded;
    private TrackRenderer videoRenderer;
    private TrackRenderer audioRenderer;

    private InternalErrorListener internalErrorListener;
    private Id3MetadataListener id3MetadataListener;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        // The player is created with exactly RENDERER_COUNT renderer slots, which is why
        // onRenderers fills every null slot.
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        // Registering here is what routes onPlayerStateChanged and onPlayerError back to this
        // wrapper.
        player.addListener(this);
        playerControl = new PlayerControl(player);
        // The builders post their results on this main-looper handler, through getMainHandler.
        mainHandler = new Handler(Looper.getMainLooper());
        listeners = new CopyOnWriteArrayList<>();
        lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        // Not blocking: the caller does not wait for the playback thread to apply the surface.
        pushSurface(false);
    }

    /**
     * Returns once the video renderer no longer holds the surface.
     */
    public void blockingClearSurface() {
        surface = null;
        // Blocking, so that when this returns the caller may release the surface.
        pushSurface(true);
    }

    /**
     * A backgrounded player keeps playing its audio but gives the video renderer no surface.
     */
    public void setBackgrounded(boolean backgrounded) {
        if (this.backgrounded == backgrounded) {
            return;
        }
        this.backgrounded = backgrounded;
        // Going to the background waits until the renderer has dropped the surface; coming back
        // does not wait.
        pushSurface(backgrounded);
    }

    public boolean getBackgrounded() {
        return backgrounded;
    }

    public void prepare() {
        // Any earlier build is cancelled and its renderers forgotten before a new build starts.
        rendererBuilder.cancel();
        videoRenderer = null;
        audioRenderer = null;
        // BUILDING is set before the report, so listeners see STATE_PREPARING at once, for example
        // (false, IDLE) changing to (false, PREPARING).
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        maybeReportPlayerState();
        // The builder may answer in this call or later, through onRenderers or onRenderersError.
        rendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the builder with the renderers in slots TYPE_VIDEO to TYPE_METADATA; a slot may be
     * null.
     */
    void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        // A null slot becomes a DummyTrackRenderer, because player.prepare needs all
        // RENDERER_COUNT renderers; an audio-only build, for example, still fills slot TYPE_VIDEO.
        for (int i = 0; i < RENDERER_COUNT; i++) {
            if (renderers[i] == null) {
                renderers[i] = new DummyTrackRenderer();
            }
        }
        videoRenderer = renderers[TYPE_VIDEO];
        audioRenderer = renderers[TYPE_AUDIO];
        // The surface must be sent after videoRenderer is assigned, or pushSurface would return
        // without sending it.
        pushSurface(false);
        player.prepare(renderers);
        // From here on, getPlaybackState reads the player's own state; the next report comes
        // through onPlayerStateChanged.
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    /**
     * Called by the builder when the renderers cannot be built. The exception reaches the
     * listeners unchanged.
     */
    void onRenderersError(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onRendererInitializationError(e);
        }
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        // Back to IDLE and reported, so listeners see the state leave STATE_PREPARING after the
        // failure.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        maybeReportPlayerState();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void release() {
        // The build is cancelled before the player is released, so a late result is not delivered
        // into a released player.
        rendererBuilder.cancel();
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        surface = null;
        player.release();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    /**
     * The renderer in the audio slot, or null before the renderers are built.
     */
    public TrackRenderer getAudioRenderer() {
        return audioRenderer;
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // The callback's arguments are ignored; maybeReportPlayerState reads the current values
        // itself, so the BUILDING override still applies.
        maybeReportPlayerState();
    }

    /**
     * A failed load reaches the listeners as the load's own exception (for example an HTTP
     * response code or a missing local file), which is what they test for.
     */
    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        // Only the building state is reset here; no state report is made.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        // If the cause is an IOException, listeners get that IOException; otherwise they get the
        // ExoPlaybackException itself.
        Exception error = exception.getCause() instanceof IOException
                ? (IOException) exception.getCause() : exception;
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        // Load errors go only to the internal listener and never reach the Listener instances.
        if (internalErrorListener != null) {
            internalErrorListener.onLoadError(sourceId, e);
        }
    }

    private int getPlaybackState() {
        // During a build the player has not been prepared yet, so its own state would read IDLE
        // rather than PREPARING.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            return ExoPlayer.STATE_PREPARING;
        }
        return player.getPlaybackState();
    }

    private void maybeReportPlayerState() {
        boolean playWhenReady = player.getPlayWhenReady();
        int playbackState = getPlaybackState();
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    private void pushSurface(boolean blockForMessageDelivery) {
        if (videoRenderer == null) {
            return;
        }
        // Backgrounding wins over the stored surface, which is kept so that leaving the background
        // restores it.
        Surface target = backgrounded ? null : surface;
        if (blockForMessageDelivery) {
            // The blocking send waits until the playback thread has handled the message.
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, target);
        } else {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, target);
        }
    }
}
