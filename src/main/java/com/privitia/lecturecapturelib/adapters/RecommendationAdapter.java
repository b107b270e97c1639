/*
 * Shows a JSON array of recommended lectures as clickable cards in a RecyclerView. setList only
 * swaps the array reference and calls no notify method, so the caller has to refresh the adapter
 * itself; getItemCount then reports the array's length. Each bind reads the row's JSONObject field
 * by field and fills a LectureViewHolder. It derives watch progress from lastPosition and
 * actualDuration and loads a thumbnail from the server address kept in shared preferences. Tapping
 * a card logs a Firebase VIEW_ITEM event tagged as coming from recommendations, then opens the
 * lecture through VideoUtils.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.VideoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "RecommendationAdapter";
    /**
     * Rows to show, one JSONObject per card; it stays null until setList is called, and
     * getItemCount treats null as empty.
     */
    private JSONArray list;
    FirebaseAnalytics mFirebaseAnalytics;

    public RecommendationAdapter() {
        // Analytics comes from the application singleton, so AppController.getInstance() has to be
        // usable when the adapter is built.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
    }

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    /**
     * Looks up the card's child views once per inflated cardview_lecture layout, so each bind only
     * sets values on them.
     */
    public static class LectureViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        ImageView imageView;
        ProgressBar progressBar;
        PrivitiaTextView lectureNumber, subject, professor, views, startTime, actualDuration;

        public LectureViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.card_view);
            imageView = view.findViewById(R.id.image);
            progressBar = view.findViewById(R.id.video_duration);
            lectureNumber = view.findViewById(R.id.lecture_num);
            subject = view.findViewById(R.id.course_name);
            professor = view.findViewById(R.id.user_name);
            views = view.findViewById(R.id.views);
            startTime = view.findViewById(R.id.lecture_time);
            actualDuration = view.findViewById(R.id.lecture_duration);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself; parent is
        // passed so the layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_lecture, parent, false);
        return new LectureViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Any missing or mistyped field throws JSONException here, which is logged and the card's
        // text, progress, image and click target are cleared.
        try {
            // The card's own context serves the resource strings, the stored server address and
            // Glide loading for this row.
            final Context context = ((LectureViewHolder) holder).cv.getContext();
            String IP = SharedPrefsUtils.getIP(context);
            ((LectureViewHolder) holder).subject.setText(((JSONObject) list.get(position)).get("subjectName").toString());
            ((LectureViewHolder) holder).professor.setText(((JSONObject) list.get(position)).get("professorName").toString());
            // Both fields must hold JSON numbers; they drive the progress bar and the duration
            // text below.
            Number lastPosition = (Number) ((JSONObject) list.get(position)).get("lastPosition");
            Number duration = (Number) ((JSONObject) list.get(position)).get("actualDuration");
            ((LectureViewHolder) holder).views.setText( ((JSONObject) list.get(position)).getString("views")
                    +context.getString(R.string.lessonplan_views));
            ((LectureViewHolder) holder).startTime.setText(DateUtils.parseDate(((JSONObject) list.get(position)).getString("startTime")));
            // A zero or negative duration resets progress and clears the duration text.
            if (duration.intValue() > 0) {
                // Multiplying as float keeps the fraction: lastPosition 45 of actualDuration 180
                // gives 4500 / 180 = 25.0, so the bar shows 25, and the int cast truncates 59.9 to
                // 59. The duration text scales actualDuration by 1000 before formatting, so 180
                // becomes 180000.
                float percent = (((float) lastPosition.intValue() * 100) / duration.intValue());
                ((LectureViewHolder) holder).progressBar.setProgress((int) percent);
                ((LectureViewHolder) holder).actualDuration.setText(DateUtils.millisToHHMMSS(duration.intValue()*1000));
            } else {
                ((LectureViewHolder) holder).progressBar.setProgress(0);
                ((LectureViewHolder) holder).actualDuration.setText("");
            }
            String imageURL = null;
            // ttid must be stored as an integer. A non-zero ttid names the thumbnail and gives a
            // "Lecture <seqNo>: <topic>" label, e.g. ttid 42 loads <thumbnail_directory>42.jpg.
            // With ttid 0 the row uses its fcid instead, e.g. fc7.jpg, and shows the topic alone.
            if (((Integer) ((JSONObject) list.get(position)).get("ttid")) != 0) {
                imageURL = AppController.getInstance().getString(R.string.thumbnail_directory) + ((JSONObject) list.get(position)).get("ttid").toString() + ".jpg";
                ((LectureViewHolder) holder).lectureNumber.setText(AppController.getInstance().getString(R.string.lecture) + " " + ((JSONObject) list.get(position)).get("seqNo").toString() + ": " + ((JSONObject) list.get(position)).get("topic").toString());
            } else {
                imageURL = AppController.getInstance().getString(R.string.thumbnail_directory) + "fc" + ((JSONObject) list.get(position)).get("fcid").toString() + ".jpg";
                ((LectureViewHolder) holder).lectureNumber.setText(((JSONObject) list.get(position)).get("topic").toString());
            }
            // The relative path is prefixed with the stored server address; Glide keeps the image
            // in its disk cache but skips the memory cache.
            if (imageURL != null)
                Glide.with(context).load(IP + imageURL).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(((LectureViewHolder) holder).imageView);
            ((LectureViewHolder) holder).cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured at bind time and the list is read again at click time,
                    // so the event and the launch use whatever the current list holds at that
                    // index.
                    try {
                        // Any missing field aborts the whole click, and then no event is logged
                        // and no lecture opens.
                        Bundle bundle = new Bundle();
                        bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                        bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
                                ((JSONObject) list.get(position)).getString("videoId"));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
                                ((JSONObject) list.get(position)).getString("topic"));
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                        bundle.putString("From", "Recommendation");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                        VideoUtils.startActivity(context, ((int) ((JSONObject) list.get(position)).get("videoId")), 0);
                    } catch (JSONException je) {
                        Log.e(TAG, je.getMessage());
                    }
                }
            });

        } catch (JSONException je) {
            Log.e(TAG, je.getMessage());
            // Clearing matters because holders are recycled: otherwise a failed row would keep the
            // previous row's content and click action.
            LectureViewHolder lectureHolder = (LectureViewHolder) holder;
            lectureHolder.subject.setText("");
            lectureHolder.professor.setText("");
            lectureHolder.views.setText("");
            lectureHolder.startTime.setText("");
            lectureHolder.lectureNumber.setText("");
            lectureHolder.actualDuration.setText("");
            lectureHolder.progressBar.setProgress(0);
            lectureHolder.imageView.setImageDrawable(null);
            lectureHolder.cv.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        int size = 0;
        if (list != null)
            size = list.length();
        return size;
    }
}
