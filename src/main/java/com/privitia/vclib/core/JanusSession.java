/*
 * Manages one client session with a Janus WebRTC gateway over its HTTP API. The constructor builds
 * the ICE server list and posts a create request. When the reply carries a session id, a
 * background LongPoll thread repeatedly GETs the session URL and dispatches what comes back.
 * Requests go out through sendSyncRequest or sendAsyncRequest, each tagged with a random
 * transaction id whose handler waits in txnList until a reply carrying that id arrives, either
 * directly or through the long poll. Plugin handles are kept by their server id so that long-poll
 * events and hangups can be routed by their sender field.
 */
package com.privitia.vclib.core;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.privitia.vclib.core.handlers.JSONObjectResponseHandler;
import com.privitia.vclib.core.networkinteraction.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

public class JanusSession {
    public enum MediaType {video,audio,data}
    private static String TAG = "JanusSession";
    private String iceTransportPolicy;
    private List<PeerConnection.IceServer> mIceServerList=new ArrayList<>();
    private JanusSessionEvents sessionEvents;
    /**
     * Loop condition of the LongPoll thread. It is set true only after a session is created, and
     * cleared on destroy, on a 458 error, on a failed create reply, or after more than ten
     * consecutive poll failures.
     */
    private volatile Boolean longPollOn=false;
    private String baseURL;
    /**
     * Id of the live session, or null when none exists. It is written from network callbacks and
     * read by the LongPoll thread, hence volatile.
     */
    public volatile String sessionId;
    public PeerConnectionFactory pcFactory;
    private Boolean ended=false;
    /**
     * Attached plugin handles, keyed by the handle id from the attach reply; the long poll looks a
     * handle up by an event's sender value.
     */
    private Map<String,JanusPluginHandle> plugins;
    /**
     * Pending request handlers keyed by transaction id. sendSyncRequest removes its own entry when
     * the direct reply arrives; other entries are removed when the long poll sees a reply with the
     * same transaction.
     */
    private Map<String,JsonResponseHandler> txnList;
    /**
     * Consecutive long-poll failures. Any poll reply resets it to 0; above 1 the loop waits 2000
     * ms between polls, and above 10 polling stops.
     */
    private volatile Integer errorCount;

    /**
     * Network activity starts here: the create request is posted before the constructor returns,
     * and its outcome arrives later through sessionEvents.
     */
    public JanusSession(String baseURL,String[] iceServers, String iceTransportPolicy, PeerConnectionFactory pcFactory, JanusSessionEvents sessionEvents){
        this.baseURL=baseURL;
        this.sessionEvents=sessionEvents;
        this.pcFactory=pcFactory;
        this.ended=false;
        this.plugins=new HashMap<>();
        this.txnList=new HashMap<>();
        this.errorCount=0;
        // A null listener is replaced by one that only logs, so the rest of the class can call
        // sessionEvents without null checks.
        if(sessionEvents==null){
            this.sessionEvents=new JanusSessionEvents() {
                @Override
                public void onConnected(JSONObject message) {
                    Log.w(TAG, "Connected: Default handler");
                }
                @Override
                public void onDisconnected() {
                    Log.w(TAG, "Disconnected: Default handler");
                }
                @Override
                public void onError(String message) {
                    Log.e(TAG, "Error: Default handler : "+message);
                }
            };
        }
        setIceServers(iceServers,iceTransportPolicy);
        createSession();
    }


