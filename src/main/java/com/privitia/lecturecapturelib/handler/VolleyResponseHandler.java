/*
 * Callback for a request yielding a string body or a Volley error, with no header hook.
 */
package com.privitia.lecturecapturelib.handler;

import com.android.volley.VolleyError;

public interface VolleyResponseHandler {
    void onSuccess(String response);
    void onError(VolleyError error);
}
