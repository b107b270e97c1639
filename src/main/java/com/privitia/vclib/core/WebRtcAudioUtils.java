package com.privitia.vclib.core;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Logs the device and the audio state, for audio issues reported from the field.
 */
public class WebRtcAudioUtils {

    /**
     * audioManager may be null (before the session is set up); it is then taken from the context.
     */
    public static void logAudioState(String tag, Context context, AudioManager audioManager) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE
                + ", Brand: " + Build.BRAND + ", Device: " + Build.DEVICE + ", Model: " + Build.MODEL);
        Log.d(tag, "Audio State: mode=" + audioManager.getMode()
                + ", speakerphone=" + audioManager.isSpeakerphoneOn()
                + ", mic muted=" + audioManager.isMicrophoneMute()
                + ", music active=" + audioManager.isMusicActive());
        int[] streams = {AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_RING, AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION,
                AudioManager.STREAM_SYSTEM};
        String[] names = {"VOICE_CALL", "MUSIC", "RING", "ALARM", "NOTIFICATION", "SYSTEM"};
        for (int i = 0; i < streams.length; i++) {
            Log.d(tag, "  " + names[i] + ": volume=" + audioManager.getStreamVolume(streams[i])
                    + ", max=" + audioManager.getStreamMaxVolume(streams[i]));
        }
    }
}
