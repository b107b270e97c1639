// Stand-in for the WebRTC Android library (org.webrtc), with only the members this app calls.
package org.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.AudioDeviceModule;

/**
 * Builds peer connections that signal without a network: see PeerConnection. Like the real
 * library, each factory has one signaling thread on which every observer callback runs.
 */
public class PeerConnectionFactory {
    private static final String TAG = "PeerConnectionFactory";

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        /**
         * Options, the audio device module and the encoder factory set on this builder are
         * dropped, and a factory is built even if initialize was never called, where the library
         * throws.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    private Thread signalingThread;
    private final ExecutorService signalingExecutor = Executors.newSingleThreadExecutor(r -> {
        signalingThread = new Thread(r, "signaling_thread");
        signalingThread.setDaemon(true);
        return signalingThread;
    });

    private PeerConnectionFactory() {
    }

    /**
     * Only logs; the library loads and initializes its native code here.
     */
    public static void initialize(InitializationOptions options) {
        Log.v(TAG, "initialize");
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               PeerConnection.Observer observer) {
        // rtcConfig is ignored, so ICE servers and policies have no effect.
        return new PeerConnection(this, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    /** Stops the signaling thread once the tasks already posted have run. */
    public void dispose() {
        signalingExecutor.shutdown();
    }

    /** Runs task later on the signaling thread. */
    void post(Runnable task) {
        signalingExecutor.execute(task);
    }

    /** Runs task on the signaling thread and waits for it, as the real library's blocking calls do. */
    void invoke(Runnable task) {
        if (Thread.currentThread() == signalingThread) {
            task.run();
            return;
        }
        try {
            signalingExecutor.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
