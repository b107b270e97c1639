/*
 * Parses a JSON server response with Gson and writes the resulting models to the local table
 * chosen by the single DbTableType argument. The DBAdapter is created and opened in onPreExecute,
 * used in doInBackground, then closed and nulled in onPostExecute, so each instance serves one
 * execute. subjectId and sessionId scope the lecture, lesson-plan, backpack and flipped-lecture
 * writes. Each case catches any Throwable and only logs it, so a failed parse or write still
 * reaches onPostExecute. There, the weakly held handler is asked to refresh its UI if it still
 * exists.
 */
package com.privitia.lecturecapturelib.async;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.enums.DbTableType;
import com.privitia.lecturecapturelib.handler.UpdateDBHandler;
import com.privitia.lecturecapturelib.models.Backpack;
import com.privitia.lecturecapturelib.models.FlippedLectureCategory;
import com.privitia.lecturecapturelib.models.Lecture;
import com.privitia.lecturecapturelib.models.LectureUnit;
import com.privitia.lecturecapturelib.models.Subject;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UpdateDBTask extends AsyncTask<DbTableType, Void, Void> {

    protected DBAdapter dbAdapter;
    String response;

    int subjectId;
    int sessionId;

    /**
     * Held weakly so a pending task does not keep the handler alive.
     */
    WeakReference<UpdateDBHandler> updateDBHandlerWeakReference;

    public UpdateDBTask(String response, int subjectId, int sessionId, UpdateDBHandler updateDBHandler) {
        this.response = response;
        this.subjectId = subjectId;
        this.sessionId = sessionId;
        this.updateDBHandlerWeakReference = new WeakReference<>(updateDBHandler);
    }

    @Override
    protected void onPreExecute() {
        dbAdapter = new DBAdapter();
        openDBAdapter();
    }

    @Override
    protected Void doInBackground(DbTableType... dbTableType) {

        // Only the first argument is used. A type without a case here writes nothing but still
        // triggers the refresh.
        switch (dbTableType[0]) {
            case SUBJECTS:
                try {
                    final Type classListType = new TypeToken<List<Subject>>() {
                    }.getType();
                    final List<Subject> toDB = new Gson().fromJson(response, classListType);
                    // If the response parses to null, this copy throws before clear runs, so the
                    // existing subject rows stay.
                    ArrayList<Subject> classList = new ArrayList<>(toDB);
                    // The whole Subjects table is emptied before saving, so the response replaces
                    // rather than merges.
                    dbAdapter.clear("Subjects");
                    dbAdapter.saveSubjects(classList);
                } catch (Throwable e) {
                    Log.e("UpdateDBTask", "Failed to update " + dbTableType[0], e);
                }
                break;

            case LECTURES:
                try {
                    final Type classListType = new TypeToken<List<Lecture>>() {
                    }.getType();
                    final List<Lecture> toDB = new Gson().fromJson(response, classListType);
                    ArrayList<Lecture> lectures = new ArrayList<>(toDB);
                    // Unlike subjects and backpacks, no clear step runs before saving lectures.
                    dbAdapter.saveLectures(lectures, subjectId, sessionId, false, false, false);
                } catch (Throwable e) {
                    Log.e("UpdateDBTask", "Failed to update " + dbTableType[0], e);
                }
                break;

            case LESSON_PLAN:
                try {
                    Gson gson = new Gson();
                    Type itemType = new TypeToken<ArrayList<LectureUnit>>() {
                    }.getType();
                    ArrayList<LectureUnit> lessonPlan = gson.fromJson(response, itemType);
                    dbAdapter.saveLessonPlan(lessonPlan, subjectId, sessionId);
                } catch (Throwable e) {
                    Log.e("UpdateDBTask", "Failed to update " + dbTableType[0], e);
                }
                break;

            case SUBJECT_BACKPACK:
                try {

                    // Only fields marked with @Expose are read, so other Backpack fields keep
                    // their defaults.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    Type itemType = new TypeToken<ArrayList<Backpack>>() {
                    }.getType();
                    ArrayList<Backpack> subjectBackpacks = gson.fromJson(response, itemType);
                    // Clears only the rows for this subject and session before saving the new set.
                    dbAdapter.clearSubjectBackpack(subjectId, sessionId);
                    dbAdapter.saveSubjectBackpack(subjectBackpacks, subjectId, sessionId);
                } catch (Throwable e) {
                    Log.e("UpdateDBTask", "Failed to update " + dbTableType[0], e);
                }
                break;
            case FLIPPED_LECTURES:
                try {
                    Gson gson = new Gson();
                    Type itemType = new TypeToken<ArrayList<FlippedLectureCategory>>() {
                    }.getType();
                    ArrayList<FlippedLectureCategory> flippedLectureCategories = gson.fromJson(response, itemType);
                    dbAdapter.saveFlippedLectures(flippedLectureCategories, subjectId, sessionId);
                } catch (Throwable e) {
                    Log.e("UpdateDBTask", "Failed to update " + dbTableType[0], e);
                }
                break;
            case PROFILE:
                try {
                    final Type classType = new TypeToken<UserProfile>() {
                    }.getType();

                    final UserProfile userProfile = new Gson().fromJson(response, classType);
                    // The EULA value goes to shared preferences as well as the profile to the
                    // database. A null profile throws here, so neither is saved.
                    SharedPrefsUtils.saveEula(AppController.getInstance(), userProfile.getEula());
                    dbAdapter.saveUserProfile(userProfile);

                } catch (Throwable e) {
                    Log.e("UpdateDBTask", "Failed to update " + dbTableType[0], e);
                }
                break;
        }
        return null;
    }

    private void openDBAdapter() {
        if (null != dbAdapter) {
            dbAdapter.createDb();
        }
    }

    private void closeDBAdapter() {
        if (null != dbAdapter) {
            dbAdapter.closeDb();
            dbAdapter = null;
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // Closing first means the handler's refresh runs after all writes are finished; dbAdapter
        // is null from here on.
        closeDBAdapter();

        UpdateDBHandler updateDBHandler = updateDBHandlerWeakReference.get();
        if (updateDBHandler != null) {
            updateDBHandler.refreshUI();
        }
    }
}
