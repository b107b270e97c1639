/*
 * Declares four lecture action kinds as plain constants without fields.
 */
package com.privitia.lecturecapturelib.enums;

public enum LectureActionType {NOTES,QUESTIONS,BOOKMARKS,QUESTION_FC}
