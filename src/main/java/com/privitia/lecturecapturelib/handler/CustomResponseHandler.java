/*
 * Callback contract for a request that yields a raw string body or a Volley error, plus the
 * response headers.
 */
package com.privitia.lecturecapturelib.handler;

import com.android.volley.VolleyError;

import java.util.Map;

public interface CustomResponseHandler {
    void onSuccess(String response);
    void onError(VolleyError error);

    void onResponseHeader(Map<String, String> headers);
}
