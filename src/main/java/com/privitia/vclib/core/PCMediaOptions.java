/*
 * Plain mutable holder of four independent send and receive flags for audio and video, all set by
 * the constructor and changeable afterwards through the public fields.
 */
package com.privitia.vclib.core;

/**
 * Which media a peer connection sends and receives.
 */
public class PCMediaOptions {
    public boolean sendAudio;
    public boolean sendVideo;
    public boolean recvAudio;
    public boolean recvVideo;

    public PCMediaOptions(boolean sendAudio, boolean sendVideo, boolean recvAudio, boolean recvVideo) {
        this.sendAudio = sendAudio;
        this.sendVideo = sendVideo;
        this.recvAudio = recvAudio;
        this.recvVideo = recvVideo;
    }
}