    /**
     * destroy the session at janus server and mark it ended
     */
    public void onDestroy(){
        // longPollOn is cleared first so the LongPoll loop exits after its current iteration
        // instead of polling a destroyed session.
        ended=true;
        longPollOn=false;
        JSONObject payload = new JSONObject();
        try {
            payload.put("janus","destroy");
            // The empty path addresses the session itself, and the outcome of the destroy request
            // is ignored either way.
            sendAsyncRequest("", payload, new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onError(String error) {

                }
            });
        }catch (Exception e){

        }
        // sessionId is cleared only after sendAsyncRequest has already built its endpoint string,
        // so the destroy request still names the old session.
        this.sessionId=null;
    }

    public void reconnect() {
        // Clearing sessionId makes createSession post a new create request instead of taking its
        // already-connected branch. errorCount is reset so the new poll loop starts with 100 ms
        // waits.
        this.sessionId=null;
        this.errorCount=0;
        createSession();
        // createSession returns before its reply arrives, so every existing handle is detached
        // while the new session id is still pending.
        for (Map.Entry<String, JanusPluginHandle> entry : plugins.entrySet()) {
            JanusPluginHandle handle=entry.getValue();
            handle.detach(false);
        }
    }

    /**
     * create a new sesssion with janus server and start longpoll
     */
    private void createSession(){
        // With a session already present nothing is sent; listeners get onConnected(null) and must
        // accept a null message.
        if(sessionId==null) {
            final String endpoint = baseURL+"/janus";
            JSONObject payload = new JSONObject();
            try {
                // The create call goes to baseURL/janus with no session id in the path. Its
                // transaction id is never put in txnList, so its reply is handled only in this
                // callback.
                payload.put("transaction", generateTransactionCode());
                payload.put("janus", "create");
                Log.v(TAG, "@createSession, endpoint=" + endpoint+",request="+payload.toString());
                // DefaultRetryPolicy(10000, 0, 1.0f) gives a 10 s timeout with no retries, so a
                // single failure surfaces directly in onErrorResponse.
                Volley.sendJsonObjectWithBodyToServer(endpoint, Request.Method.POST,
                        payload.toString(), new JSONObjectResponseHandler() {
                            @Override
                            public void onResponseHeader(Map<String, String> headers) {

                            }
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    Log.v(TAG, "@createSession, response=" + response.toString());
                                    if (response.getString("janus").equals("success")) {
                                        // A reply without data.id throws here, and the catch below
                                        // clears sessionId and reports the failure through
                                        // onError.
                                        sessionId = response.getJSONObject("data").getString("id");
                                        sessionEvents.onConnected(response);
                                        // Each successful create starts a new polling thread.
                                        // longPollOn is set just before the start so that the
                                        // thread's while loop runs.
                                        longPollOn=true;
                                        Thread longPollThread = new Thread(new LongPoll());
                                        longPollThread.start();
                                    } else {
                                        sessionEvents.onError("session creation failed; response=" + response.toString());
                                    }
                                } catch (Exception e) {
                                    sessionId=null;
                                    longPollOn=false;
                                    sessionEvents.onError("session ID not available, Exception="+e);
                                }
                            }
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                sessionEvents.onError("Error:" + error.toString());
                            }
                        }, new DefaultRetryPolicy(10000, 0, 1.0f));
            }catch (Exception e){

            }
        }else{
            sessionEvents.onConnected(null);
        }
    }

    /**
     * attach a plugin with the janus-gateway session
     */
    public void attachPlugin(final String plugin,final JsonResponseHandler respHandler,final JanusPluginEvents pluginEvents) {
        // Attaching needs a live session; without one the handler fails at once and nothing is
        // sent.
        if(sessionId!=null) {
            final JanusSession janus = this;
            JSONObject payload = new JSONObject();
            try {
                payload.put("janus", "attach");
                payload.put("plugin", plugin);
                // Attach goes through sendSyncRequest, so the success reply arrives directly
                // rather than through the long poll. respHandler receives only the reply's data
                // object, whose id is the handle id.
                sendSyncRequest("", payload, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            Log.v(TAG, "@attachPlugin:success,response=" + jsonObject.toString());
                            JSONObject data = jsonObject.getJSONObject("data");
                            String pluginId = data.getString("id");
                            Log.v(TAG, "@attachPlugin pluginId=" + pluginId);
                            final JanusPluginHandle handle = new JanusPluginHandle(janus, plugin, pluginId,pluginEvents);
                            Log.v(TAG, "@attachPlugin pluginId=" + pluginId);
                            // The handle is registered before respHandler is told, so a caller can
                            // fetch it with getPlugin inside onSuccess, and long-poll events for
                            // that id already find it.
                            plugins.put(pluginId, handle);
                            respHandler.onSuccess(data);
                        } catch (Exception e) {
                            respHandler.onError(e.toString());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        respHandler.onError(error);
                    }
                });
            }catch (Exception e){
                respHandler.onError("attachPlugin failed: "+e.toString());
            }
        }else{
            respHandler.onError("No valid session found!");
        }
    }

    /**
     * Returns null for an id that was never attached through this session object.
     */
    public JanusPluginHandle getPlugin(String handleId){
        return plugins.get(handleId);
    }

    /**
     * set the iceServers configurations and transport policy
     */
    public void setIceServers(String[] iceServers, String iceTransportPolicy){
        // iceServers must not be null, or the for-each loop throws NullPointerException. The list
        // is cleared first, so each call replaces the previous servers rather than adding to them.
        this.iceTransportPolicy=iceTransportPolicy;
        mIceServerList.clear();
        for(String iceServer:iceServers) {
            Log.v(TAG, "IceServer="+iceServer);
            // Only two prefixes are accepted. Entries starting with "stun", which also matches
            // "stuns", get no credentials, and entries starting with "turns" get a username and
            // password. Nulls and anything else, including plain "turn:" URLs, are dropped.
            if(iceServer!=null && iceServer.startsWith("stun")) {
                mIceServerList.add(PeerConnection.IceServer.builder(iceServer).createIceServer());
            }else if(iceServer!=null && iceServer.startsWith("turns")) {
                mIceServerList.add(PeerConnection.IceServer.builder(iceServer).setUsername("TURN_USERNAME").setPassword("TURN_PASSWORD").createIceServer());
            }
        }
    }

    /**
     * return the webrtc peerconnection iceServer configurations
     */
    public List<PeerConnection.IceServer> getIceServers(){
        // Returns the internal list itself, so a later setIceServers call changes what earlier
        // callers hold.
        return mIceServerList;
    }

    /**
     * send a post request to gateway server, works as per path url value
     */
    public void sendAsyncRequest(String path,JSONObject payload, final JsonResponseHandler respHandler){
        // The path argument is appended directly after the session id, so it must start
        // with "/" to address a plugin handle; an empty string targets the session itself.
        final String endpoint = baseURL+"/janus/"+this.sessionId+path;
        // A fresh 10-character id is made for each request. A null respHandler is not registered,
        // so later replies for that transaction find no handler.
        String txCode=generateTransactionCode();
        if(respHandler!=null) {
            txnList.put(txCode, respHandler);
        }
        try {
            // payload is changed in place: its transaction field is overwritten with the new id.
            payload.put("transaction", txCode);
            Log.v(TAG, "@sendAsyncRequest endpoint="+endpoint+",req=" + payload);
            Volley.sendJsonObjectWithBodyToServer(endpoint, Request.Method.POST, payload.toString(), new JSONObjectResponseHandler() {
                @Override
                public void onResponseHeader(Map<String, String> headers) {
                }
                @Override
                public void onResponse(JSONObject response) {
                    Log.v(TAG, "@sendJsonObjectWithBodyToServer response=" + response);
                    try {
                        String status = response.getString("janus");
                        // A direct success or ack is not passed to respHandler. The handler stays
                        // in txnList and is called only when the long poll returns a success, ack
                        // or event carrying this transaction.
                        if (status.equals("success") || status.equals("ack")) {
                        } else {
                            // Any other status, such as error, goes to onError; a 458 code first
                            // clears the session.
                            expireOn458(response);
                            if (respHandler != null) {
                                respHandler.onError("sendAsyncRequest failed, response=" + response.toString());
                            }
                        }
                    } catch (Exception e) {
                        // This path runs when the reply has no readable janus field or the handler
                        // call throws. It re-reads the status to detect a 458 error on its own.
                        try {
                            String status = response.getString("janus");
                            if (status.equals("error")) {
                                JSONObject error = response.getJSONObject("error");
                                int cd = error.getInt("code");
                                if (cd == 458) {
                                    sessionId = null;
                                    longPollOn = false;
                                }
                            }
                        }catch (Exception e1){
                            Log.e(TAG,"Error reaching janus"+e1.getMessage());
                        }
                        sessionId = null;
                        if (respHandler != null) {
                            respHandler.onError("@sendAsyncRequest: endpoint="+endpoint+",exception=" + e);
                        }
                    }
                }
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport failures such as timeouts reach the handler here, while its
                    // txnList entry stays in place.
                    if (respHandler != null) {
                        respHandler.onError("sendAsyncRequest failed, error=" + error.toString());
                    }
                }
            }, new DefaultRetryPolicy(10000, 0, 1.0f));
        }catch (Exception e){
            Log.e(TAG, "@sendAsyncRequest, Error=" + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * send a post request to gateway server, works as per path url value
     */
    public void sendSyncRequest(String path,JSONObject payload, final JsonResponseHandler respHandler){
        // Unlike sendAsyncRequest, respHandler is stored and called without null checks on the
        // success, error and transport paths, so callers must pass one.
        final String endpoint = baseURL+"/janus/"+this.sessionId+path;
        final String txCode=generateTransactionCode();
        txnList.put(txCode,respHandler);
        try {
            payload.put("transaction", txCode);
            Log.v(TAG, "@sendSyncRequest endpoint="+endpoint+",req=" + payload);
            Volley.sendJsonObjectWithBodyToServer(endpoint, Request.Method.POST, payload.toString(), new JSONObjectResponseHandler() {
                @Override
                public void onResponseHeader(Map<String, String> headers) {
                }
                @Override
                public void onResponse(JSONObject response) {
                    Log.v(TAG, "@sendJsonObjectWithBodyToServer response=" + response);
                    txnList.remove(txCode);
                    try {
                            String status = response.getString("janus");
                        // Unlike the async variant, a synchronous "success" is passed straight to
                        // the handler, and an "ack" counts as a failure here. The handler is
                        // removed from txnList as soon as this reply arrives.
                        if (status.equals("success")) {
                            respHandler.onSuccess(response);
                        } else {
                            // expireOn458 runs before the handler, so a caller reacting to a 458
                            // error already sees sessionId cleared.
                            expireOn458(response);
                            respHandler.onError("sendSyncRequest failed, response=" + response.toString());
                        }
                    } catch (Exception e) {
                        try {
                            String status = response.getString("janus");
                            if (status.equals("error")) {
                                JSONObject error = response.getJSONObject("error");
                                int cd = error.getInt("code");
                                if (cd == 458) {
                                    sessionId = null;
                                    longPollOn = false;
                                }
                            }
                        }catch (Exception e1){
                            Log.e(TAG,"Error reaching janus"+e1.getMessage());
                        }
                        if (respHandler != null) {
                            respHandler.onError("@sendSyncRequest: endpoint="+endpoint+",exception=" + e);
                        }
                    }
                }
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Removing the entry here keeps a late long-poll reply with this transaction
                    // from calling the handler a second time.
                    txnList.remove(txCode);
                    respHandler.onError("sendSyncRequest failed, error=" + error.toString());
                }
            }, new DefaultRetryPolicy(10000, 0, 1.0f));
        }catch (Exception e){
            Log.e(TAG, "@sendSyncRequest, Error=" + e.toString());
            e.printStackTrace();
            // If building or sending the request throws synchronously, the handler is told at
            // once.
            respHandler.onError("@sendSyncRequest: Exception="+e);
        }
    }


    /**
     * LongPool monitoring: Checks for what the server is sending and works accordingly
     */
    private class LongPoll implements Runnable {
        /**
         * lastRunWasError is never read or written.
         */
        private Boolean lastRunWasError=false;
        /**
         * Guards against overlapping requests. It is set before each GET and cleared in both
         * callbacks, so at most one poll per thread is in flight while the loop keeps waking every
         * 100 or 2000 ms.
         */
        private volatile Boolean longPollRunning=false;
        @Override
        public void run() {
            Log.v(TAG, "*** Long polling ***");
            while (longPollOn) {
                // Any exception, including an interrupted sleep, is swallowed, and the loop keeps
                // going while longPollOn is true.
                try {
                    // For example, after two failed polls errorCount is 2, so each wake-up waits
                    // 2000 ms; with one failure or none the wait is 100 ms.
                    Thread.sleep(errorCount > 1 ? 2000 : 100);
                    if (!longPollRunning) {
                        longPollRunning = true;
                        // The current time in milliseconds makes every poll URL distinct, and
                        // sessionId is read again on each poll.
                        String getURL = baseURL+"/janus/"+sessionId+"?maxEv=1&rid=" + System.currentTimeMillis();
                        // Each poll GET has a 60 s timeout and no retries, compared with the 10 s
                        // timeout used for the other requests.
                        Volley.getJsonObjectFromServer(getURL, Request.Method.GET, new JSONObjectResponseHandler() {
                            @Override
                            public void onResponseHeader(Map<String, String> headers) {
                            }
                            @Override
                            public void onResponse(JSONObject response) {
                                longPollRunning=false;
                                // Any reply counts as healthy and resets errorCount, even one
                                // whose status is error.
                                errorCount = 0;
                                try {
                                    Log.v(TAG, "Longpoll response=" + response);
                                    String status = response.getString("janus");
                                    switch (status) {
                                        case "event"://when server is returning some data
                                            String sender = response.getString("sender");
                                            JSONObject pluginData = response.getJSONObject("plugindata");
                                            Log.v(TAG, "pluginId=" + sender + ", pluginData=" + pluginData);
                                            if (sender != null) {
                                                final JanusPluginHandle handle = plugins.get(sender);
                                                if (handle != null) {
                                                    // The plugin callback sees the event before any jsep
                                                    // it carries is applied to the handle.
                                                    handle.callbacks.onEvent(handle, response.getJSONObject("plugindata"));

                                                    try {
                                                        // getJSONObject throws when jsep is absent, and the
                                                        // empty catch treats that as an event without SDP. A
                                                        // type other than "offer" is taken as an answer.
                                                        JSONObject jsep = response.getJSONObject("jsep");
                                                        if (jsep != null) {
                                                            Boolean isOffer = jsep.getString("type").equals("offer");
                                                            SessionDescription sdp = new SessionDescription(isOffer ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER, jsep.getString("sdp"));
                                                            handle.setRemoteSDP(sdp, isOffer,null);
                                                        }
                                                    } catch (Exception e) {

                                                    }
                                                } else {
                                                    Log.w(TAG, "Event on unknown plugin");
                                                }
                                            }
                                            // events may also answer a pending transaction
                                        case "success"://when data from syncrequest is available
                                        case "ack"://when data from asyncrequest is available
                                            // A reply without a transaction field is ignored. For
                                            // one that has it, any matching handler is called once
                                            // and the id is removed from txnList whether or not a
                                            // handler was found.
                                            String txid = null;
                                            try {
                                                 txid = response.getString("transaction");
                                            }catch (Exception e){

                                            }
                                            if (txid != null) {
                                                final JsonResponseHandler txnHandle = txnList.get(txid);
                                                if (txnHandle != null) {
                                                    txnHandle.onSuccess(response);
                                                }
                                                txnList.remove(txid);
                                            }
                                            break;
                                        case "keepalive":
                                            //discard
                                            break;
                                        case "error":
                                            // Server-reported errors matter here only when they
                                            // carry code 458, which ends polling; other errors are
                                            // dropped.
                                            expireOn458(response);
                                            break;
                                        case "hangup":
                                            try {
                                                String pluginId = response.getString("sender");
                                                if (pluginId != null) {
                                                    JanusPluginHandle handle = plugins.get(pluginId);
                                                    if (handle != null) {
                                                        // A hangup detaches the sender's handle unless it
                                                        // has already ended; a missing sender field or an
                                                        // unknown handle is ignored.
                                                        if(!handle.ended) {
                                                            handle.detach(false);
                                                        }
                                                    }
                                                }
                                            }catch (Exception e){

                                            }
                                            break;
                                    }
                                }catch (Exception e){
                                    Log.e(TAG, "@Longpoll, Exception: "+e.toString());
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                longPollRunning = false;
                                // As an example, failures 1 through 10 only log a warning. The
                                // 11th consecutive failure sets errorCount to 11, stops the loop
                                // and fires onDisconnected once.
                                errorCount += 1;
                                if (errorCount > 10) {
                                    Log.e(TAG, "Long poll errorCount>10, Disconnected!, error=", error);
                                    longPollOn = false;
                                    longPollRunning = false;
                                    sessionEvents.onDisconnected();
                                } else {
                                    Log.w(TAG, "Long poll error: errorCount=" + errorCount);
                                }
                            }
                        }, new DefaultRetryPolicy(60000, 0, 1.0f));
                    }

                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * When the server answers with error code 458 (no such session), the session id is cleared
     * and long polling is stopped.
     */
    private void expireOn458(JSONObject response) {
        // The opt accessors do not throw here, so a reply missing janus, error or code simply
        // leaves the session alone.
        JSONObject err = response.optJSONObject("error");
        if ("error".equals(response.optString("janus")) && err != null && err.optInt("code") == 458) {
            sessionId = null;
            longPollOn = false;
        }
    }

    /**
     * generates the transactionid for requests
     */
    private String generateTransactionCode() {
        // Each of the 10 characters is drawn from these 20 symbols: Math.random() * 20 lies in [0,
        // 20), so floor gives an index from 0 to 19.
        char[] alphabet = {'0','1','2','3','4','5','6','7','8','9','a', 'b', 'c', 'd', 'e','f','g','h','i','j'};
        Integer length = alphabet.length;
        String result = "";
        for(int i = 0; i < 10; i++)
            result+=alphabet[(int) Math.floor(Math.random() * length)];
        return result;
    }

}
