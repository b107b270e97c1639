/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. It decodes and
 * plays nothing.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.drm.DrmSessionManager;

import java.nio.ByteBuffer;

/**
 * The audio renderer, and the player's clock while it plays.
 *
 * <p>Nothing is decoded: while the clock runs, buffers of silence (16-bit mono PCM) stand for the
 * decoder's output and go through {@link #processOutputBuffer}, as many as it takes for the audio
 * written to cover the elapsed real time. The media position is the audio consumed, so a subclass
 * that changes the playback speed of what it writes moves the clock at that speed.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer implements MediaClock {

    /** Listener of audio track events. Nothing is played, so no event is sent. */
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
    }

    private static final int SAMPLE_RATE = 8000;
    private static final int BUFFER_FRAMES = 256;
    private static final int OUTPUT_BUFFER_COUNT = 4;

    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer silence;
    private int bytesPerFrame;
    private int nextBufferIndex;

    private boolean started;
    private long positionUs;
    private long startRealtimeMs;
    private long framesConsumed;
    private long framesWritten;

    public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            AudioCapabilities audioCapabilities) {
        super(source);
    }

    protected void onOutputFormatChanged(MediaFormat outputFormat) {
        bytesPerFrame = 2 * outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    /**
     * Writes the buffer to the (absent) audio track.
     *
     * @return Whether the buffer was consumed.
     */
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
            ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
            throws ExoPlaybackException {
        framesWritten += buffer.remaining() / bytesPerFrame;
        return true;
    }

    @Override
    public void start() {
        if (!started) {
            started = true;
            startRealtimeMs = SystemClock.elapsedRealtime();
            framesConsumed = 0;
            framesWritten = 0;
        }
    }

    @Override
    public void stop() {
        started = false;
        positionUs += framesToUs(framesConsumed);
        framesConsumed = 0;
        framesWritten = 0;
    }

    @Override
    public void setPositionUs(long positionUs) {
        this.positionUs = positionUs;
        startRealtimeMs = SystemClock.elapsedRealtime();
        framesConsumed = 0;
        framesWritten = 0;
    }

    @Override
    public long getPositionUs(long durationUs) throws ExoPlaybackException {
        if (started) {
            if (silence == null) {
                onOutputFormatChanged(MediaFormat.createAudioFormat("audio/raw", SAMPLE_RATE, 1));
                silence = ByteBuffer.allocate(BUFFER_FRAMES * bytesPerFrame);
            }
            long framesToWrite = (SystemClock.elapsedRealtime() - startRealtimeMs) * SAMPLE_RATE / 1000;
            // The consumed bound stops a renderer that writes nothing from looping forever.
            while (framesWritten < framesToWrite && framesConsumed < 4 * framesToWrite + BUFFER_FRAMES
                    && (durationUs == -1 || positionUs + framesToUs(framesConsumed) < durationUs)) {
                long presentationTimeUs = positionUs + framesToUs(framesConsumed);
                silence.clear();
                bufferInfo.set(0, silence.remaining(), presentationTimeUs, 0);
                if (!processOutputBuffer(presentationTimeUs, SystemClock.elapsedRealtime() * 1000, null,
                        silence, bufferInfo, nextBufferIndex, false)) {
                    break;
                }
                // Like a codec's output buffers, consecutive buffers have different indices.
                nextBufferIndex = (nextBufferIndex + 1) % OUTPUT_BUFFER_COUNT;
                framesConsumed += BUFFER_FRAMES;
            }
        }
        return positionUs + framesToUs(framesConsumed);
    }

    private static long framesToUs(long frames) {
        return frames * 1000000L / SAMPLE_RATE;
    }
}
