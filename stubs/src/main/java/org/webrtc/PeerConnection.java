// Stand-in for the WebRTC Android library (org.webrtc), with only the members this app calls.
package org.webrtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A peer connection with no network and no media. createOffer writes an SDP with an audio m-line
 * and/or a video m-line (for the tracks added and the OfferToReceive constraints);
 * setLocalDescription gathers one host candidate; once a remote answer is set ICE goes CHECKING
 * then CONNECTED. close() reports ICE and signaling CLOSED, as the native library's Close() does.
 * Every observer callback runs on the factory's signaling thread.
 */
public class PeerConnection {
    private static final String TAG = "PeerConnection";

    public enum BundlePolicy { BALANCED }

    public enum IceTransportsType { ALL }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(url), username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public boolean enableDtlsSrtp;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final Random random = new Random();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final long sessionId = Math.abs(random.nextLong());
    private long sessionVersion = 1;
    private String iceUfrag;
    private String icePwd;
    private String gatheredUfrag;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private boolean closed = false;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    /**
     * The library throws for a null track and when the native add fails, for example for a track
     * that already has a sender; this stub adds any track, null or repeated, to localTracks and
     * always returns a new sender.
     */
    public RtpSender addTrack(MediaStreamTrack track) {
        localTracks.add(track);
        return new RtpSender(track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
                return;
            }
            if (iceUfrag == null || "true".equals(constraint(constraints, "IceRestart"))) {
                iceUfrag = randomToken(4);
                icePwd = randomToken(24);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                    buildOffer(constraints)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            if (closed) {
                sdpObserver.onSetFailure("PeerConnection is closed");
                return;
            }
            // The description is kept as given and never parsed, and any type is accepted in any
            // signaling state, with an ANSWER always giving STABLE; the library reports malformed
            // SDP or an out-of-order type through onSetFailure.
            localDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            // New ICE credentials (first offer or ICE restart) start a new gathering.
            if (!iceUfrag.equals(gatheredUfrag)) {
                gatheredUfrag = iceUfrag;
                setIceGatheringState(IceGatheringState.GATHERING);
                // The candidate is on loopback, with a port from 40000 to 59999 (nextInt(20000)
                // adds 0 to 19999), and carries the current ufrag; the library gathers candidates
                // from the device's interfaces and ICE servers.
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                        + (40000 + random.nextInt(20000)) + " typ host generation 0 ufrag " + iceUfrag));
                setIceGatheringState(IceGatheringState.COMPLETE);
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            if (closed) {
                sdpObserver.onSetFailure("PeerConnection is closed");
                return;
            }
            remoteDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            // ICE reaches CONNECTED once both descriptions are set, with no remote candidate or
            // connectivity check; if the remote description comes first, ICE stays NEW after
            // setLocalDescription until another remote description is set.
            if (localDescription != null && iceConnectionState != IceConnectionState.CONNECTED) {
                setIceConnectionState(IceConnectionState.CHECKING);
                setIceConnectionState(IceConnectionState.CONNECTED);
            }
        });
    }

    public void close() {
        factory.invoke(() -> {
            if (closed) {
                return;
            }
            closed = true;
            setIceConnectionState(IceConnectionState.CLOSED);
            setSignalingState(SignalingState.CLOSED);
        });
    }

    /** Closes the connection if it is still open; it may not be used after this. */
    public void dispose() {
        close();
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void setIceConnectionState(IceConnectionState state) {
        if (iceConnectionState != state) {
            iceConnectionState = state;
            observer.onIceConnectionChange(state);
        }
    }

    private void setIceGatheringState(IceGatheringState state) {
        if (iceGatheringState != state) {
            iceGatheringState = state;
            observer.onIceGatheringChange(state);
        }
    }

    private String buildOffer(MediaConstraints constraints) {
        boolean sendAudio = false;
        boolean sendVideo = false;
        String audioTrackId = null;
        String videoTrackId = null;
        for (MediaStreamTrack track : localTracks) {
            if (track instanceof AudioTrack) {
                sendAudio = true;
                audioTrackId = track.id();
            } else if (track instanceof VideoTrack) {
                sendVideo = true;
                videoTrackId = track.id();
            }
        }
        boolean recvAudio = "true".equals(constraint(constraints, "OfferToReceiveAudio"));
        boolean recvVideo = "true".equals(constraint(constraints, "OfferToReceiveVideo"));

        List<String> mids = new ArrayList<>();
        StringBuilder media = new StringBuilder();
        if (sendAudio || recvAudio) {
            String mid = String.valueOf(mids.size());
            mids.add(mid);
            media.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
            appendTransport(media, mid, sendAudio, recvAudio, audioTrackId);
            media.append("a=rtpmap:111 opus/48000/2\r\n")
                    .append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
        }
        if (sendVideo || recvVideo) {
            String mid = String.valueOf(mids.size());
            mids.add(mid);
            media.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n");
            appendTransport(media, mid, sendVideo, recvVideo, videoTrackId);
            media.append("a=rtpmap:96 VP8/90000\r\n");
        }
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n")
                .append("a=msid-semantic: WMS\r\n")
                .append(media);
        Log.v(TAG, "offer with " + mids.size() + " m-line(s)");
        return sdp.toString();
    }

    private void appendTransport(StringBuilder media, String mid, boolean send, boolean recv, String trackId) {
        media.append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=ice-options:trickle\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint()).append("\r\n")
                .append("a=setup:actpass\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append(send && recv ? "a=sendrecv" : send ? "a=sendonly" : "a=recvonly").append("\r\n");
        if (send) {
            media.append("a=msid:stream ").append(trackId).append("\r\n");
        }
        media.append("a=rtcp-mux\r\n");
    }

    private String fingerprint() {
        // Derived from the session id, so every m-line of one connection carries the same one.
        Random r = new Random(sessionId);
        StringBuilder fp = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i > 0) {
                fp.append(':');
            }
            fp.append(String.format("%02X", r.nextInt(256)));
        }
        return fp.toString();
    }

    private static String constraint(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        for (MediaConstraints.KeyValuePair pair : constraints.optional) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }

    private static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }
}
