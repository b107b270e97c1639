/*
 * Click callback carrying the chosen Backpack item and its position in the list.
 */
package com.privitia.lecturecapturelib.handler;

import com.privitia.lecturecapturelib.models.Backpack;

public interface OnBackpackClickHandler {
    void onClick(Backpack backpack, int position);
}
