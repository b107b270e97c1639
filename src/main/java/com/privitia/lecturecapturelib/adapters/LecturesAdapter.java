/*
 * Binds each lecture in a list to a card. The card shows the topic, professor, formatted start
 * time, view count, sequence number, duration and watch progress, plus a server thumbnail and
 * badges for download, documents, audio, slides, multiple views and one status value. Every bind
 * reads its values from the lecture at that position, so the list given to the constructor or to
 * setlectureList drives both the item count and the card content. Tapping a card logs a view-item
 * analytics event with the user's institute and type and the lecture's video id and topic. It then
 * hands the context, the video id and 0 to VideoUtils.startActivity.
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
import com.privitia.lecturecapturelib.models.Lecture;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.VideoUtils;

import java.util.List;

public class LecturesAdapter extends RecyclerView.Adapter<LecturesAdapter.ViewHolder> {
    private static final String TAG = "LecturesAdapter";
    //list to store all the lecture data
    List<Lecture> lectureList;
    private Context context;

    /**
     * A single analytics instance, taken from the application object, is shared by every card's
     * click listener.
     */
    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());

    //constructor of the class
    public LecturesAdapter(List<Lecture> itemList) {
        lectureList = itemList;

    }

    /**
     * Only swaps the list reference and does not notify the RecyclerView, so the caller must
     * trigger a refresh for the new items to show.
     */
    public void setlectureList(List<Lecture> list) {
        lectureList = list;
    }


    //method returns the number of items we have added
    //inside the lectures list
    @Override
    public int getItemCount() {
        return lectureList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The context comes from the bound card and is used for string lookups, Glide and the
        // click listener below.
        context = holder.cv.getContext();

        //initial data
        final String topic = lectureList.get(position).getTopic();
        String professorName = lectureList.get(position).getProfessorName();
        String lectureTime_init = lectureList.get(position).getStartTime();
        lectureList.get(position).getSessionId();
        lectureList.get(position).getSubjectId();
        final int thumbnail_ttid = lectureList.get(position).getTtid();
        final long video_id = lectureList.get(position).getVideoId();

        int video_status = lectureList.get(position).getStatus();

        //storing video duration and last position in float
        float videoActualDuration = lectureList.get(position).getActualDuration();
        float seenUntilDuration = lectureList.get(position).getLastPosition();

        //calculating percentage of video seen only if the video duration is not 0
        float percentageSeen = 0;
        // This guard avoids dividing by zero, so a lecture with no duration shows 0 seen. For
        // example, lastPosition 90 with actualDuration 360 gives 25.0.
        if(videoActualDuration != 0){
            percentageSeen = seenUntilDuration*100.0f/videoActualDuration;
        }

        //cleaning the date timestamp string to get a readable format
        String lectureTime = DateUtils.parseDate(lectureTime_init);

        //accessing the widgets and showing the data on the list view
        holder.topic.setText(topic);
        holder.profName.setText(professorName);
        holder.lectureTime.setText(lectureTime);
        holder.views.setText(lectureList.get(position).getViews() + context.getString(R.string.lessonplan_views));
        holder.lecture_num.setText(context.getString(R.string.lessonplan_lecture) + lectureList.get(position).getSeqNo());

        //displaying duration of the video
        String duration = DateUtils.millisToHHMMSS(((Float)videoActualDuration).longValue()*1000);
        holder.lectureDuration.setText(duration);

        // Math.round turns the float percentage into the int the bar takes. For example, 33.5
        // becomes 34.
        holder.watchProgressBar.setProgress(Math.round(percentageSeen));

        //Download completed check
        if(lectureList.get(position).getDownloadStatus()==2){
            holder.downloadComplete.setVisibility(View.VISIBLE);
        }
        else{
            holder.downloadComplete.setVisibility(View.GONE);
        }

        if(lectureList.get(position).getDocumentCount()!=0){
            holder.document.setVisibility(View.VISIBLE);
        }
        else
            holder.document.setVisibility(View.GONE);

        if(lectureList.get(position).getNoaudio()!=0){
            holder.audio.setVisibility(View.VISIBLE);
        }
        else
            holder.audio.setVisibility(View.GONE);

        if(lectureList.get(position).getSlideCount()!=0){
            holder.slide.setVisibility(View.VISIBLE);
        }
        else
            holder.slide.setVisibility(View.GONE);

        // Unlike the other badges, which appear on any non-zero count, the multiple-views badge
        // needs tapNToggle to be greater than 1.
        if(lectureList.get(position).getTapNToggle()>1){
            holder.multiple_views.setVisibility(View.VISIBLE);
        }
        else
            holder.multiple_views.setVisibility(View.GONE);

        // The status label appears only when the status value is exactly -6.
        if(video_status == -6){
            holder.status.setVisibility(View.VISIBLE);
        }
        else{
            holder.status.setVisibility(View.GONE);
        }

        String imageUrl;

        //setting the thumbnail for the video using the url to the image
        final ImageView imageView = holder.imageView;

        // The URL is built from the stored server address and the lecture's ttid. For example,
        // ttid 42 gives a path ending in thumbnails/42.jpg.
        imageUrl = SharedPrefsUtils.getIP(AppController.getInstance())+"/download1/embedded/thumbnails/"+thumbnail_ttid+".jpg";

        //Setting the thumbnail using the glide library
        Glide.with(context).load(imageUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);

        holder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event combines Firebase's standard item keys with custom Institute, UserType
                // and From keys. From marks this list as the event's source.
                Bundle bundle = new Bundle();
                bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(video_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, topic);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                bundle.putString("From", "Lectures");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                VideoUtils.startActivity(context, video_id, 0);
            }
        });

    }

    //creating the basic structure of the list view based on the single cardview (inflating it to the custom list view)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cardview_lecture, viewGroup, false);
        return new ViewHolder(v);
    }


    //viewholder class for the list_view
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView topic;
        PrivitiaTextView profName;
        PrivitiaTextView lectureTime;
        PrivitiaTextView status;
        ImageView imageView;
        PrivitiaTextView views;
        ImageView document;
        ImageView slide;
        ImageView audio;
        ImageView multiple_views;

        PrivitiaTextView lecture_num;
        ProgressBar watchProgressBar;
        ProgressBar downloadProgress;
        ImageView downloadComplete;
        ImageButton actionButton;
        PrivitiaTextView lectureDuration;


        //data points to access to view objects in the listview
        ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            topic = itemView.findViewById(R.id.course_name);
            profName = itemView.findViewById(R.id.user_name);
            lectureTime = itemView.findViewById(R.id.lecture_time);
            status = itemView.findViewById(R.id.lecture_status);
            imageView = itemView.findViewById(R.id.image);
            views = itemView.findViewById(R.id.views);
            document = itemView.findViewById(R.id.document);
            slide = itemView.findViewById(R.id.slide);
            audio = itemView.findViewById(R.id.audio);
            multiple_views = itemView.findViewById(R.id.multiple_views);

            lecture_num = itemView.findViewById(R.id.lecture_num);
            // The watch progress bar is the view with id video_duration.
            watchProgressBar = itemView.findViewById(R.id.video_duration);
            downloadProgress = itemView.findViewById(R.id.download_progress);
            downloadComplete = itemView.findViewById(R.id.download_done);
            lectureDuration = itemView.findViewById(R.id.lecture_duration);
        }
    }
}
