/*
 * Callback reporting success with no payload, or failure as a message string.
 */
package com.privitia.lecturecapturelib.handler;

public interface IVolleyCallback {
    void onSuccess();
    void onError(String error);
}
