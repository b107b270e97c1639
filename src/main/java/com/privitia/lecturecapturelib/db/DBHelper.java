/*
 * Defines and evolves the app's local SQLite schema through Android's SQLiteOpenHelper. A single
 * lazily built helper opens the database named below. On a fresh install the framework calls
 * onCreate, which builds every table and then its indices. When the stored schema version is lower
 * than DATABASE_VERSION it calls onUpgrade instead, which creates any missing tables, applies
 * cumulative resets and column additions keyed on the old version, and rebuilds indices last.
 * Tables must exist before their indices, so createTables runs before createIndices on both paths.
 */
package com.privitia.lecturecapturelib.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

/**
 * DBHelper contains construction of database. If version changes then
 * onUpgrade() will be called automatically.
 */
public class DBHelper extends SQLiteOpenHelper {
    // BEWARE: DBHelper can create tables which aren't present
    // create multiple version based upgrades on top of each other
    private static final String TAG = "DBHelper";
    /**
     * File name under the app's database directory; changing it makes the framework open a new,
     * empty database and take the onCreate path rather than onUpgrade.
     */
    private static final String DATABASE_NAME = "PrivitiaDB";
    /**
     * Stored as the database's user_version. Raising it makes the next open call onUpgrade with
     * the stored value as oldVersion, so each schema change needs a new if (oldVersion < N) block,
     * where N is the new number; for example a device at 18 opening with 21 runs the <19, <20 and
     * <21 blocks.
     */
    private static final int DATABASE_VERSION = 21;

    /**
     * Lazily created helper shared by the whole process; the private constructor forces every
     * caller through getInstance, so all of them share one cached database object.
     */
    private static DBHelper sInstance;

    /**
     * synchronized so two threads reaching this at first use cannot each build a helper; later
     * calls return the same object. The database file is not opened here, only when a caller asks
     * the helper for a readable or writable database.
     */
    public static synchronized DBHelper getInstance() {
        if (sInstance == null) sInstance = new DBHelper();
        return sInstance;
    }

