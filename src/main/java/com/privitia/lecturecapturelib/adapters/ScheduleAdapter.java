/*
 * Shows lecture schedule entries from a JSONArray as cards in a RecyclerView. The constructor
 * reads the stored user profile once, setList supplies the array, and onBindViewHolder reads the
 * lectureInfo object of one entry, fills the ScheduleViewHolder views, picks a status icon and
 * sets the card's click action. A card with a videoId logs an analytics view event and opens that
 * video. If there is no videoId, a professor with self-scheduling enabled can open
 * SchedulerActivity for a status 0 entry, and every other card gets a click listener that does
 * nothing.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.SchedulerActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.ConstantMap;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.VideoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ScheduleAdapter";
    /**
     * Each element is a JSONObject holding a "lectureInfo" object plus top-level "status" and
     * "ttid" fields; it stays null until setList is called.
     */
    private JSONArray list;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Read once in the constructor and may be null, so every check on it tests for null first and
     * gives the same answer for all rows.
     */
    private UserProfile userProfile;

    /**
     * Opens the database only long enough to load the user profile, closing it before the
     * constructor returns.
     */
    public ScheduleAdapter() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        DBAdapter dbAdapter = new DBAdapter();
        dbAdapter.createDb();
        userProfile = dbAdapter.getUserProfile();
        dbAdapter.closeDb();
    }

    public JSONArray getList() {
        return list;
    }

    /**
     * Only replaces the reference; the RecyclerView does not redraw until the caller notifies the
     * adapter of the change.
     */
    public void setList(JSONArray list) {
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_schedule, parent, false);
        RecyclerView.ViewHolder viewHolder = new ScheduleViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            final Context context = ((ScheduleViewHolder) holder).cv.getContext();
            JSONObject jsonObject = (JSONObject) list.get(position);
            JSONObject lectureInfo = (JSONObject) jsonObject.get("lectureInfo");
            final String subjectName = lectureInfo.get("subjectName").toString();
            final String lectureTopic = lectureInfo.get("topic").toString();
            String classroom = AppController.getInstance().getString(R.string.VIRTUAL_CLASSROOM);
            // A JSON null is held as the JSONObject.NULL sentinel, so an entry with
            // "classroomName": null keeps the virtual classroom label set just above.
            if (!lectureInfo.get("classroomName").equals(lectureInfo.NULL)) {
                classroom = lectureInfo.get("classroomName").toString();
            }
            final String professorName = lectureInfo.get("professorName").toString();
            // Start is formatted with parseDate and end with parseTimeOnly, joined by " - ", so
            // the end side shows only a time.
            final String time = DateUtils.parseDate(lectureInfo.get("startTime").toString()) + " - " + DateUtils.parseTimeOnly(lectureInfo.get("endTime").toString());
            lectureInfo.get("subjectId").toString();
            lectureInfo.get("sessionId").toString();
            int status = jsonObject.getInt("status");
            final String ttid = jsonObject.get("ttid").toString();
            String videoId = "";
            // Same NULL-sentinel check as for the classroom; videoId stays empty when the field is
            // null, which later selects a click branch without video playback.
            if (!lectureInfo.get("videoId").equals(lectureInfo.NULL)) {
                videoId = lectureInfo.get("videoId").toString();
            }

            ((ScheduleViewHolder) holder).subject.setText(subjectName);
            ((ScheduleViewHolder) holder).topic.setText(lectureTopic);
            ((ScheduleViewHolder) holder).professorName.setText(professorName);
            ((ScheduleViewHolder) holder).classroom.setText(classroom);
            ((ScheduleViewHolder) holder).timing.setText(time);

            // The professor name row is hidden when the signed-in user is a professor.
            if (userProfile != null && userProfile.getUserType() == ConstantMap.PROF) {
                ((ScheduleViewHolder) holder).professorName.setVisibility(View.GONE);
            }

            //Set proper status icons
            switch (status) {
                case -2:
                    ((ScheduleViewHolder) holder).ivStatus.setImageResource(R.drawable.ic_status_red_24dp);
                    break;
                case -1:
                    ((ScheduleViewHolder) holder).ivStatus.setImageResource(R.drawable.ic_status_public_24dp);
                    break;
                case 0:
                    ((ScheduleViewHolder) holder).ivStatus.setImageResource(R.drawable.ic_status_0_24dp);
                    break;
                case 2:
                    ((ScheduleViewHolder) holder).ivStatus.setImageResource(R.drawable.ic_status_recording_18dp);
                    break;
                case 1:
                    ((ScheduleViewHolder) holder).ivStatus.setImageResource(R.drawable.ic_status_recording_18dp);
                    break;
                case 3:
                case 4:
                    ((ScheduleViewHolder) holder).ivStatus.setImageResource(R.drawable.ic_status_orange_24dp);
                    break;
                case -6:
                    ((ScheduleViewHolder) holder).ivStatus.setImageResource(R.drawable.ic_status_private_24dp);
                    break;
            }

            // A card with a video always opens playback, whatever its status or the user type.
            if (!videoId.isEmpty()) {
                // Copied into a final local so the anonymous listener can capture it.
                final String fVideoId = videoId;
                ((ScheduleViewHolder) holder).cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                        bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, fVideoId);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, lectureTopic);
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                        bundle.putString("From", "Schedule");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                        // The videoId string is parsed to a Long, and playback starts at position
                        // 0.
                        VideoUtils.startActivity(context, Long.valueOf(fVideoId), 0);
                    }
                });

            } else if (status == 0 && userProfile != null
                    && userProfile.getUserType() == ConstantMap.PROF
                    && userProfile.getSelfSchedule() == 1) {

                ((ScheduleViewHolder) holder).cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SchedulerActivity.class);
                        // The ttid is passed as an Integer extra, so it must be a numeric string.
                        intent.putExtra("ttid", Integer.valueOf(ttid));
                        context.startActivity(intent);
                    }
                });
            } else {
                ((ScheduleViewHolder) holder).cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        } catch (JSONException e) {
            // On a missing or mistyped field the row stops binding here and keeps any values
            // already set or left from a previous binding.
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 while no list has been set, so the adapter can be attached before data
        // arrives.
        if (list != null) {
            return list.length();
        }
        return 0;
    }

    public static class ScheduleViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView classroom, topic, subject, professorName, timing;
        ImageView ivStatus;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            ivStatus = itemView.findViewById(R.id.schedule_status);
            classroom = itemView.findViewById(R.id.classroom);
            topic = itemView.findViewById(R.id.topic);
            subject = itemView.findViewById(R.id.subject);
            professorName = itemView.findViewById(R.id.professorName);
            timing = itemView.findViewById(R.id.lecture_time);
        }
    }
}
