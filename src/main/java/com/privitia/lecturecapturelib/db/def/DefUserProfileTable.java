/*
 * Defines the Profile table as column name constants and a single create statement. It declares no
 * index, unlike the other table definitions shown. Because the statement uses if not exists,
 * columns added to the constant list appear only in newly created tables.
 */
package com.privitia.lecturecapturelib.db.def;

/**
 * List of all columns and constants in user profile table
 */
public class DefUserProfileTable {

	public static final String USER_PROFILE_TABLE = "Profile";

	public static final String USER_ID = "userId";
	public static final String USERTYPE = "userType";
	public static final String FNAME = "fname";
	public static final String LNAME = "lname";
	public static final String FULLNAME = "fullname";
	public static final String SESSION_ID = "sessionId";
	public static final String SESSION_NAME = "sessionName";
	public static final String EMAIL = "email";
	public static final String PIC_URL = "pic";
	public static final String DEPT_NAME = "departmentName";
	public static final String INST_NAME = "instituteName";
	public static final String BATCH_NAME = "batchName";
	public static final String COURSE_NAME = "courseName";
	public static final String SELF_ENROLL = "selfenroll";
	public static final String LOCAL_IP = "localIp";
	public static final String STATIC_IP = "staticIp";
	public static final String INSTANCE = "instance";
	public static final String KARMA_X = "karmaX";
	public static final String KARMA_Y = "karmaY";
	public static final String KARMA_TOTAL = "karmaTotal";
	public static final String KARMA_GRADIENT = "karmaGradient";
	public static final String SELF_SCHEDULE = "selfSchedule";

	/**
	 * No column besides _id has a default, so every field is null until an insert sets it.
	 * karmaGradient is real, while the other karma values, selfenroll and selfSchedule are
	 * integers and the IP and instance fields are text.
	 */
	public static final String USER_PROFILE_CREATE_TABLE = "create table if not exists "
			+ USER_PROFILE_TABLE + " (_id integer primary key autoincrement, "
			+ USER_ID + " integer, "
			+ USERTYPE + " integer, "
			+ FNAME + " text, "
			+ LNAME + " text, "
			+ FULLNAME + " text,  "

			+ SESSION_ID + " integer, "
			+ SESSION_NAME + " text, "
			+ EMAIL + " text,  "
			+ PIC_URL + " text,  "

			+ DEPT_NAME + " text,  "
			+ INST_NAME + " text,  "
			+ BATCH_NAME + " text,  "
			+ COURSE_NAME + " text,  "

			+ SELF_ENROLL + " integer,  "
			+ LOCAL_IP + " text,  "
			+ STATIC_IP + " text,  "
			+ INSTANCE + " text,  "

			+ KARMA_X + " integer,  "
			+ KARMA_Y + " integer,  "
			+ KARMA_TOTAL + " integer,  "
			+ KARMA_GRADIENT + " real,  "
			+ SELF_SCHEDULE + " integer  "
			+ ");";
}
