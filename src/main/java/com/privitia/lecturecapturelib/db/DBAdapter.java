/*
 * Wraps one SQLiteDatabase handle and passes it to static table helpers, so callers work with
 * model objects and Cursors instead of SQL. open, or createDb which calls it, must run first: it
 * gets the writable database from the DBHelper singleton and stores it in the db field that every
 * other method passes on. Many save methods for a subject and session pair clear that pair first
 * and then save, so a repeated sync replaces rows rather than adding to them. Methods that return
 * a Cursor leave it open for the caller to close.
 */
package com.privitia.lecturecapturelib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.privitia.lecturecapturelib.db.dao.BackpackHelper;
import com.privitia.lecturecapturelib.db.dao.ContentUsageHelper;
import com.privitia.lecturecapturelib.db.dao.DownloadInfoHelper;
import com.privitia.lecturecapturelib.db.dao.DownloadedVideoHelper;
import com.privitia.lecturecapturelib.db.dao.FlippedLectureHelper;
import com.privitia.lecturecapturelib.db.dao.LectureHelper;
import com.privitia.lecturecapturelib.db.dao.LessonPlanHelper;
import com.privitia.lecturecapturelib.db.dao.NotepadHelper;
import com.privitia.lecturecapturelib.db.dao.SlidesHelper;
import com.privitia.lecturecapturelib.db.dao.SubjectsHelper;
import com.privitia.lecturecapturelib.db.dao.UserProfileHelper;
import com.privitia.lecturecapturelib.db.dao.VideoEditingCoordsHelper;
import com.privitia.lecturecapturelib.db.dao.VideoHelper;
import com.privitia.lecturecapturelib.models.Backpack;
import com.privitia.lecturecapturelib.models.ContentUsage;
import com.privitia.lecturecapturelib.models.DownloadInfo;
import com.privitia.lecturecapturelib.models.EditingCoord;
import com.privitia.lecturecapturelib.models.FlippedLectureCategory;
import com.privitia.lecturecapturelib.models.Lecture;
import com.privitia.lecturecapturelib.models.LectureUnit;
import com.privitia.lecturecapturelib.models.Notepad;
import com.privitia.lecturecapturelib.models.Slides;
import com.privitia.lecturecapturelib.models.Subject;
import com.privitia.lecturecapturelib.models.SubjectInfo;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.models.VideoDownloadInfo;
import com.privitia.lecturecapturelib.models.VideoParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DBAdapter {

    /**
     * Null until open succeeds; every method below passes it on as it is, so calling any of them
     * before a successful open gives the helper null.
     */
    private SQLiteDatabase db;

    private DBHelper dbHelper;

    public void createDb() {
        open();
    }

    /**
     * Each call fetches the singleton again and replaces db with the handle it returns.
     */
    public void open() {
        dbHelper = DBHelper.getInstance();
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // A failed open is only logged; db keeps its earlier value, which is null on a first
            // call, so isOpen then reports false.
            e.printStackTrace();
        }
    }

    public void closeDb() {
    }

    /**
     * Checks both that open assigned a handle and that the handle has not been closed since.
     */
    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    /**
     * Empties the tables named in clearContent; the rows go but the tables remain.
     */
    public void clearDb() {
        clearContent();
    }

    /**
     * Tables are emptied one after another with no transaction. If execSQL throws SQLException
     * partway through, the tables before it are already empty and those after it keep their rows.
     */
    private void clearContent() {
        clear("Subjects");
        clear("Lectures");
        clear("subjectBackpack");
        clear("LessonPlan");
        clear("Profile");
        clear("Video");
        clear("Notepad");
        clear("DownloadInfo");
        clear("FlippedLecture");
        clear("ContentUsage");
    }

    public void saveContentUsage(ContentUsage usage){
        ContentUsageHelper.save(db, usage);
    }

    public ArrayList<ContentUsage> getPendingContentUsage(){
       return ContentUsageHelper.getPending(db);
    }
    
    public void saveSubjects(ArrayList<Subject> subjects){
        SubjectsHelper.save(db, subjects);
    }

    /**
     * The helper's clear takes the same subject and session ids as save, so the replacement is
     * aimed at this one pair rather than at the whole lesson plan table.
     */
    public void saveLessonPlan(ArrayList<LectureUnit> lessonPlanUnits, int subjectId, int sessionId) {
        LessonPlanHelper.clear(db, subjectId, sessionId);
        LessonPlanHelper.save(db, lessonPlanUnits, subjectId, sessionId);
    }

    /**
     * Follows the same clear-then-save order as saveLessonPlan, keyed by the same subject and
     * session ids.
     */
    public void saveFlippedLectures(ArrayList<FlippedLectureCategory> flippedLectureCategories, int subjectId, int sesionId) {
        FlippedLectureHelper.clear(db, subjectId, sesionId);
        FlippedLectureHelper.save(db, flippedLectureCategories, subjectId, sesionId);
    }

    /**
     * Replaces the whole backpack for the pair, unlike saveBackpackInfo, which saves one item for
     * a given video without clearing first.
     */
    public void saveSubjectBackpack(ArrayList<Backpack> backpack, int subjectId, int sessionId) {
        BackpackHelper.clear(db, subjectId, sessionId);
        BackpackHelper.save(db, backpack, subjectId, sessionId);
    }

    /**
     * Nothing is cleared first; a caller that needs to replace an item deletes it first, as
     * saveVideoBackpack does.
     */
    public void saveBackpackInfo(Backpack backpack, int subjectId, int sessionId, long videoId) {
        BackpackHelper.save(db, backpack, subjectId, sessionId, videoId);
    }

    /**
     * clear takes no key and runs before save, so the stored profile is replaced as a whole by
     * this one.
     */
    public void saveUserProfile(UserProfile userProfile){
        UserProfileHelper.clear(db);
        UserProfileHelper.save(db, userProfile);
    }

    /**
     * Only a file path is passed, with no profile id, so the helper decides which profile row it
     * changes.
     */
    public void updateProfilePic(String filepath){
        UserProfileHelper.update(db, filepath);
    }

    public void updateBackpackForLargeFiles(Backpack backpack){
        BackpackHelper.updateBackpackForLargeFiles(db, backpack);
    }

    public void updateBackpackDownloadInfo(long downloadId) {
        BackpackHelper.updateBackpackDownloadInfo(db, downloadId);
    }

    /**
     * Despite the backpack in its name, this updates DownloadInfoHelper's download records, while
     * updateBackpackDownloadInfo above goes to BackpackHelper with the same kind of download id.
     */
    public void updateDownloadedBackpackInfo(long downloadId) {
        DownloadInfoHelper.updateDownloadInfo(db, downloadId);
    }

    /**
     * The playback position is written to the lesson plan by video id (its ttid column holds the
     * video id) and to the lectures by timetable id, so that the two copies match.
     */
    public void updateLectureDetails(long id, long videoId, long currentTime) {
        LessonPlanHelper.saveCurrentPosition(db , currentTime , videoId);
        LectureHelper.saveCurrentPosition(db , currentTime , id);
    }

    /**
     * Flipped lectures keep their position through their own helper, keyed by id alone, so unlike
     * updateLectureDetails no lesson plan position is written.
     */
    public void updateFCDetails(long id,  long currentTime) {
        FlippedLectureHelper.saveCurrentPosition(db , currentTime , id);
    }

    public void updateSubjectInfo(SubjectInfo subjectInfo , int sessionId){
        SubjectsHelper.updateSubjectInfo(db , subjectInfo , sessionId);
    }

    public void updateVideoDownloadInfo(VideoDownloadInfo videoDownloadInfo) {
        DownloadedVideoHelper.updateDownloadInfo(db, videoDownloadInfo);
    }

    public void updateVideoDownloadProgess(long vid , int progress){
        DownloadedVideoHelper.updateDownloadProgess(db , vid , progress );
    }

    /**
     * Clears this subject and session's lectures before saving the list, the same replace pattern
     * as the lesson plan.
     */
    public void saveLectures(ArrayList<Lecture> lectures, int subjectId, int sessionId, boolean addResource, boolean addAssignment, boolean addForum) {
        LectureHelper.clear(db, subjectId, sessionId);
        LectureHelper.save(db, lectures, false, false, false);
    }

    /**
     * The helper's clear takes the same VideoParams as save, so saving a video's details again
     * goes through clear first instead of writing straight over them.
     */
    public void saveVideoDetails(VideoParams videoParams) {
        VideoHelper.clear(db, videoParams);
        VideoHelper.save(db, videoParams);
    }

    /**
     * Writes under vId without clearing; deleteVideoNotes and deleteVideoBookmarks are the calls
     * that remove a video's rows.
     */
    public void saveVideoNotepad(ArrayList<Notepad> videoNotepad, long vId) {
        NotepadHelper.save(db, videoNotepad, vId);
    }

    /**
     * Slides are stored under the video id taken from the same VideoParams; deleteSlides removes
     * them by that id.
     */
    public void saveSlides(VideoParams videoParams) {
        SlidesHelper.save(db, videoParams.getSlides() , videoParams.getVid());
    }

    /**
     * Saves a lecture's backpack items under its course. Each item replaces its own earlier row,
     * so a later fetch of the lecture or of the course's backpack does not double it.
     */
    public void saveVideoBackpack(VideoParams videoParams) {
        // A null list returns before db is touched; an empty list runs the loop zero times.
        if (videoParams.getBackpacks() == null) return;
        for (Backpack item : videoParams.getBackpacks()) {
            // For example, saving video 42 twice with item 5: the second call deletes item 5 under
            // that subject and session, then writes it again tied to video 42. The cast to int
            // fits the helper's int subject parameter, and a subject id beyond the int range would
            // wrap.
            BackpackHelper.deleteBackpackById(db, (int) videoParams.getSubjectid(), videoParams.getSessionId(), item.getId());
            BackpackHelper.save(db, item, (int) videoParams.getSubjectid(), videoParams.getSessionId(), videoParams.getVid());
        }
    }

    /**
     * Editing coordinates are saved under the video id with no clear first.
     */
    public void saveVideoEditingCoords(VideoParams videoParams) {
        VideoEditingCoordsHelper.save(db, videoParams.getEditingcoords(), videoParams.getVid());
    }

    public void saveDownloadedVideoInfo(VideoDownloadInfo videoDownloadInfo) {
        DownloadedVideoHelper.save(db, videoDownloadInfo);
    }

    public void saveDownloadedBackpackInfo(DownloadInfo downloadInfo) {
        DownloadInfoHelper.save(db, downloadInfo);
    }

    public List<Lecture> getAllDownloadedVideos() {
        return DownloadedVideoHelper.getAllDownloadedVideos(db);
    }

    /**
     * The adapter keeps no reference to the returned Cursor, so the caller must close it once it
     * has been read.
     */
    public Cursor getLecturesById(int subjectID, int sessionID) {
        return LectureHelper.getById(db, subjectID, sessionID);
    }

    /**
     * Returns lectures for every subject and session, unlike getLecturesById, which filters by the
     * pair.
     */
    public Cursor getLectures() {
        return LectureHelper.getAll(db);
    }

    public Cursor getAllSubjectSessions() {
        return SubjectsHelper.getAll(db);
    }

    public ArrayList<Slides> getSlidesByVideoId(long vId) {
        return SlidesHelper.getByVideoId(db, vId);
    }

    /**
     * Both ids are needed because the lookup key is the subject and session pair, as in the save
     * methods.
     */
    public Subject getSubjectDetails(int subjectId, int sessionId) {
        return SubjectsHelper.getSubjectById(db, subjectId, sessionId);
    }

    public ArrayList<Subject> getAllSubjects() {
        return SubjectsHelper.getAllSubjects(db);
    }

    public VideoDownloadInfo getDownloadedVideoInfoByVideoId(long videoId) {
        return DownloadedVideoHelper.getByVideoId(db, videoId);
    }

    public VideoParams getVideoByVideoId(long videoId) {
        return VideoHelper.getByVideoId(db, videoId);
    }

    public Cursor getLessonUnits(int subjectId, int sessionId) {
        return LessonPlanHelper.getById(db, subjectId, sessionId);
    }

    /**
     * Narrows getLessonUnits to a single unit within the pair.
     */
    public Cursor getLessonUnitDetails(int subjectId, int sessionId, int unitId) {
        return LessonPlanHelper.getUnitById(db, subjectId, sessionId, unitId);
    }

    public Cursor getFlippedLectures(int subjectId, int sessionId) {
        return FlippedLectureHelper.getById(db, subjectId, sessionId);
    }

    public Cursor getSubjectBackpack(int subjectId, int sesionId) {
        return BackpackHelper.getById(db, subjectId, sesionId);
    }

    /**
     * Filters by video id alone, the same id that saveBackpackInfo and saveVideoBackpack attach to
     * each item.
     */
    public Cursor getBackpackByVideoId(long videoId){
        return BackpackHelper.getByVideoId(db, videoId);
    }

    public UserProfile getUserProfile(){
        return UserProfileHelper.getUserProfile(db);
    }

    public DownloadInfo getDownloadedInfo(long downloadId) {
        return DownloadInfoHelper.getDownloadInfoById(db, downloadId);
    }

    public ArrayList<DownloadInfo> getDownloadedInfoByVideoId(long videoId) {
        return DownloadInfoHelper.getDownloadInfoByVideoId(db, videoId);
    }

    public ArrayList<DownloadInfo> getDownloadedInfoBySubjectId(int subjectId, int sessionId) {
        return DownloadInfoHelper.getDownloadInfoBySubjectId(db, subjectId, sessionId);
    }

    public ArrayList<Notepad> getBookmarksByVideoId(long vId) {
        return NotepadHelper.getBookmarksByVideoId(db, vId);
    }

    public ArrayList<Notepad> getNotesByVideoId(long vId) {
        return NotepadHelper.getNotesByVideoId(db, vId);
    }

    public ArrayList<EditingCoord> getEditingCoordsByVideoId(long vId) {
        return VideoEditingCoordsHelper.getEditingCoordsByVideoId(db, vId);
    }

    /**
     * For example, clear("Video") runs "delete from Video", which removes every row but keeps the
     * table. The name goes into the SQL text as given, so it must be an exact table name.
     * Locale.US fixes the formatting whatever the device locale.
     */
    public void clear(String tableName) {
        String clearSQL = String.format(Locale.US, "delete from %s", tableName);
        db.execSQL(clearSQL);
    }

    public void clearSubjectBackpack(int subjectId, int sessionId) {
        // For subject 3 and session 7 the where clause reads "subjectId= 3 and sessionId= 7". No
        // where arguments are passed because the values are already in the text. Unlike
        // saveSubjectBackpack, this only deletes and writes nothing.
        db.delete("subjectBackpack",
                String.format(Locale.US, "subjectId= %s and sessionId= %s", subjectId, sessionId), null);
    }

    /**
     * Takes the same three keys as the delete in saveVideoBackpack, without the save that follows
     * it there.
     */
    public void deleteBackpackById(int subjectID, int sessionID, int backpackId) {
        BackpackHelper.deleteBackpackById(db, subjectID, sessionID, backpackId);
    }

    /**
     * Calls only SubjectsHelper, so no lecture, lesson plan or backpack rows are deleted by this
     * method itself.
     */
    public void deleteSubjectById(int subjectID, int sessionID) {
        SubjectsHelper.deleteSubjectById(db, subjectID, sessionID);
    }

    public void deleteDownloadedVideo(long vId) {
        DownloadedVideoHelper.deleteDownloadedVideo(db, vId);
    }

    /**
     * The backpack row is edited first and then its download record is removed; both calls take
     * the same download id.
     */
    public void removeDownloadedBackpack(long downloadId) {
        BackpackHelper.editDownloadedBackpack(db, downloadId);
        DownloadInfoHelper.removeDownloadedBackpack(db, downloadId);
    }

    public void deleteVideoNotes(long vId) {
        NotepadHelper.deleteNotesByVideoId(db, vId);
    }

    public void deleteVideoBookmarks(long vId) {
        NotepadHelper.deleteBookmarksByVideoId(db, vId);
    }

    /**
     * Takes the whole VideoParams but uses only its video id, the same key that saveSlides writes
     * under.
     */
    public void deleteSlides(VideoParams videoParams) {
        SlidesHelper.deleteByVideoId(db, videoParams.getVid());
    }

}