    /**
     * AppController.getInstance() supplies the Context, so it must already be initialized when
     * getInstance is first called; the null factory selects the framework's default cursor type.
     */
    private DBHelper() {
        super(AppController.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Every statement uses if not exists, so this can run after a fresh create and after each
     * upgrade without failing on indices that are already present. Each indexed table and column
     * must exist when it runs, because none of these calls catches SQLException and an error here
     * ends the open. The composite (subjectId, sessionId) indices also serve queries that filter
     * on subjectId alone, since SQLite can use the leftmost columns of a composite index.
     */
    private void createIndices(SQLiteDatabase db) {
        db.execSQL(" create index if not exists idx_subjects_1  on Subjects(subjectId, sessionId);");

        // Lectures is searched by ttid, videoId and downloadId separately, so each gets its own
        // single-column index; one combined index could not help a query that filters only on its
        // second or third column.
        db.execSQL(" create index if not exists idx_lectures_1  on Lectures(ttid);");
        db.execSQL(" create index if not exists idx_lectures_2  on Lectures(videoId);");
        db.execSQL(" create index if not exists idx_lectures_3  on Lectures(downloadId);");
        db.execSQL(" create index if not exists idx_lectures_4  on Lectures(subjectId, sessionId);");


        // id is a separate column from the autoincrement _id key, so it gets no automatic index
        // and needs this one.
        db.execSQL(" create index if not exists idx_subjectBackpack_1  on subjectBackpack(id);");
        db.execSQL(" create index if not exists idx_subjectBackpack_2  on subjectBackpack(videoId);");
        db.execSQL(" create index if not exists idx_subjectBackpack_3  on subjectBackpack(downloadId);");
        db.execSQL(" create index if not exists idx_subjectBackpack_4  on subjectBackpack(subjectId, sessionId);");

        db.execSQL(" create index if not exists idx_LessonPlan_1  on LessonPlan(ttid);");
        db.execSQL(" create index if not exists idx_LessonPlan_2  on LessonPlan(subjectId, sessionId);");
        // Adds unitId after the subject/session pair, so a lookup of one unit within a subject and
        // session can use the index for all three filters.
        db.execSQL(" create index if not exists idx_LessonPlan_3  on LessonPlan(subjectId, sessionId, unitId);");

        // DownloadInfo spells the column downloadid; SQLite column names are case-insensitive, so
        // queries match it whatever capitalization they use.
        db.execSQL(" create index if not exists idx_DownloadInfo_1  on DownloadInfo(downloadid);");
        db.execSQL(" create index if not exists idx_DownloadInfo_2  on DownloadInfo(timetableId);");
        db.execSQL(" create index if not exists idx_DownloadInfo_3  on DownloadInfo(subjectId, sessionId);");

        // 1 column index
        db.execSQL(" create index if not exists idx_Video_1  on Video(ttid);");
        // Video names this column download_id with an underscore, unlike the downloadId or
        // downloadid spelling in other tables, so queries on Video must use this name.
        db.execSQL(" create index if not exists idx_Video_2  on Video(download_id);");
        db.execSQL(" create index if not exists idx_Video_3  on Video(videoId);");

        // 1 column  index
        db.execSQL(" create index if not exists idx_VideosService_1  on VideosService(ttid);");
        // Lets queries that filter on download state use the index instead of scanning the whole
        // table.
        db.execSQL(" create index if not exists idx_VideosService_2  on VideosService(isdownloaded);");
        db.execSQL(" create index if not exists idx_VideosService_3  on VideosService(downloadid);");
        db.execSQL(" create index if not exists idx_VideosService_4  on VideosService(videoid);");

        // 1 column index
        db.execSQL(" create index if not exists idx_Notepad_1  on Notepad(ttid);");

        // 1 column index
        db.execSQL(" create index if not exists idx_VideoEditingCoords_1  on VideoEditingCoords(ttid);");

        // FlippedLecture is searched either by videoId or by subject and session, so it gets one
        // index for each access pattern.
        db.execSQL(" create index if not exists idx_FlippedLecture_1  on FlippedLecture(videoId);");
        db.execSQL(" create index if not exists idx_FlippedLecture_2  on FlippedLecture(subjectId, sessionId);");
        // 1 column index
        db.execSQL(" create index if not exists idx_ContentUsage_1  on ContentUsage(contentid);");

        // 1 column index
        db.execSQL(" create index if not exists idx_Slides_1  on Slides(ttid);");
    }

    /**
     * Each create uses if not exists. On upgrade an existing table therefore keeps its old columns
     * and rows, while absent tables are created with the full current schema. The column lists
     * here only reach newly created tables, which is why onUpgrade also runs ALTER TABLE for older
     * ones. Columns with a default such as 0 or -1 take it when an insert omits them. Under SQLite
     * affinity rules a declared long gets NUMERIC affinity, so integers are still stored as
     * integers. The blank string pieces between columns only add spaces.
     */
    private void createTables(SQLiteDatabase db) {

        // Table creation of subject
        db.execSQL("create table if not exists Subjects ("
                + "_id integer primary key autoincrement"

                // subject specific
                + ", subjectId long"
                + ", subjectName text"
                + ", sessionId integer"
                + ", sessionName text"

                + ", professorId integer"
                + ", professorName text"

                + ", professorImageUrl text"
                + ", departmentId integer"
                + ", department text"
                + ", instituteId integer"
                + ", institute text"
                + ", videoCount integer"
                + ", subscribed integer default 0"
                + ", isLessonPlanAvailable integer"
                + ", isSynced integer default 0"
                + ", flippedLecturesCount integer default 0"
                + ", subjectDescription text"
                + " );");

        // Table creation of lectures
        db.execSQL("create table if not exists Lectures ("
                + "_id integer primary key autoincrement"

                + ", ttid integer"

                + ", active integer"

                + ", status integer"

                + ", videoId integer"

                // subject specific
                + ", subjectId integer"
                + ", subjectName text"
                + ", sessionId integer"
                + ", sessionName text"

                + ", topic text"
                + ", professorId integer"
                + ", professorName text"
                + ", professorImageUrl text"

                + ", departmentId integer"
                + ", department text"
                + ", instituteId integer"
                + ", institute text"

                + ", startTime text"
                + ", endTime text" + ", actualDuration real"

                + ", tapNToggle text"

                // offline specific
                + ", downloadId long"

                + ", slideCount integer"
                + ", noaudio integer"
                + ", views integer"
                + ", documentCount integer"
                + ", seqNo integer"

                + ", lastPosition real"

                + ", recentlyWatched integer default 0"
                + ", newContent integer default 0"
                + ", live integer default 0"
                + " );");


        // Subjectbookpack table creation
        db.execSQL("create table if not exists subjectBackpack ("
                + "_id integer primary key autoincrement"

                // subject specific
                + ", subjectId integer"
                + ", sessionId integer"

                // lecture specific
                + ", ttId integer default 0"
                + ", videoId long default 0"
                + " " +
                ", fileName text"
                + ", description text"
                + ", filePath text"
                + ", fileLength long default 0"
                + ", createdBy text"
                + ", fileDate text"
                + ", mimetype text"
                + " "
                + ", id integer"

                // files specific
                + ", thumbnail text"
                + " "

                // offline specific
                + ", timepoint real"
                + ", filepathlocal text"
                + ", downloadId integer default -1"
                + ", isdownloaded integer default 0"
                + " " +

                ");");


        // Table creation of lesson plan
        db.execSQL("create table if not exists LessonPlan ("
                + "_id integer primary key autoincrement"

                + ", unitId integer"
                + ", unitName text"

                + ", subjectId integer"
                + ", sessionId integer"

                + ", topicId integer default 0"
                + ", topicName text"
                + ", lectureName text"
                + ", seqNo integer default 0"
                + " " +

                ", profName text"
                + ", startTime text"
                + " " +

                ", ttid integer default 0"
                + ", realttid integer default 0"
                + ", tapNToggle text"

                + ", slideCount integer"
                + ", noaudio integer"
                + ", views integer"

                + ", status integer"
                + " " +

                ", actualDuration real"
                + ", lastPosition real"
                + ", documentCount integer"

                + " );");

        // Table creation of profile
        db.execSQL("create table if not exists Profile ("
                + "_id integer primary key autoincrement"

                + ", userId integer"
                + ", userType integer"
                + ", fname text"
                + ", lname text"

                + ", fullname text"
                + " "

                + ", sessionId integer"
                + ", sessionName text"

                + " "

                + ", email text"
                + ", pic text"
                + ", departmentName text"
                + ", instituteName text"
                + ", batchName text"
                + " "

                + ", courseName text"
                + ", selfenroll integer"
                + ", localIp text"
                + ", staticIp text"
                + " "

                + ", instance text"
                + " "

                // karma
                + ", karmaX integer"
                + ", karmaY integer"
                + ", karmaTotal integer"
                + " "

                // karma gradient
                + ", karmaGradient real"

                // self schedule
                + ", selfSchedule integer"

                + " " +

                " );");

        // downloadinfo table creation
        db.execSQL("create table if not exists DownloadInfo ("
                + "_id integer primary key autoincrement"

                + ", subjectId integer default -1"
                + ", sessionId integer default -1"

                + ", timetableId integer default -1"
                + ", backpackId integer"
                + ", downloadid long default -1"
                + ", filepathlocal text"
                + ", isdownloaded integer default 0"
                + ");");

        // Video table creation
        db.execSQL("create table if not exists Video ("
                + "_id integer primary key autoincrement"

                + ", ttid integer"
                + ", videoId long"
                + ", fcId long"

                + ", videoPos integer"
                + ", subjectId long"
                + ", sessionId long"
                + ", subjectName text"
                + " "

                + ", filePath text"
                + ", filePath2 text"
                + " "

                + ", topic text"
                + ", professor text" // professor name
                + ", startPos integer"
                + ", endPos integer"
                + ", tapNToggle integer"
                + " "

                + ", isDownloaded integer default 0"
                + ", filepathLocal text"
                + ", download_id long  default -1"
                + ", filelength long  default 0"
                + " "

                + ", filekey text"
                + " "

                + ");");


        // Creating VideoService table
        db.execSQL("create table if not exists VideosService ("
                + "_id integer primary key autoincrement"
                + ", videoid long"
                + ", filepathlocal text"
                + ", ttid integer"
                + ", downloadid integer default -1"
                + ", isdownloaded integer default 0"
                + ", percentage integer default 0"
                + ", views integer default 1"
                + ");");


        // notes
        db.execSQL("create table if not exists Notepad ("
                + "_id integer primary key autoincrement"
                + ", ttid integer"
                + ", description integer"
                + ", name text"
                + ", shared integer"
                + ", startpos real"
                + ", endpos real default 0.0"
                + ", createdby long"
                + ", own integer"
                + ", id integer"
                + ", studentId integer"
                + ", pq text"
                + ", code text"
                + ", updatedDate text"
                + " );");


        // Holds integer start and end positions keyed by ttid. ttid has no unique constraint, so
        // several rows can share one, and they are found through the ttid index.
        db.execSQL("create table if not exists VideoEditingCoords ("
                + "_id integer primary key autoincrement"
                + ", ttid integer"
                + ", startpos integer"
                + ", endpos integer"
                + ");");

        // Table creation of flipped lecture
        db.execSQL("create table if not exists FlippedLecture ("
                + "_id integer primary key autoincrement"
                + ", categoryId integer"
                + ", categoryTitle text"

                // basic info
                + ", topic text"

                + ", subjectId integer"
                + ", sessionId integer"
                + ", lectureName text"

                + ", profName text"
                + ", startTime text"
                + ", videoId integer default 0"
                + ", tapNToggle text"
                + ", picUrl text"
                + ", views integer"

                + ", actualDuration real"
                + ", lastPosition real"

                + ", status integer"

                + ");");


        // Content usage table creation
        db.execSQL("create table if not exists ContentUsage ("
                + "_id integer primary key autoincrement"
                + ", contentid long"
                + ", duration real"
                + ", viewNum integer"

                + ", POS integer"
                + ", dttm text"
                + ", speed real"
                + ", synced integer default 0"

                + ");");

        // Slides table
        db.execSQL("create table if not exists Slides ("
                + "_id integer primary key autoincrement"
                + ", ttid integer"
                + ", fileid text"
                + ", embed_id integer"

                + ", end_point integer"
                + ", timepoint integer"

                + ", editcount integer"
                + " );");

    } // createTables


    /**
     * called when db is created newly, for new privitia installation
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables first and then indices, because an index on a missing table fails. The framework
        // calls this only for a database with no stored version yet, inside the same transaction
        // that records the version.
        createTables(db);
        createIndices(db);
    }


    /**
     * oldVersion can't be zero
     * create upgrades on top of each other
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Creating additional tables / clearing data
        createTables(db);

        // Runs inside the framework's upgrade transaction. An exception that escapes this method
        // rolls back every change and leaves the version as it was, so the next open tries again.
        // createTables has already run above, so any table that was absent now exists with its
        // current columns before the ALTERs below. Each ALTER catches its own SQLException, while
        // createTables and createIndices are not wrapped.
        Log.i(TAG, "oldversion = " + oldVersion + ", newversion = " + newVersion);


        // The blocks are separate ifs, not else-if, so an old version runs every block whose
        // threshold it is below, in ascending order: oldVersion 6 runs all of them, oldVersion 16
        // only the <17 through <21 blocks. This block drops whole tables and discards their rows.
        if (oldVersion < 7) {
            db.execSQL("DROP TABLE IF EXISTS Users");
            // Subjects and ContentUsage are dropped here and also appear in createTables, so the
            // call below brings them back empty with current columns; dropped tables that
            // createTables does not define stay removed.
            db.execSQL("DROP TABLE IF EXISTS Subjects");
            db.execSQL("DROP TABLE IF EXISTS Timetable");
            db.execSQL("DROP TABLE IF EXISTS Videos");
            db.execSQL("DROP TABLE IF EXISTS Subjects");
            db.execSQL("DROP TABLE IF EXISTS VideoBookmarks");
            db.execSQL("DROP TABLE IF EXISTS VideoNotes");
            db.execSQL("DROP TABLE IF EXISTS VideoHandraiser");
            db.execSQL("DROP TABLE IF EXISTS Pdfs");
            db.execSQL("DROP TABLE IF EXISTS PdfsService");
            db.execSQL("DROP TABLE IF EXISTS PdfBookmarks");
            db.execSQL("DROP TABLE IF EXISTS Quizzes");
            db.execSQL("DROP TABLE IF EXISTS QuizzesService");
            db.execSQL("DROP TABLE IF EXISTS QuizzesImageService");
            db.execSQL("DROP TABLE IF EXISTS Playlists");
            db.execSQL("DROP TABLE IF EXISTS Notifications");
            db.execSQL("DROP TABLE IF EXISTS ContentUsage");
            db.execSQL("DROP TABLE IF EXISTS ContentRatings");
            db.execSQL("DROP TABLE IF EXISTS Subjectstudent");
            db.execSQL("DROP TABLE IF EXISTS Attendance");
            db.execSQL("DROP TABLE IF EXISTS Institute");
            // Tables dropped above that are still in use are created again here.
            createTables(db);
            // Clears stored preferences only on this path; the <8 block, which runs next for these
            // versions, then reads the preference store after it has been cleared.
            SharedPrefsUtils.clearPrefs(AppController.getInstance());

            // VideosService either was just created with ttid by createTables or existed before.
            // In the first case SQLite rejects the duplicate column and the catch lets the upgrade
            // go on. In the second the column is added with no default, so existing rows read
            // NULL.
            try {
                db.execSQL("ALTER TABLE VideosService "
                        + " ADD COLUMN "
                        + "ttid INTEGER ");
            } catch (SQLException e) {
                // The failure is only printed; the upgrade continues and the framework still
                // records the new version once this method returns.
                e.printStackTrace();
            }
        }

        // Besides a schema change, this block rewrites a stored preference.
        if (oldVersion < 8) {
            try {
                // Adds the column only where Profile predates it; for a Profile just built by
                // createTables the column already exists and the error is caught.
                db.execSQL("ALTER TABLE Profile " + " ADD COLUMN instance STRING ");
            } catch (SQLException e) {
                // expected
                e.printStackTrace();
            }

            // if ip is set, prefix it with the http scheme
            if (!"".equals(SharedPrefsUtils.getIP(AppController.getInstance()))) {
                String ip = SharedPrefsUtils.getIP(AppController.getInstance());
                ip = "http://" + ip;
                SharedPrefsUtils.saveIP(AppController.getInstance(), ip);
            }
        }

        // Each column sits in its own try, so a duplicate-column error on the first does not skip
        // the second. Columns added this way get no default, unlike the default 0 in createTables,
        // so rows that already existed read NULL.
        if (oldVersion < 9) {
            try {
                db.execSQL("ALTER TABLE Subjects ADD COLUMN "
                        + "flippedLecturesCount INTEGER ");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE Video ADD COLUMN " + "filelength LONG ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Five columns across three tables, each statement isolated, so a column that is already
        // present in one table does not block the additions to the others.
        if (oldVersion < 11) {
            try {
                db.execSQL("ALTER TABLE Lectures ADD COLUMN " + "lastPosition REAL ");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE FlippedLecture ADD COLUMN " + "actualDuration REAL ");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE FlippedLecture ADD COLUMN " + "lastPosition REAL ");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE LessonPlan ADD COLUMN " + "actualDuration REAL ");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("ALTER TABLE LessonPlan ADD COLUMN " + "lastPosition REAL ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // createTables gives fileLength a default of 0; a column added here has none, so backpack
        // rows from before the upgrade read NULL until they are rewritten.
        if (oldVersion < 12) {
            try {
                db.execSQL("ALTER TABLE subjectBackpack ADD COLUMN " + "fileLength LONG ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }


        // Adds topic to FlippedLecture tables created before it was part of the schema.
        if (oldVersion < 14) {
            try {
                db.execSQL("ALTER TABLE FlippedLecture ADD COLUMN " + "topic TEXT ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The three <15 blocks share one threshold and always run together, each guarded
        // separately; their order does not matter because each adds a different Video column.
        if (oldVersion < 15) {
            try {
                db.execSQL("ALTER TABLE Video ADD COLUMN " + "topic TEXT ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Second of the <15 Video additions; it still runs when the topic addition above fails.
        if (oldVersion < 15) {
            try {
                db.execSQL("ALTER TABLE Video ADD COLUMN " + "professor TEXT ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Third of the <15 Video additions; it is isolated from the two above in the same way.
        if (oldVersion < 15) {
            try {
                db.execSQL("ALTER TABLE Video ADD COLUMN " + "fcId LONG ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // createTables declares realttid with default 0; when it is added here, existing
        // LessonPlan rows get NULL instead.
        if (oldVersion < 16) {
            try {
                db.execSQL("ALTER TABLE LessonPlan ADD COLUMN " + "realttid INTEGER ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Profile gains karmaGradient as REAL, matching the type declared in createTables.
        if (oldVersion < 17) {
            try {
                db.execSQL("ALTER TABLE Profile ADD COLUMN " + "karmaGradient REAL ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // percentage defaults to 0 only in tables created by createTables; rows already in an
        // older VideosService read NULL here.
        if (oldVersion < 18) {
            try {
                db.execSQL("ALTER TABLE VideosService ADD COLUMN " + "percentage INTEGER ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // createTables gives views a default of 1, but this ALTER sets none, so upgraded rows
        // start as NULL rather than 1.
        if (oldVersion < 19) {
            try {
                db.execSQL("ALTER TABLE VideosService ADD COLUMN " + "views INTEGER ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Adds selfSchedule to older Profile tables; a Profile created during this upgrade already
        // has it and the error is caught.
        if (oldVersion < 20) {
            try {
                db.execSQL("ALTER TABLE Profile ADD COLUMN " + "selfSchedule INTEGER ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Highest threshold, matching DATABASE_VERSION 21: a device at version 20 runs only this
        // block before the indices are rebuilt.
        if (oldVersion < 21) {
            try {
                db.execSQL("ALTER TABLE Video ADD COLUMN " + "sessionId LONG ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // recreate indices
        createIndices(db);
    }
}
