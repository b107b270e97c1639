package com.privitia.lecturecapturelib.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.privitia.lecturecapturelib.exoplayer.DemoPlayer;
import com.privitia.lecturecapturelib.exoplayer.Sonic;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Audio renderer that passes each decoded output buffer through Sonic to change playback speed
 * before it reaches the audio track.
 */
public class VariableSpeedAudioRenderer extends MediaCodecAudioTrackRenderer {

  volatile float audioSpeed;
  /**
   * Set by setAudioSpeed and consumed on the next output buffer, so the speed change is applied on
   * the rendering thread.
   */
  private volatile boolean speedChanged = false;

  private byte[] inBuffer;
  private byte[] outBuffer;
  ByteBuffer bufferSonicOut;
  /**
   * Index of the codec buffer whose Sonic output is held in bufferSonicOut; -1 means none yet.
   */
  private int bufferIndex = -1;

  private Sonic sonic;

  /**
   * @param source The upstream source from which the renderer obtains samples.
   * @param drmSessionManager For use with encrypted media. May be null if support for encrypted
   *     media is not required.
   * @param playClearSamplesWithoutKeys Encrypted media may contain clear (un-encrypted) regions.
   *     For example a media file may start with a short clear region so as to allow playback to
   *     begin in parallel with key acquisision. This parameter specifies whether the renderer is
   *     permitted to play clear regions of encrypted media files before {@code drmSessionManager}
   *     has obtained the keys necessary to decrypt encrypted regions of the media.
   * @param eventHandler A handler to use when delivering events to {@code eventListener}. May be
   *     null if delivery of events is not required.
   * @param eventListener A listener of events. May be null if delivery of events is not required.
   * @param audioCapabilities The audio capabilities for playback on this device. May be null if the
   *     default capabilities (no encoded audio passthrough support) should be assumed.
   * @param audioSpeed The initial playback speed.
   */
  public VariableSpeedAudioRenderer(SampleSource source,
      DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
      Handler eventHandler, DemoPlayer eventListener, AudioCapabilities audioCapabilities,
      float audioSpeed) {
    super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener,
        audioCapabilities);
    this.audioSpeed = audioSpeed;
  }

  /**
   * Only records the speed; Sonic is flushed and updated in processOutputBuffer.
   */
  public void setAudioSpeed(float audioSpeed) {
    this.audioSpeed = audioSpeed;
    speedChanged = true;
  }

  @Override
  protected void onOutputFormatChanged(MediaFormat format) {
    super.onOutputFormatChanged(format);
    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    // Both buffers hold 4096 bytes per channel, for example 8192 bytes for stereo; decoded buffers
    // larger than this would overflow inBuffer.
    int bufferSize = 4096 * channels;
    inBuffer = new byte[bufferSize];
    outBuffer = new byte[bufferSize];

    // Sonic is rebuilt on every format change so it matches the new sample rate and channel count.
    sonic = new Sonic(sampleRate, channels);
    // Starts empty (limit 0) until the first buffer is processed.
    bufferSonicOut = ByteBuffer.wrap(outBuffer, 0, 0);
    sonic.flushStream();
    sonic.setSpeed(audioSpeed);
  }

  /**
   * Synchronized on the renderer; does nothing before the first output format is known, and any
   * failure from Sonic is only printed.
   */
  public final void setSonicRate(float rate) {
    synchronized (this) {
      try {
        if (sonic != null) {
          sonic.setRate(rate);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
      ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
      throws ExoPlaybackException {
    // Flushing drops audio still buffered in Sonic at the old speed before the new speed applies.
    if (speedChanged && sonic != null) {
      speedChanged = false;
      sonic.flushStream();
      sonic.setSpeed(audioSpeed);
    }
    // The same codec buffer is offered again: replay the already processed output.
    if (bufferIndex == this.bufferIndex) {
      try {
        boolean consumed = super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec,
            bufferSonicOut, bufferInfo, bufferIndex, shouldSkip);
        if (consumed) {
          this.bufferIndex = -1;
        }
        return consumed;
      } catch (ExoPlaybackException e) {
        // Failures are passed on to the player.
        throw e;
      }
    }

    this.bufferIndex = bufferIndex;
    // Assumes remaining() is at most inBuffer.length.
    int n = buffer.remaining();
    buffer.get(inBuffer, 0, n);
    sonic.writeBytesToStream(inBuffer, n);
    // Sonic may return fewer or more bytes than were written, depending on speed; at most
    // outBuffer.length are read.
    n = sonic.readBytesFromStream(outBuffer, outBuffer.length);
    ((Buffer) bufferSonicOut).position(0);
    ((Buffer) bufferSonicOut).limit(n);
    // The size is replaced so the superclass writes the Sonic output length, not the decoded
    // length.
    bufferInfo.size = n;
    try {
      boolean consumed = super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec,
          bufferSonicOut, bufferInfo, bufferIndex, shouldSkip);
      if (consumed) {
        this.bufferIndex = -1;
      }
      return consumed;
    } catch (ExoPlaybackException e) {
      throw e;
    }
  }
}
