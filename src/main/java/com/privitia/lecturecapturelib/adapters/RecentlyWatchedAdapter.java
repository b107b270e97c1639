/*
 * Shows recently watched lectures from a JSONArray given through setList, reading each entry's
 * fields by name on every bind. A card shows the subject, professor, view count and start date,
 * plus a progress bar for the share watched and the full duration. The thumbnail comes from a
 * directory string resource and either the ttid or "fc" plus the fcid. Tapping a card logs an
 * analytics view event tagged "Recently-Watched", then starts the video through VideoUtils.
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

public class RecentlyWatchedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final String TAG = "RecentlyWatchedAdapter";
    /**
     * Null until setList runs, and getItemCount reports 0 rows in that case.
     */
    private JSONArray list;

    public JSONArray getList() {
        return list;
    }

    /**
     * Does not notify the adapter. The caller must trigger the redraw.
     */
    public void setList(JSONArray list) {
        this.list = list;
    }

    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cardview_lecture, parent, false);
        // There is only one view type, so onBindViewHolder can always cast to LectureViewHolder.
        RecyclerView.ViewHolder lvh = new LectureViewHolder(v);
        return lvh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any missing or mistyped field throws JSONException, and the catch only logs it. Setters
        // before the failure stay applied, and the click listener is cleared, so a recycled row
        // can keep stale content but not an old listener.
        try {
            final Context context = ((LectureViewHolder) holder).cv.getContext();
            // The server address is read once per bind and prefixed to the thumbnail path.
            String ip = SharedPrefsUtils.getIP(context);
            String uri;

            ((LectureViewHolder) holder).subject.setText(list.getJSONObject(position).get("subjectName").toString());
            ((LectureViewHolder) holder).professor.setText(list.getJSONObject(position).get("professorName").toString());

            // Any JSON numeric type is accepted here. intValue then drops fractions, so 12.8
            // seconds counts as 12.
            Number lastPosition = ((Number) list.getJSONObject(position).get("lastPosition"));
            Number actualDuration = ((Number) list.getJSONObject(position).get("actualDuration"));

            ((LectureViewHolder) holder).views.setText(list.getJSONObject(position).getString("views") + context.getString(R.string.lessonplan_views) );
            ((LectureViewHolder) holder).startTime.setText(DateUtils.parseDate(list.getJSONObject(position).getString("startTime")));

            // The duration must be positive, which avoids dividing by zero. Progress is the
            // percentage watched: 90 of 360 seconds gives 25. When the duration is zero, the
            // progress and duration from a recycled row are reset.
            if (actualDuration.intValue() > 0) {
                // Multiplying by 100f first keeps the fraction until the final int cast. For
                // example, 1 of 360 seconds gives 0.27, which shows as 0.
                Float percent = (lastPosition.intValue() * 100f) / actualDuration.intValue();
                ((LectureViewHolder) holder).progressBar.setProgress(percent.intValue());
                ((LectureViewHolder) holder).actualDuration.setText(DateUtils.millisToHHMMSS(actualDuration.intValue() * 1000));
            } else {
                ((LectureViewHolder) holder).progressBar.setProgress(0);
                ((LectureViewHolder) holder).actualDuration.setText("");
            }

            // The (int) cast needs ttid to have been parsed as an Integer. A non-zero ttid selects
            // the lecture thumbnail, while zero falls back to "fc" plus the fcid, so fcid 7 gives
            // the directory followed by "fc7.jpg".
            if ((int) list.getJSONObject(position).get("ttid") != 0) {
                uri = AppController.getInstance().getString(R.string.thumbnail_directory) + (list.getJSONObject(position).get("ttid").toString() + ".jpg");

                ((LectureViewHolder) holder).lectureNumber.setText(AppController.getInstance().getString(R.string.lecture) + " " + list.getJSONObject(position).get("seqNo").toString() + ": " +list.getJSONObject(position).get("topic").toString());
            } else {
                uri = AppController.getInstance().getString(R.string.thumbnail_directory) + "fc" + (list.getJSONObject(position).get("fcid").toString() + ".jpg");

                ((LectureViewHolder) holder).lectureNumber.setText(list.getJSONObject(position).get("topic").toString());
            }

            if (uri != null) {
                Glide.with(context)
                        .load(ip + uri)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(((LectureViewHolder) holder).imageView);
            }

            ((LectureViewHolder) holder).cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is read again at click time from the index bound into this
                    // listener. A JSONException only logs, and no video starts.
                    try {
                        Bundle params = new Bundle();
                        params.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                        params.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(list.getJSONObject(position).getString("videoId")));
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, list.getJSONObject(position).getString("topic"));
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                        params.putString("From", "Recently-Watched");

                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

                        // videoId must be an Integer, which is then widened to the long the call
                        // takes.
                        VideoUtils.startActivity(context, (long) (int) list.getJSONObject(position).get("videoId"), 0);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
            ((LectureViewHolder) holder).cv.setOnClickListener(null);
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException.
        return list != null ? list.length() : 0;
    }

    /**
     * Binds the same cardview_lecture layout as OfflineVideoAdapter, but also uses its views,
     * duration and progress-bar widgets. The progress bar sits under the id video_duration.
     */
    public static class LectureViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        ImageView imageView;
        PrivitiaTextView lectureNumber;
        PrivitiaTextView subject;
        PrivitiaTextView professor;
        PrivitiaTextView views;
        PrivitiaTextView startTime;
        PrivitiaTextView actualDuration;
        ProgressBar progressBar;



        public LectureViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            imageView = itemView.findViewById(R.id.image);
            progressBar = itemView.findViewById(R.id.video_duration);
            lectureNumber = itemView.findViewById(R.id.lecture_num);
            subject = itemView.findViewById(R.id.course_name);
            professor = itemView.findViewById(R.id.user_name);
            views = itemView.findViewById(R.id.views);
            startTime = itemView.findViewById(R.id.lecture_time);
            actualDuration = itemView.findViewById( R.id.lecture_duration);
        }
    }
}
