// Stand-in for the WebRTC Android library (org.webrtc), with only the members this app calls.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioPlaybackCaptureConfiguration;
import android.util.Log;

/**
 * An audio device module that records and plays nothing. It keeps the microphone mute state and
 * the screen-audio (playback capture) configuration it is given.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final String TAG = "JavaAudioDeviceModule";

    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public static class Builder {
        private final Context context;
        private boolean useStereoInput;
        private int audioSource;
        private boolean useHardwareAcousticEchoCanceler;
        private boolean useHardwareNoiseSuppressor;
        private AudioRecordErrorCallback audioRecordErrorCallback;
        private AudioTrackErrorCallback audioTrackErrorCallback;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            this.useStereoInput = useStereoInput;
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
            this.audioRecordErrorCallback = audioRecordErrorCallback;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
            this.audioTrackErrorCallback = audioTrackErrorCallback;
            return this;
        }

        /**
         * Every builder setting is dropped, including both error callbacks, so no error is ever
         * reported; the library's module uses these settings to configure recording and playback.
         */
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    private volatile boolean microphoneMute = false;
    private volatile AudioPlaybackCaptureConfiguration screenAudioConfig;

    private JavaAudioDeviceModule() {
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public void setMicrophoneMute(boolean mute) {
        Log.v(TAG, "setMicrophoneMute " + mute);
        microphoneMute = mute;
    }

    /** Mixes the playback captured with this configuration into the microphone input. */
    public void startScreenAudio(AudioPlaybackCaptureConfiguration config) {
        Log.v(TAG, "startScreenAudio");
        screenAudioConfig = config;
    }

    public void stopScreenAudio() {
        Log.v(TAG, "stopScreenAudio");
        screenAudioConfig = null;
    }

    public void release() {
        Log.v(TAG, "release");
        screenAudioConfig = null;
    }
}
