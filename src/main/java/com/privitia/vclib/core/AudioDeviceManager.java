/*
 * Chooses where call audio plays and tells a listener whenever that choice or the set of usable
 * outputs changes. start saves the speaker-phone setting, takes transient voice-call focus,
 * registers for headset plug broadcasts and runs a first update. Each broadcast sets
 * hasWiredHeadset and reruns updateAudioDeviceState, which switches the speaker and notifies only
 * on a change. stop unregisters the receiver, restores the saved speaker setting and gives focus
 * back.
 */
package com.privitia.vclib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes the call audio: to a wired headset while one is plugged in, otherwise to the speaker
 * phone. Reports the selected device and the available ones to its listener.
 */
public class AudioDeviceManager {
    private static final String TAG = "AudioDeviceManager";

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context appContext;
    private final AudioManager audioManager;
    private AudioManagerEvents audioManagerEvents;
    /**
     * Makes repeated start or stop calls no-ops, so the receiver is registered and unregistered
     * only once. Unregistering a receiver that isn't registered throws IllegalArgumentException.
     */
    private boolean running = false;
    private boolean savedIsSpeakerPhoneOn;
    private boolean hasWiredHeadset;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private Set<AudioDevice> audioDevices = new HashSet<>();

    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so this runs once with the current state right
     * after registration, and again on each later change.
     */
    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // state 1 = plugged, 0 = unplugged
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            Log.v(TAG, "Wired headset " + (hasWiredHeadset ? "plugged" : "unplugged"));
            updateAudioDeviceState();
        }
    };

    public static AudioDeviceManager create(Context context) {
        return new AudioDeviceManager(context);
    }

    private AudioDeviceManager(Context context) {
        // The application context is held so that registering the receiver does not keep an
        // Activity alive.
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            Log.w(TAG, "AudioDeviceManager is already running");
            return;
        }
        running = true;
        this.audioManagerEvents = audioManagerEvents;
        // Read before anything touches the speaker, so that stop can restore it.
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        hasWiredHeadset = audioManager.isWiredHeadsetOn();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        appContext.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // selectedAudioDevice is NONE at this point, so this first call always counts as a change
        // and the listener gets an initial report.
        updateAudioDeviceState();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        appContext.unregisterReceiver(wiredHeadsetReceiver);
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.abandonAudioFocus(null);
        audioManagerEvents = null;
        // Resetting to NONE makes the next start report again, even if the devices have not
        // changed.
        selectedAudioDevice = AudioDevice.NONE;
    }

    private void updateAudioDeviceState() {
        Set<AudioDevice> newAudioDevices = new HashSet<>();
        if (hasWiredHeadset) {
            newAudioDevices.add(AudioDevice.WIRED_HEADSET);
        } else {
            newAudioDevices.add(AudioDevice.SPEAKER_PHONE);
            // EARPIECE is listed as available but never selected.
            if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                newAudioDevices.add(AudioDevice.EARPIECE);
            }
        }
        AudioDevice newSelected = hasWiredHeadset ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        // With no change there is no callback and no speaker toggling. For example, the sticky
        // broadcast repeating the state start already read stops here.
        if (newSelected == selectedAudioDevice && newAudioDevices.equals(audioDevices)) {
            return;
        }
        audioDevices = newAudioDevices;
        selectedAudioDevice = newSelected;
        audioManager.setSpeakerphoneOn(selectedAudioDevice == AudioDevice.SPEAKER_PHONE);
        Log.v(TAG, "Selected " + selectedAudioDevice + ", available " + audioDevices);
        if (audioManagerEvents != null) {
            // Passes the held set itself. A later change replaces that set rather than modifying
            // it, so a listener may keep it.
            audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, audioDevices);
        }
    }
}
