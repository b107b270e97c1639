/*
 * Keeps a user profile in the Profile table. save inserts a UserProfile together with its karma
 * values, and getUserProfile rebuilds one UserProfile with a Karma from the stored rows. update
 * replaces the picture and clear empties the table. None of these statements filter by user, so
 * they act on every row in the table. Saving again without clear adds another row.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.Karma;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.StringUtils;

public class UserProfileHelper {
    /**
     * The 22 columns must stay in the same order as the argument array in add. The three karma
     * values are stored in separate columns and reassembled into a Karma on read.
     */
    private static final String SQL_INSERT = "insert into Profile"
                    + "(userId, userType, fname, lname, fullname, sessionId, sessionName, email, pic, departmentName, instituteName, batchName, courseName, selfenroll, localIp, staticIp, instance, karmaX, karmaY, karmaTotal, karmaGradient, selfSchedule) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_GET = "select * from Profile";
    private static final String SQL_DELETE = "delete from Profile";
    private static final String SQL_UPDATE = "update Profile set pic=?";

    /**
     * Ignores a null profile; otherwise it delegates to add.
     */
    public static void save(SQLiteDatabase ttDB, UserProfile userProfile) {
        if (userProfile == null) {
            return;
        }

        add(ttDB, userProfile);
    }

    public static void add(SQLiteDatabase ttDB, UserProfile userProfile) {
        ttDB.execSQL(SQL_INSERT,
                        new Object[] {
                        userProfile.getUserId(), userProfile.getUserType(),
                        StringUtils.prepare(userProfile.getFname()), StringUtils.prepare(userProfile.getLname()),
                        StringUtils.prepare(userProfile.getFullname()), userProfile.getSessionId(),
                        StringUtils.prepare(userProfile.getSessionName()), StringUtils.prepare(userProfile.getEmail()),
                        StringUtils.prepare(userProfile.getPic()), StringUtils.prepare(userProfile.getDepartmentName()),
                        StringUtils.prepare(userProfile.getInstituteName()), StringUtils.prepare(userProfile.getBatchName()),
                        StringUtils.prepare(userProfile.getCourseName()),
                        userProfile.getSelfenroll(), "http://" + StringUtils.prepare(userProfile.getLocalip()),
                        "http://" + StringUtils.prepare(userProfile.getStaticip()),
                        StringUtils.prepare(userProfile.getInstance()), userProfile.getKarma().getX(),
                        userProfile.getKarma().getY(), userProfile.getKarma().getTotal(), userProfile.getKarmaGradient(),
                        userProfile.getSelfSchedule()
                        });
    }

    /**
     * Returns null when the table is empty. One UserProfile and one Karma are filled across all
     * rows, so with several rows the values of the last row returned win.
     */
    public static UserProfile getUserProfile(SQLiteDatabase ttDB) {
        Cursor cursor = ttDB.rawQuery(SQL_GET, null);

        UserProfile user;

        if (cursor.getCount() < 1) {
            user = null;
        } else {
            user = new UserProfile();
            Karma karma = new Karma();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                user.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
                user.setFname(cursor.getString(cursor.getColumnIndex("fname")));
                user.setLname(cursor.getString(cursor.getColumnIndex("lname")));
                user.setSessionId(cursor.getInt(cursor.getColumnIndex("sessionId")));
                user.setSessionName(cursor.getString(cursor.getColumnIndex("sessionName")));
                user.setPic(cursor.getString(cursor.getColumnIndex("pic")));
                user.setBatchName(cursor.getString(cursor.getColumnIndex("batchName")));
                user.setCourseName(cursor.getString(cursor.getColumnIndex("courseName")));
                user.setDepartmentName(cursor.getString(cursor.getColumnIndex("departmentName")));
                user.setInstituteName(cursor.getString(cursor.getColumnIndex("instituteName")));
                user.setFullname(cursor.getString(cursor.getColumnIndex("fullname")));
                user.setUserType(cursor.getInt(cursor.getColumnIndex("userType")));
                user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                user.setSelfenroll(cursor.getInt(cursor.getColumnIndex("selfenroll")));
                user.setLocalip(cursor.getString(cursor.getColumnIndex("localIp")));
                user.setStaticip(cursor.getString(cursor.getColumnIndex("staticIp")));
                user.setInstance(cursor.getString(cursor.getColumnIndex("instance")));
                karma.setX(cursor.getInt(cursor.getColumnIndex("karmaX")));
                karma.setY(cursor.getInt(cursor.getColumnIndex("karmaY")));
                karma.setTotal(cursor.getInt(cursor.getColumnIndex("karmaTotal")));
                user.setKarmaGradient(cursor.getFloat(cursor.getColumnIndex("karmaGradient")));
                user.setSelfSchedule(cursor.getInt(cursor.getColumnIndex("selfSchedule")));
                // The same Karma instance is attached again on each pass, so the returned user
                // carries the karma values of the last row.
                user.setKarma(karma);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return user;
    }

    /**
     * Sets pic on every Profile row, since the statement has no where clause.
     */
    public static void update(SQLiteDatabase ttDB, String userProfilePic) {
        ttDB.execSQL(SQL_UPDATE,
                new Object[] {
                        StringUtils.prepare(userProfilePic)
                });
    }

    /**
     * Deletes every profile row inside a transaction, which endTransaction rolls back if execSQL
     * throws.
     */
    public static void clear(SQLiteDatabase ttDB) {
        ttDB.beginTransaction();
        try {
            ttDB.execSQL(SQL_DELETE);
            ttDB.setTransactionSuccessful();
        } finally {
            ttDB.endTransaction();
        }
    }
}
