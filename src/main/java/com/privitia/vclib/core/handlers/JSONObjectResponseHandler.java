package com.privitia.vclib.core.handlers;

import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONObject;

/**
 * Callback for a Janus request parsed into a JSONObject. Headers arrive through their own method.
 */
public interface JSONObjectResponseHandler {
    void onResponse(JSONObject response);
    void onErrorResponse(VolleyError error);

    void onResponseHeader(Map<String, String> headers);
}
