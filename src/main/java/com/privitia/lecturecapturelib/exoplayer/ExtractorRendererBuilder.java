/*
 * Builds the player's renderers for one URI in a single synchronous pass. One
 * ExtractorSampleSource reads the stream and is shared by a video renderer, a variable-speed audio
 * renderer and a text renderer. Each renderer goes into the slot given by its DemoPlayer.TYPE_*
 * index, and the array is handed to player.onRenderers together with the bandwidth meter. All
 * listener callbacks are posted through the player's main handler.
 */
package com.privitia.lecturecapturelib.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.privitia.lecturecapturelib.play.VariableSpeedAudioRenderer;

public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    /**
     * The sample source buffer is BUFFER_SEGMENT_COUNT times this, so 256 × 65,536 = 16,777,216
     * bytes (16 MiB).
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private final Context context;
    private final String userAgent;
    private final Uri uri;
    /**
     * Playback speed given to VariableSpeedAudioRenderer when renderers are built.
     */
    private float audioSpeed;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri, float audioSpeed) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.audioSpeed = audioSpeed;
    }

    /**
     * There is nothing to cancel, because buildRenderers finishes before it returns and keeps no
     * pending work.
     */
    @Override
    public void cancel() {
        // Do nothing.
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        // Build the video and audio renderers.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
        // An empty Extractor array leaves the choice of container extractor to the library.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
                BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, new Extractor[0]);
        // 5000 is the allowed joining time in milliseconds, and 50 is the number of dropped frames
        // that triggers a report to the player listener.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
                sampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000, player.getMainHandler(), player, 50);
        new MediaCodecAudioTrackRenderer(sampleSource, null, true, player.getMainHandler(), player,
                AudioCapabilities.getCapabilities(context));

        // This renderer, not a plain audio track renderer, fills the audio slot, so audio plays at
        // audioSpeed.
        VariableSpeedAudioRenderer audioRenderer = new VariableSpeedAudioRenderer(sampleSource,
                null,
                true, player.getMainHandler(), player,   AudioCapabilities.getCapabilities(context), audioSpeed);

        // Text output is delivered on the main handler's looper.
        TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player,
                player.getMainHandler().getLooper());

        // Invoke the callback.
        TrackRenderer[] renderers = new TrackRenderer[DemoPlayer.RENDERER_COUNT];
        renderers[DemoPlayer.TYPE_VIDEO] = videoRenderer;
        renderers[DemoPlayer.TYPE_AUDIO] = audioRenderer;
        renderers[DemoPlayer.TYPE_TEXT] = textRenderer;
        player.onRenderers(renderers, bandwidthMeter);
    }
    


    
}
