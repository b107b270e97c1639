/*
 * Wraps one attached Janus plugin handle: it builds a WebRTC PeerConnection, produces local SDP
 * offers, applies remote SDP, and sends ICE candidates, plugin messages and detach requests
 * through the owning session's async request method, addressed by "/" plus the handle id. The
 * createOffer overload with arguments must run first, because it creates the connection once, adds
 * the local tracks and installs the observers that the no-argument createOffer and doIceRestart
 * reuse. Local SDP reaches the consumer through callbacks.onLocalSDP only after
 * setLocalDescription succeeds, and ICE state changes go to the same callbacks object. The
 * iceRestart flag is shared by doIceRestart, the offer constraints and the SDP observer. detach
 * sets ended, after which both offer methods and doIceRestart return early.
 */
package com.privitia.vclib.core;

import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/*
 This class represents Janus Plugin. It is used to communicate with one of
 the Janus plugin through JanusSession

 */
public class JanusPluginHandle {
    /**
     * Appended after "/" to form the request path for every message, trickle and detach request;
     * for example, handle id "123" gives "/123".
     */
    String handleId;
    String pluginName;
    /**
     * Supplies the ICE servers, the PeerConnection factory and the request transport used by every
     * method here.
     */
    JanusSession session;
    JanusPluginEvents callbacks;
    public PeerConnection pc;
    private SdpObserver localSdpObserver;
    private PeerConnection.Observer pcObserver;
    /**
     * Set to true only by detach and never reset here.
     */
    public Boolean ended = false;
    /**
     * Lets the anonymous observers below pass this handle to the callbacks, since inside them
     * "this" refers to the observer.
     */
    private JanusPluginHandle self;
    /**
     * Null until the first createOffer with arguments; the no-argument createOffer and
     * doIceRestart reuse whatever that call stored.
     */
    private PCMediaOptions pcMediaOptions;
    public VideoSource localVideoSource;
    public AudioSource localAudioSource;
    public VideoTrack localVideoTrack;
    public AudioTrack localAudioTrack;
    /**
     * True from doIceRestart until a local description is applied, which adds the IceRestart
     * constraint to the offers made in between.
     */
    private Boolean iceRestart;
    private Boolean videoMuted;
    private Boolean audioMuted;

    /**
     * Suffixed in the constructor with plugin name and handle id, so a plugin "p" with handle "7"
     * logs as "JanusPluginHandle_p_7".
     */
    private String TAG = "JanusPluginHandle";


    //Constructor
    JanusPluginHandle(JanusSession session, String pluginName, String handleId, JanusPluginEvents callbacks) {
        this.handleId = handleId;
        this.pluginName = pluginName;
        self = this;
        this.session = session;
        this.callbacks = callbacks;
        this.iceRestart = false;
        TAG = TAG + "_" + pluginName + "_" + handleId;
    }


