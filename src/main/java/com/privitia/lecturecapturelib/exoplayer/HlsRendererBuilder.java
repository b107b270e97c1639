/*
 * Builds renderers for an HLS stream in two steps. buildRenderers starts an AsyncRendererBuilder,
 * which fetches the playlist once on the player's main looper. When the playlist arrives, it picks
 * the variants to use and builds a chunk source and sample source from them. It then creates a
 * video renderer and a variable-speed audio renderer and passes them to player.onRenderers. A
 * fetch or selection error goes to player.onRenderersError instead. cancel only raises a flag on
 * the current builder, so a callback that arrives late is dropped.
 */
package com.privitia.lecturecapturelib.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.privitia.lecturecapturelib.play.VariableSpeedAudioRenderer;

import java.io.IOException;

public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

  /**
   * The sample source gets 256 × 65,536 = 16,777,216 bytes (16 MiB) of buffer.
   */
  private final static int BUFFER_SEGMENTS = 256;
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

  private final Context context;
  private final String userAgent;
  private final String url;
  /**
   * The builder started by the latest buildRenderers call, kept so that cancel can reach it; it is
   * null before any build and after cancel.
   */
  private AsyncRendererBuilder currentAsyncBuilder;
  private float audioSpeed;

  /**
   * Selects LocalUriDataSource instead of DefaultUriDataSource for chunk loading; the playlist
   * fetch does not use it.
   */
  private boolean localContent;

  public HlsRendererBuilder(Context context, String userAgent, String url, float audioSpeed, boolean localContent) {
    this.context = context;
    this.userAgent = userAgent;
    this.url = url;
    this.audioSpeed = audioSpeed;
    this.localContent = localContent;
  }

  @Override
  public void buildRenderers(DemoPlayer player) {
    currentAsyncBuilder = new AsyncRendererBuilder(context, userAgent, url, player, audioSpeed, localContent);
    currentAsyncBuilder.init();
  }

  @Override
  public void cancel() {
    // Does nothing if no build has started or if cancel has already run.
    if (currentAsyncBuilder != null) {
      currentAsyncBuilder.cancel();
      currentAsyncBuilder = null;
    }
  }

  private static final class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {

    private final Context context;
    private final String userAgent;
    private final String url;
    private final DemoPlayer player;
    private final ManifestFetcher<HlsPlaylist> playlistFetcher;
    private float audioSpeed;
    private boolean localContent;

    /**
     * Set by cancel and checked first in both callbacks, so results that arrive after cancel never
     * reach the player.
     */
    private boolean canceled;

    public AsyncRendererBuilder(Context context, String userAgent, String url, DemoPlayer player, float audioSpeed, boolean localContent) {
      this.context = context;
      this.userAgent = userAgent;
      this.url = url;
      this.player = player;
      this.audioSpeed = audioSpeed;
      this.localContent = localContent;
      HlsPlaylistParser parser = new HlsPlaylistParser();
      // The playlist is always fetched through a DefaultUriDataSource with no bandwidth meter,
      // whatever localContent says.
      playlistFetcher = new ManifestFetcher<HlsPlaylist>(url,
              new DefaultUriDataSource(context, userAgent), parser);
    }

    public void init() {
      // singleLoad fetches the playlist once and calls onSingleManifest or onSingleManifestError
      // on this looper.
      playlistFetcher.singleLoad(player.getMainHandler().getLooper(), this);
    }

    public void cancel() {
      canceled = true;
    }

    @Override
    public void onSingleManifestError(IOException e) {
      if (canceled) {
        return;
      }

      player.onRenderersError(e);
    }

    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
      if (canceled) {
        return;
      }

      Handler mainHandler = player.getMainHandler();
      DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

      // Stays null for a playlist that is not a master playlist, and null is what HlsChunkSource
      // then receives.
      int[] variantIndices = null;
      if (manifest instanceof HlsMasterPlaylist) {
        HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
        try {
          // The null argument places no limit on container types, and false keeps HD variants in
          // the selection.
          variantIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(
                  context, masterPlaylist.variants, null, false);
        } catch (MediaCodecUtil.DecoderQueryException e) {
          player.onRenderersError(e);
          return;
        }
        // If no variant can be played on this device, the build stops with an error and no
        // renderers are set.
        if (variantIndices.length == 0) {
          player.onRenderersError(new IllegalStateException("No variants selected."));
          return;
        }
      }

        DataSource dataSource;
        if(localContent){
            dataSource = new LocalUriDataSource(context, bandwidthMeter, userAgent);
        }else{
            dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
        }
      // Chunks are read through the data source chosen above, limited to the selected variant
      // indices, with splice adaptive mode.
      HlsChunkSource chunkSource = new HlsChunkSource(dataSource, url, manifest,
              bandwidthMeter, variantIndices, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
      // The final 0 is the event source id that this sample source reports to the player listener.
      HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
              BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, player, 0);
      // The same joining time of 5000 ms and dropped-frame threshold of 50 as the extractor
      // builder.
      MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
          sampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
          5000, mainHandler, player, 50);
        VariableSpeedAudioRenderer audioRenderer = new VariableSpeedAudioRenderer(sampleSource,
                null,
                true, player.getMainHandler(), player,   AudioCapabilities.getCapabilities(context), audioSpeed);

      // Build the renderers.
      TrackRenderer[] renderers = new TrackRenderer[DemoPlayer.RENDERER_COUNT];
      renderers[DemoPlayer.TYPE_VIDEO] = videoRenderer;
      renderers[DemoPlayer.TYPE_AUDIO] = audioRenderer;

      // Invoke the callback.
      player.onRenderers(renderers, bandwidthMeter);
    }

  }

}
