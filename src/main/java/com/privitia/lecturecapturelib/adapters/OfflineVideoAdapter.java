/*
 * Lists downloaded lectures using the shared lecture card layout, with its separator and bottom
 * row hidden. Lectures with a positive ttid show "lecture N: topic", a date with time and a
 * thumbnail under a fixed path named by ttid. Any other lecture shows only its topic, a date
 * without time and its own thumbnail URL. Tapping a card logs an analytics view event tagged
 * "Downloaded-Videos", then opens VideoActivity with the lecture's video id.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.VideoActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.models.Lecture;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import java.util.List;

public class OfflineVideoAdapter extends RecyclerView.Adapter<OfflineVideoAdapter.ViewHolder> {
    private static final String TAG = "LecturesAdapter";
    List<Lecture> lectureList;
    /**
     * Set again from the card on every bind, and used by the click listener to start the activity.
     */
    private Context context;

    /**
     * Taken from the application context when the adapter is built, and shared by all rows.
     */
    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());

    public OfflineVideoAdapter(List<Lecture> lectureList) {
        this.lectureList = lectureList;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView profName;
        PrivitiaTextView lecture_num;
        PrivitiaTextView course_name;
        PrivitiaTextView lectureTime;
        ImageView imageView;
        View separator;
        LinearLayout linearLayoutBottom;

        ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            profName = itemView.findViewById(R.id.user_name);
            lectureTime= itemView.findViewById(R.id.lecture_time);
            imageView = itemView.findViewById(R.id.image);
            lecture_num = itemView.findViewById(R.id.lecture_num);
            course_name = itemView.findViewById(R.id.course_name);
            separator = itemView.findViewById(R.id.seperator);
            linearLayoutBottom = itemView.findViewById(R.id.linearLayoutBottom);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_lecture, viewGroup, false);
        ViewHolder pvh = new ViewHolder(v);
        return pvh;
    }

    @Override
    public int getItemCount() {
        return lectureList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        context = viewHolder.cv.getContext();
        // Hidden on every bind, so recycled cards never show them.
        viewHolder.separator.setVisibility(View.GONE);
        viewHolder.linearLayoutBottom.setVisibility(View.GONE);
        // Values are copied into finals so each click listener keeps the values from the time its
        // row was bound.
        final String topic = lectureList.get(i).getTopic();
        final String profName = lectureList.get(i).getProfessorName();
        final String lectureTime = lectureList.get(i).getStartTime();
        final String courseName = lectureList.get(i).getSubjectName();
        final int ttid = lectureList.get(i).getTtid();
        final long videoId = lectureList.get(i).getVideoId();
        lectureList.get(i).getSessionId();
        lectureList.get(i).getSubjectId();
        viewHolder.course_name.setText(courseName);
        viewHolder.profName.setText(profName);

        String ip;
        String uri = "";

        // ttid 42, for example, loads "/download1/embedded/thumbnails/42.jpg" after the server
        // address.
        if(ttid > 0) {
            viewHolder.lecture_num.setText(context.getString(R.string.lessonplan_lecture) + lectureList.get(i).getSeqNo()  + ": " + topic);
            viewHolder.lectureTime.setText(DateUtils.parseDate(lectureTime));
            uri = "/download1/embedded/thumbnails/" + ttid + ".jpg";
        }
        else {
            viewHolder.lecture_num.setText(topic);
            viewHolder.lectureTime.setText(DateUtils.parseDateOnly(lectureTime));
            // Appended straight to the server address with no "/" added, so the thumbnail URL has
            // to carry its own leading slash.
            uri = lectureList.get(i).getThumbnailUrl();
        }

        ImageView imageView = viewHolder.imageView;
        ip = SharedPrefsUtils.getIP(AppController.getInstance());

        // Same caching rule as the other adapters: the memory cache is skipped and the disk cache
        // keeps everything.
        Glide.with(context)
                .load(ip + uri)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);

        viewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Event parameters record the user's institute and type from shared preferences,
                // plus the video id, topic and source screen.
                Bundle params = new Bundle();
                params.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                params.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(videoId));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, topic);
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                params.putString("From", "Downloaded-Videos");

                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

                Intent intent = new Intent(context, VideoActivity.class);
                // The id is passed as a long extra under the key "video_id".
                intent.putExtra("video_id", videoId);
                context.startActivity(intent);

            }
        });

    }


}