    //Create an SDP offer for current Peer Connection
    public void createOffer(PCMediaOptions pcMediaOptions,
                            VideoSource videoSource, Boolean videoMuted,
                            AudioSource audioSource, Boolean audioMuted,
                            JsonResponseHandler responseHandler) {
        if(ended) {
            responseHandler.onError("Plugin ended");
            return;
        }

        // Options and mute flags are overwritten on every call, even when the connection already
        // exists, so later offers use the newest options.
        this.pcMediaOptions = pcMediaOptions;
        this.videoMuted = videoMuted;
        this.audioMuted = audioMuted;

        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(session.getIceServers());

        rtcConfig.enableDtlsSrtp = true;
        // Unified Plan gives each track added below its own media section in the offer.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // A new observer is built on every call, but only the one built on the call that creates
        // the connection is registered with it.
        pcObserver = new PeerConnection.Observer() {

            @Override
            public void onSignalingChange(PeerConnection.SignalingState newState) {
                Log.v(TAG, "@pcObserver:OnSignalingChange= " + newState.name());
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                Log.v(TAG, "@pcObserver:onIceConnectionChange= " + newState.name());
                if( newState != null && newState.equals(PeerConnection.IceConnectionState.CONNECTED)) {
                    callbacks.onIceConnected(self);
                }

                if(  newState != null && newState.equals(PeerConnection.IceConnectionState.DISCONNECTED)) {
                    callbacks.onIceDisconnected(self);
                }

                // FAILED and CLOSED both go to the same failure callback.
                if( newState != null && newState.equals(PeerConnection.IceConnectionState.FAILED)
                        || newState.equals(PeerConnection.IceConnectionState.CLOSED)) {
                    callbacks.onIceConnectionFailed(self);
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {

            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                Log.v(TAG, "@pcObserver:onIceGatheringChange= " + newState.name());
                // Once gathering is complete, sendIceCandidate(null) trickles a {"completed":
                // true} marker to tell the gateway no more candidates follow.
                if(newState == PeerConnection.IceGatheringState.COMPLETE) {
                    sendIceCandidate(null);
                }
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                if (candidate != null)
                    Log.v(TAG, "@pcObserver:onIceCandidate= " + candidate.toString());
                // Each candidate is trickled as soon as it is found instead of waiting for
                // gathering to finish.
                sendIceCandidate(candidate);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.v(TAG, "@pcObserver:onAddStream= " + mediaStream.toString());

            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {


            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {


            }

            @Override
            public void onRenegotiationNeeded() {


            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

            }
        };

        // The observer captures this call's responseHandler, so offers made later by the
        // no-argument createOffer report to the handler of the most recent createOffer with
        // arguments.
        localSdpObserver = new SdpObserver() {
            // Holds the created offer until onSetSuccess, because onSetSuccess receives no
            // description of its own.
            private SessionDescription localSdp;

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                // The same observer is passed to setLocalDescription, so its onSetSuccess and
                // onSetFailure handle the result of applying the offer and report it.
                localSdp = sessionDescription;
                pc.setLocalDescription(this, sessionDescription);
            }

            @Override
            public void onSetSuccess() {
                Log.v(TAG,"Success Setting SDP");
                // The flag is copied and then cleared so the consumer learns whether this SDP was
                // a restart: doIceRestart sets true, the offer carries IceRestart, restart is
                // reported as true here, and the next offer is a normal one.
                Boolean restart = iceRestart;
                iceRestart = false;
                callbacks.onLocalSDP(
                        self,
                        localSdp.description,
                        localSdp.type == SessionDescription.Type.OFFER,
                        restart
                );
                responseHandler.onSuccess(null);
            }

            @Override
            public void onCreateFailure(String s) {
                Log.e(TAG,"Unable to create Local SDP:" + s);
                responseHandler.onError(s);
            }

            @Override
            public void onSetFailure(String s) {
                Log.e(TAG,"Error Setting SDP" + s);
                responseHandler.onError(s);
            }
        };


        // The connection and tracks are created once; later calls reuse them and ignore the
        // sources passed in.
        if( pc == null ) {
            PeerConnection peerConnection = session.pcFactory.createPeerConnection(rtcConfig, pcObserver);

            // A video track is added only when sending is requested and a source exists; receiving
            // still depends on recvVideo in the constraints.
            if (this.pcMediaOptions.sendVideo == true &&
                    videoSource != null) {

                // Each track gets a random UUID as its id, so ids never clash between handles.
                String id = UUID.randomUUID().toString();
                VideoTrack localVideoTrack = session.pcFactory.createVideoTrack(id, videoSource);
                // Enabled is the inverse of muted, so a muted track is still added and negotiated
                // but starts disabled.
                localVideoTrack.setEnabled(!this.videoMuted);

                peerConnection.addTrack(localVideoTrack);
                this.localVideoSource = videoSource;
                this.localVideoTrack = localVideoTrack;
            }

            if (this.pcMediaOptions.sendAudio == true &&
                    audioSource != null ) {
                String id = UUID.randomUUID().toString();
                AudioTrack localAudioTrack = session.pcFactory.createAudioTrack(id, audioSource);
                localAudioTrack.setEnabled(!this.audioMuted);

                peerConnection.addTrack(localAudioTrack);
                this.localAudioTrack = localAudioTrack;
                this.localAudioSource = audioSource;
            }

            // Stored only after the tracks are attached, so the offer below includes them.
            this.pc = peerConnection;
        }

        // If the factory gave no connection, pc stays null and the error is reported instead of
        // creating an offer.
        if (this.pc != null) {
            Log.d(TAG,"PC Create OFFER");
            // iceRestart keeps whatever value doIceRestart last set until a restart offer has been
            // applied locally.
            pc.createOffer(localSdpObserver, createMediaConstraintsInternal(iceRestart, this.pcMediaOptions));
        } else {
            responseHandler.onError("PeerConnection is null");
        }
    }


    //Create an SDP offer for current Peer Connection
    public void createOffer() {
        // Depends on the first createOffer having set pc, pcMediaOptions and localSdpObserver;
        // with no connection it returns without reporting anything.
        if(ended) {
            return;
        }
        if (this.pc != null) {
            Log.d(TAG,"PC Create OFFER");
            pc.createOffer(localSdpObserver, createMediaConstraintsInternal(iceRestart, this.pcMediaOptions));
        }
    }

    // Mute/Unmute Video Track
    public void muteVideo(Boolean muted) {
        // Toggling the track's enabled flag needs no new offer, because the track stays in the
        // session.
        this.videoMuted = muted;
        if (this.localVideoTrack != null)
            this.localVideoTrack.setEnabled(!muted);
    }

    // Mute/Unmute Audio Track
    public void muteAudio(Boolean muted) {
        this.audioMuted = muted;
        if (this.localAudioTrack != null)
            this.localAudioTrack.setEnabled(!muted);
    }

    /**
     * Applies SDP received from the gateway; pc must already exist, so createOffer has to run
     * first, and a null respHandler means the result is only logged.
     */
    public void setRemoteSDP(SessionDescription remoteSDP, Boolean iceRestart, JsonResponseHandler respHandler) {
        SdpObserver remoteSdpObserver = new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
            }

            @Override
            public void onSetSuccess() {
                Log.v(TAG,"Success Setting Remote SDP");
                if (respHandler != null) {
                    respHandler.onSuccess(null);
                }
            }

            @Override
            public void onCreateFailure(String s) {
                Log.e(TAG,"Unable to create Local SDP:" + s);
            }

            @Override
            public void onSetFailure(String s) {
                Log.e(TAG,"Error Setting SDP" + s);
                if (respHandler != null) {
                    respHandler.onError(s);
                }
            }
        };
        pc.setRemoteDescription(remoteSdpObserver, remoteSDP);
    }

    public void createAnswer() {

    }

    // Renegotiate Media with Janus
    public void doIceRestart() {
        // Does nothing after detach; otherwise it reuses the stored options and observer through
        // the no-argument createOffer.
        Log.v(TAG,"@doIceRestart");
        if(ended)
            return;
        // Cleared once the restart offer is applied locally, so later offers keep the current
        // ICE credentials.
        iceRestart = true;
        createOffer();
    }

    /**
     * Maps each option flag to a "true" or "false" string; for example, recvAudio true and
     * sendVideo false give OfferToReceiveAudio=true and OfferToSendVideo=false.
     */
    private MediaConstraints createMediaConstraintsInternal(Boolean iceRestart, PCMediaOptions options) {
        MediaConstraints mc = new MediaConstraints();
        mc.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio",
                        (options.recvAudio ? "true" : "false")));
        mc.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                        (options.recvVideo ? "true" : "false")));
        mc.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToSendAudio",
                        (options.sendAudio ? "true" : "false")));
        mc.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToSendVideo",
                        (options.sendVideo ? "true" : "false")));
        mc.mandatory.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        mc.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // IceRestart is added only when requested, so normal offers keep the current ICE
        // credentials.
        if (iceRestart)
            mc.mandatory.add(
                    new MediaConstraints.KeyValuePair("IceRestart", "true"));
        return mc;
    }

    public void sendTrickleCandidate(JSONObject candidate) {
        try {
         /*
           To Send Candidate, format is
           POST /janus/<session>/<handle>
            {
              "janus" : "trickle",
              "transaction" : "<random string>",
              "candidate" : <single ICE candidate object>
            }
         */
            JSONObject message = new JSONObject();
            message.put("janus", "trickle");
            // The candidate object is sent as built by sendIceCandidate: either a single candidate
            // or the completion marker.
            message.put("candidate", candidate);
            String url = "/" + this.handleId;
            // Sent with no response handler, so the gateway's reply to a trickle is not processed.
            session.sendAsyncRequest(url, message, null);
        } catch (Exception e) {}
    }

    private void sendIceCandidate(IceCandidate iceCandidate) {
        // Builds either candidate, sdpMid and sdpMLineIndex, or, for null input, {"completed":
        // true}.
        JSONObject candidate = new JSONObject();
        if (iceCandidate != null) {
            try {
                candidate.put("candidate", iceCandidate.sdp);
                candidate.put("sdpMid", iceCandidate.sdpMid);
                candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            } catch (Exception e) {
                Log.v(TAG,"Exception encoding iceCandidate" + e);
            }
        } else {
            try {
                candidate.put("completed", true);
            } catch (Exception exception) {}
        }
        sendTrickleCandidate(candidate);
    }

    /**
     * Sends a plugin request whose body is always included; the jsep part is added only when sdp
     * is non-null.
     */
    public void sendMessage(JSONObject body, String sdp, Boolean isOffer,
                            JsonResponseHandler handler) {
        try {

            JSONObject message = new JSONObject();
            message.put("janus", "message");
            message.put("body",body);
            if(sdp != null) {
                JSONObject JsepHandle = new JSONObject();
                JsepHandle.put("sdp", sdp);
                // Any isOffer other than true gives type "answer".
                JsepHandle.put("type", isOffer == true ? "offer" : "answer");
                message.put("jsep", JsepHandle);
            }
            String info = "/" + handleId;
            // The handler receives the gateway's reply to this message.
            session.sendAsyncRequest(info, message, handler);
        } catch(Exception e){}
    }

    /**
     * With keepTracks true the local tracks are left undisposed so the caller can reuse them; the
     * sources are only dropped from this handle in both cases.
     */
    public void detach(Boolean keepTracks) {
        if(ended) {
            return;
        }
        try {
            // Dont Fire Events to consumer anymore
            ended = true;
            localSdpObserver = null;
            // Dispose Audio and Video Tracks, if requested
            if (!keepTracks) {
                if (this.localAudioTrack != null)
                    this.localAudioTrack.dispose();
                if (this.localVideoTrack != null)
                    this.localVideoTrack.dispose();
            }
            this.localAudioSource = null;
            this.localVideoSource = null;

            this.pcObserver = null;
            JSONObject message = new JSONObject();
            message.put("janus", "detach");
            String info = "/" + handleId;
            // The connection is closed before it is disposed, and pc is then cleared so no later
            // call uses the released object.
            if (pc != null) {
                pc.close();
                pc.dispose();
            }
            pc = null;
            // The detach request is sent only after local teardown, and no reply handler is
            // attached.
            session.sendAsyncRequest(info, message, null);

        } catch (Exception e) {}
    }
}
