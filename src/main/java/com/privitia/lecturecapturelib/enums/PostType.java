/*
 * Declares eight post kinds as plain enum constants, without fields.
 */
package com.privitia.lecturecapturelib.enums;

public enum PostType {

    EDITANSWER,
    WRITEANSWER,
    EDITQUESTION,
    WRITEFEEDBACK,
    WRITECOMMENT,
    ASKQUESTION,
    ASKCOURSEQUESTION,
    ASKTOPICQUESTION
}
