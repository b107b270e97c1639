package com.privitia.vclib.core;

import org.json.JSONObject;

/**
 * Events of a Janus session: created (with the server's answer, or null when it already existed),
 * long poll lost, and request errors.
 */
public interface JanusSessionEvents {
    void onConnected(JSONObject message);
    void onDisconnected();
    void onError(String message);
}
