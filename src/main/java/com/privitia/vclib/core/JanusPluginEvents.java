/*
 * Callback contract with one method per event, each given the handle it concerns, so one listener
 * can tell several handles apart.
 */
package com.privitia.vclib.core;

import org.json.JSONObject;

/**
 * Events of one attached Janus plugin handle and its peer connection.
 */
public interface JanusPluginEvents {
    void onDetached(JanusPluginHandle pluginHandle);
    /**
     * The Boolean flags here and below are boxed, so an implementation that unboxes them without a
     * null check fails on a null argument.
     */
    void onWebrtcState(JanusPluginHandle pluginHandle, Boolean isConnected);
    void onMediaState(JanusPluginHandle pluginHandle, Boolean isReceiving, JanusSession.MediaType type);
    void onLocalSDP(JanusPluginHandle pluginHandle, String sdp, Boolean isOffer, Boolean isRestart);
    void onRemoteSDP(JanusPluginHandle pluginHandle, String sdp, Boolean isOffer);
    void onIceConnected(JanusPluginHandle pluginHandle);
    void onIceDisconnected(JanusPluginHandle pluginHandle);
    void onIceConnectionFailed(JanusPluginHandle pluginHandle);
    void onEvent(JanusPluginHandle pluginHandle, JSONObject event);
    void onSlowLink(JanusPluginHandle pluginHandle);
}
