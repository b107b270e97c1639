/*
 * Callback for a request whose body arrives as a JSONArray, or a Volley error.
 */
package com.privitia.lecturecapturelib.handler;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public interface JsonArrayResponseHandler {
    void onResponse(JSONArray response);
    void onErrorResponse(VolleyError error);
}
