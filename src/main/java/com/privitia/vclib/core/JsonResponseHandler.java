package com.privitia.vclib.core;

import org.json.JSONObject;

/**
 * Result of a Janus request or of a step built on one.
 */
public interface JsonResponseHandler {
    void onSuccess(JSONObject response);
    void onError(String error);
}
