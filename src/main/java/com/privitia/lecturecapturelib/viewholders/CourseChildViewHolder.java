/*
 * Holds direct references to every view of one lecture row in an expandable list. It looks them up
 * once by id when the row is created, so binding code can fill them without searching the layout
 * again. The holder only finds views: it sets no text, images or listeners, and all fields are
 * public for the binder to write.
 */
package com.privitia.lecturecapturelib.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;

// Class for Child ViewHolder(Lectures)
public class CourseChildViewHolder extends ChildViewHolder {

    /**
     * Each field stays null if the inflated layout has no view with the matching id, because
     * findViewById returns null and the cast passes null through.
     */
    public PrivitiaTextView lecture_num;
    public PrivitiaTextView lecture_name;
    public PrivitiaTextView prof_name;
    public PrivitiaTextView last_update;
    public PrivitiaTextView views;
    public PrivitiaTextView status;
    public PrivitiaTextView lectureDuration;
    public PrivitiaTextView topic;

    public ImageView imageView;
    public ImageView document;
    public ImageView slide;
    public ImageView audio;
    public ImageView multiple_views;
    public ImageView downloadComplete;
    public CardView cardView;
    public RelativeLayout lectureLayout;

    public ProgressBar watchProgressBar;

    public CourseChildViewHolder(View itemView) {
        super(itemView);

        // Each cast assumes its id maps to that widget type, so a different view type at any id
        // throws ClassCastException when the row is created.
        cardView = (CardView) itemView.findViewById(R.id.card_view);
        topic = (PrivitiaTextView) itemView.findViewById(R.id.topic);

        lecture_num = (PrivitiaTextView) itemView.findViewById(R.id.lecture_num);

        //Title
        lecture_name = (PrivitiaTextView) itemView.findViewById(R.id.course_name);

        //Sub title
        prof_name = (PrivitiaTextView) itemView.findViewById(R.id.user_name);

        //Date lecture recorded
        last_update = (PrivitiaTextView) itemView.findViewById(R.id.lecture_time);

        //Image(Thumbnail)
        imageView = (ImageView) itemView.findViewById(R.id.image);

        //Number of views
        views = (PrivitiaTextView) itemView.findViewById(R.id.views);

        //Document icon
        document = (ImageView) itemView.findViewById(R.id.document);

        //Slides icon
        slide = (ImageView) itemView.findViewById(R.id.slide);

        //Audio icon
        audio = (ImageView) itemView.findViewById(R.id.audio);

        //Multiple views icon
        multiple_views = (ImageView) itemView.findViewById(R.id.multiple_views);

        //lecture status
        status = (PrivitiaTextView) itemView.findViewById(R.id.lecture_status);
        watchProgressBar = (ProgressBar) itemView.findViewById(R.id.video_duration);
        lectureDuration = (PrivitiaTextView) itemView.findViewById(R.id.lecture_duration);
        downloadComplete = (ImageView) itemView.findViewById(R.id.download_done);


    }

}
