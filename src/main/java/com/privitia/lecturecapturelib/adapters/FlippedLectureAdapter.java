/*
 * Binds lecture items to cards showing the topic, professor name, date, duration, watch progress,
 * view count and several indicator icons, with a category heading above items flagged as the first
 * of their category. Clicking a card logs a Firebase Analytics view-item event and then opens the
 * video through VideoUtils. setList must provide the list before the RecyclerView uses the
 * adapter, and it does not notify, so the caller refreshes the view. The analytics instance and
 * the context are filled in lazily by onCreateViewHolder and onBindViewHolder.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.models.FlippedLectureItem;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.StringUtils;
import com.privitia.lecturecapturelib.utils.VideoUtils;

import java.util.List;

public class FlippedLectureAdapter extends RecyclerView.Adapter<FlippedLectureAdapter.ViewHolder> {

    private static final String TAG = FlippedLectureAdapter.class.getSimpleName();
    private List<FlippedLectureItem> flippedLectureCategories;
    private Context context;
    /**
     * Set in onCreateViewHolder, which runs before any bind, so it is assigned by the time a card
     * can be clicked.
     */
    FirebaseAnalytics mFirebaseAnalytics;


    public FlippedLectureAdapter() {

    }

    public void setList(List<FlippedLectureItem> flippedLectureCategories) {
        // Kept by reference without a refresh; the caller must notify the adapter after swapping
        // lists.
        this.flippedLectureCategories = flippedLectureCategories;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_course_child, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int pos) {
        // Stored in a field that the Glide call and the click listener both use.
        context = holder.cv.getContext();

        //Initializing item fields
        flippedLectureCategories.get(pos).getCategoryId();
        String categoryTitle = flippedLectureCategories.get(pos).getCategoryTitle();
        String topic = flippedLectureCategories.get(pos).getTopic();
        String professorName = flippedLectureCategories.get(pos).getProfessorName();
        String startTime = flippedLectureCategories.get(pos).getStartTime();
        String picUrl = flippedLectureCategories.get(pos).getPicUrl();
        flippedLectureCategories.get(pos).getSessionId();
        flippedLectureCategories.get(pos).getSubjectId();
        long videoId = flippedLectureCategories.get(pos).getVideoId();
        int status = flippedLectureCategories.get(pos).getStatus();
        String time = DateUtils.parseDateOnly(startTime);
        float actualVideoDuration = 0.0f;
        float percent = 0.0f;
        actualVideoDuration = flippedLectureCategories.get(pos).getActualDuration();
        float lastPosition = flippedLectureCategories.get(pos).getLastPosition();
        // Progress is lastPosition as a percentage of the duration: 30 of 120 gives 25, rounded
        // for the bar. A zero duration skips the division and leaves the bar at 0.
        if (actualVideoDuration != 0.0) {
            percent = ((lastPosition * 100) / actualVideoDuration);
        }

        //Displaying Category Name
        if (flippedLectureCategories.get(pos).isFirstElement()) {
            holder.category.setVisibility(View.VISIBLE);
            holder.category.setText(StringUtils.toCamelCase(categoryTitle));
        } else {
            holder.category.setVisibility(View.GONE);
        }

        holder.topic.setText(topic);
        holder.profName.setText(professorName);
        holder.lectureTime.setText(time);
        holder.watchProgressBar.setProgress(Math.round(percent));
        // The duration is treated as seconds: 90.7 truncates to 90, times 1000 gives 90000 ms for
        // the formatter.
        holder.lectureDuration.setText(DateUtils.millisToHHMMSS(Float.valueOf(actualVideoDuration).longValue() * 1000));
        holder.lecture_num.setVisibility(View.GONE);
        // The view count and the string resource are joined directly, with no space added here.
        holder.views.setText(flippedLectureCategories.get(pos).getViews() + context.getString(R.string.lessonplan_views));

        if (flippedLectureCategories.get(pos).getTapNToggle() > 1)
            holder.multiple_views.setVisibility(View.VISIBLE);
        else
            holder.multiple_views.setVisibility(View.GONE);
        // Only status -6 shows the status label and only download status 2 shows the downloaded
        // icon; every other value hides them, which also resets recycled cards.
        if (status == -6) {
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
        if(flippedLectureCategories.get(pos).getDownloadStatus() == 2){
            holder.downloadComplete.setVisibility(View.VISIBLE);
        }else {
            holder.downloadComplete.setVisibility(View.GONE);
        }

        ImageView imageView = holder.imageView;
        // The image URL is the stored server address concatenated directly with picUrl, with no
        // separator added; the image skips Glide's memory cache and uses its disk cache.
        String ip = SharedPrefsUtils.getIP(AppController.getInstance());
        if (picUrl != null) {
            Glide.with(context).
                    load(ip + picUrl).
                    skipMemoryCache(true).
                    diskCacheStrategy(DiskCacheStrategy.ALL).
                    into(imageView);
        } else {
            // A null picture URL shows the default account icon instead, replacing any image left
            // on a recycled card.
            imageView.setImageResource(R.drawable.ic_account_circle_24dp);
        }

        holder.cv.setOnClickListener(new View.OnClickListener()

        {
            public void onClick(View view) {
                // The event carries the video id as text, the topic as item name, the user's
                // institute and user type from shared preferences, and a "From" value naming this
                // list.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(videoId));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, topic);
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                params.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                params.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                params.putString("From",  "Flipped-Lectures");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

                VideoUtils.startActivity(context, videoId, 0);
            }
        });
    }


    @Override
    public int getItemCount() {
        return flippedLectureCategories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        PrivitiaTextView topic, category, profName, lectureTime, status, lectureDuration, views, lecture_num;
        ImageView imageView;
        ProgressBar watchProgressBar;
        ImageButton actionButton;
        ImageView slide, audio, document, multiple_views;
        ImageView downloadComplete;


        ViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.card_view);
            // Note the field names and view ids differ: category binds R.id.topic while topic
            // binds R.id.course_name.
            category = view.findViewById(R.id.topic);
            topic = view.findViewById(R.id.course_name);
            profName = view.findViewById(R.id.user_name);
            lectureTime = view.findViewById(R.id.lecture_time);
            status = view.findViewById(R.id.lecture_status);
            imageView = view.findViewById(R.id.image);
            views = view.findViewById(R.id.views);
            multiple_views = view.findViewById(R.id.multiple_views);
            lecture_num = view.findViewById(R.id.lecture_num);
            watchProgressBar = view.findViewById(R.id.video_duration);
            lectureDuration = view.findViewById(R.id.lecture_duration);
            downloadComplete = view.findViewById(R.id.download_done);
        }
    }


}
