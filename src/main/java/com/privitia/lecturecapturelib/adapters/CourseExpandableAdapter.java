/*
 * Fills an expandable list in which each parent row shows a unit name and each child row shows a
 * topic and, when the topic has a lecture, a card with that lecture's details. The base adapter
 * calls the two create methods to inflate the parent and child layouts, and the two bind methods
 * to fill them with items cast to CourseParent and CourseChild. The child card shows watch
 * progress, a duration, several feature markers and a thumbnail fetched from the server. A tap on
 * a card goes to the OnClickCallback, so setOnClickListener has to be called before any card can
 * be tapped.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.models.CourseChild;
import com.privitia.lecturecapturelib.models.CourseParent;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.viewholders.CourseChildViewHolder;
import com.privitia.lecturecapturelib.viewholders.CourseParentViewHolder;

import java.util.List;

public class CourseExpandableAdapter extends ExpandableRecyclerAdapter<CourseParentViewHolder, CourseChildViewHolder> {

    int subjectId;
    int sessionId;
    LayoutInflater mInflater;
    OnClickCallback callback;

    public void setData(int subjectId, int sessionId) {
        this.subjectId = subjectId;
        this.sessionId = sessionId;
    }

    public interface OnClickCallback {
        void onClickLessonPlan(CourseChild childObject);
    }

    public void setOnClickListener(OnClickCallback callback) {
        this.callback = callback;
    }

    /**
     * The item list goes to the base adapter. The inflater is built once from the context and
     * reused for every row.
     */
    public CourseExpandableAdapter(Context context, List<ParentObject> itemList) {
        super(context, itemList);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public CourseParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View view = mInflater.inflate(R.layout.list_item_course_parent, parentViewGroup, false);
        return new CourseParentViewHolder(view);
    }

    @Override
    public CourseChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View view = mInflater.inflate(R.layout.list_item_course_child, childViewGroup, false);
        return new CourseChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(CourseParentViewHolder parentViewHolder, int position,
                                       Object parentObject) {
        // Every parent item must be a CourseParent, or this cast throws ClassCastException.
        CourseParent parent = (CourseParent) parentObject;
        parentViewHolder.mTitleTextView.setText(parent.getUnitName());
    }

    @Override
    public void onBindChildViewHolder(CourseChildViewHolder childViewHolder, int position,
                                      final Object childObject) {
        final CourseChild child = (CourseChild) childObject;
        // The topic label is the lesson prefix string, then the topic id, the separator string and
        // the topic name.
        childViewHolder.topic.setText(mContext.getString(R.string.lessonplan_lesson) + child.getTopicId()
                + mContext.getString(R.string.lessonplan_seperator) + child.getTopicName());
        // A lectureId of 0 marks a topic with no lecture. Only the topic line is shown, and the
        // lecture card is hidden.
        if (child.getLectureId() == 0L) {
            childViewHolder.cardView.setVisibility(View.GONE);
            childViewHolder.topic.setVisibility(View.VISIBLE);
        } else {
            // The topic line is shown only on the row flagged as the first element, so several
            // lectures under one topic share a single heading.
            if (child.isFirstElement())
                childViewHolder.topic.setVisibility(View.VISIBLE);
            else childViewHolder.topic.setVisibility(View.GONE);
            childViewHolder.cardView.setVisibility(View.VISIBLE);
            childViewHolder.lecture_name.setText(child.getLectureName());
            childViewHolder.lecture_num.setText(mContext.getString(R.string.lessonplan_lecture) + child.getLectureNum());
            childViewHolder.prof_name.setText(child.getProfName());
            childViewHolder.last_update.setText(DateUtils.parseDate(child.getLastUpdate()));
            childViewHolder.views.setText(child.getViews() + mContext.getString(R.string.lessonplan_views));
            // Both values are floats so that the division keeps its fraction. For example, an
            // actualDuration of 200 and a lastPosition of 50 give 25 percent. The zero check
            // leaves the percentage at 0 when the duration is unknown.
            float maxDuration = child.getActualDuration();
            float currentDuration = child.getLastPosition();
            float percentage = 0;
            if (maxDuration != 0)
                percentage = (currentDuration * 100) / maxDuration;
            if (child.getDownloadStatus() == 2) {
                childViewHolder.downloadComplete.setVisibility(View.VISIBLE);
            } else {
                childViewHolder.downloadComplete.setVisibility(View.GONE);
            }

            // The percentage is rounded to the nearest int for the bar, so 33.4 shows as 33.
            childViewHolder.watchProgressBar.setProgress(Math.round(percentage));
            // The duration is treated as seconds and turned into milliseconds after the fraction
            // is cut off. For example, 90.7 becomes 90 and then 90000 ms.
            childViewHolder.lectureDuration.
                    setText(DateUtils.millisToHHMMSS(((Float) maxDuration).longValue() * 1000L));
            // Each marker is set both ways because holders are recycled. A marker left VISIBLE
            // would carry over from the row that last used the holder.
            if (child.getDocumentCount() != 0)
                childViewHolder.document.setVisibility(View.VISIBLE);
            else childViewHolder.document.setVisibility(View.GONE);

            if (child.getNoaudio() != 0)
                childViewHolder.audio.setVisibility(View.VISIBLE);
            else childViewHolder.audio.setVisibility(View.GONE);

            if (child.getSlideCount() != 0)
                childViewHolder.slide.setVisibility(View.VISIBLE);
            else childViewHolder.slide.setVisibility(View.GONE);

            // The multiple-views marker appears only when the value is above 1.
            if (child.getTapNToggle() > 1)
                childViewHolder.multiple_views.setVisibility(View.VISIBLE);
            else childViewHolder.multiple_views.setVisibility(View.GONE);

            if (child.getStatus() == -6)
                childViewHolder.status.setVisibility(View.VISIBLE);
            else childViewHolder.status.setVisibility(View.GONE);
        }

        Context context = childViewHolder.cardView.getContext();
        // The listener is attached even when the card is hidden for a topic with no lecture.
        childViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickLessonPlan(child);
            }
        });

        ImageView imageView = childViewHolder.imageView;
        // The URL is the stored IP, then the fixed thumbnail path, then the real lecture id and
        // ".jpg". For example, id 57 ends in "/thumbnails/57.jpg". The memory cache is skipped and
        // the disk cache is kept.
        String ip = SharedPrefsUtils.getIP(AppController.getInstance());
        String url = ip + "/download1/embedded/thumbnails/" + child.getRealLectureId() + ".jpg";
        Glide.with(context).load(url).skipMemoryCache(true).
                diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
    }
}
