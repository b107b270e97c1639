/*
 * Holds one points count, which reads 0 until a parser fills it.
 */
package com.privitia.lecturecapturelib.models;

public class NotepadKarma {

    private int points;

    public NotepadKarma() {
    }

    public int getPoints() {
        return points;
    }
}
