/*
 * Declares fifteen constants naming table kinds, with no fields or methods attached.
 */
package com.privitia.lecturecapturelib.enums;

public enum DbTableType {
    SUBJECTS, LECTURES, FEEDS, LESSON_PLAN, FLIPPED_LECTURES, SUBJECT_DISCUSSIONS, DISCOS, TRENDING_TOPICS, TOPICS, RECENTLY_WATCHED, NEW_CONTENT, LIVE, SUBJECT_BACKPACK, PROFILE, CLEAR_DATA
}
