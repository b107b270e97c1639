package com.privitia.lecturecapturelib.handler;

/**
 * Single-method callback that asks the implementer to refresh its UI.
 */
public interface UpdateDBHandler {
    public void refreshUI();
}
