/*
 * Lists followed subjects as cards showing the subject, professor and session, with the
 * professor's avatar. Tapping the avatar opens ProfileActivity with the professor id. Tapping
 * anywhere else on the card opens CourseDetailsActivity with the subject id, session id and
 * subject name. setList swaps the backing list without telling RecyclerView, so the caller has to
 * send a notify call for the change to show.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.CourseDetailsActivity;
import com.privitia.lecturecapturelib.activities.ProfileActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.models.Subject;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CoursesFollowingAdapter extends RecyclerView.Adapter<CoursesFollowingAdapter.CoursesFollowingViewHolder> {
    private static final String TAG = "CoursesFollowingAdapter";
    /**
     * Must not be null, because getItemCount calls size on it.
     */
    List<Subject> cardList;

    public void setList(List<Subject> cardList) {
        this.cardList = cardList;
    }

    public CoursesFollowingAdapter(List<Subject> cardList) {
        this.cardList = cardList;
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    @Override
    public CoursesFollowingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_subject, parent, false);
        return new CoursesFollowingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CoursesFollowingViewHolder coursesFollowingViewHolder, final int pos) {
        coursesFollowingViewHolder.subName.setText(cardList.get(pos).getSubjectName());
        coursesFollowingViewHolder.profName.setText(cardList.get(pos).getProfessorName());
        coursesFollowingViewHolder.sessionName.setText(cardList.get(pos).getSessionName());
        // The video-count view is always hidden in this list.
        coursesFollowingViewHolder.videoCount.setVisibility(View.GONE);
        String imageUrl = cardList.get(pos).getProfessorImageUrl();
        CircleImageView imageView = coursesFollowingViewHolder.imageView;
        String ip = SharedPrefsUtils.getIP(AppController.getInstance());
        final Context context = coursesFollowingViewHolder.subName.getContext();
        // When there is no image URL, the placeholder drawable is set. This also replaces an
        // avatar left behind by a recycled holder.
        if (imageUrl != null) {
            // A "/" is put between the IP and the relative image path. For example, a path of
            // "img/a.jpg" becomes the IP followed by "/img/a.jpg".
            Glide.with(context).load(ip + "/" + imageUrl)
                    .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_account_circle_24dp);
        }

        // Both listeners capture pos and read cardList when tapped. After setList they resolve
        // against the new list at that same position.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(v.getContext(), ProfileActivity.class);
                profileIntent.putExtra("userId", cardList.get(pos).getProfessorId());
                context.startActivity(profileIntent);
            }
        });

        coursesFollowingViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CourseDetailsActivity.class);
                intent.putExtra("subjectId", cardList.get(pos).getSubjectId());
                intent.putExtra("sessionId", cardList.get(pos).getSessionId());
                intent.putExtra("subjectName", cardList.get(pos).getSubjectName());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Only passes the call on to the base class.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Static, so it holds no reference to the adapter. The lecture_num view is reused as
     * videoCount.
     */
    public static class CoursesFollowingViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imageView;
        PrivitiaTextView profName, videoCount, subName, sessionName;

        CoursesFollowingViewHolder(View itemView) {
            super(itemView);
            subName = (PrivitiaTextView) itemView.findViewById(R.id.course_name);
            profName = (PrivitiaTextView) itemView.findViewById(R.id.user_name);
            videoCount = (PrivitiaTextView) itemView.findViewById(R.id.lecture_num);
            sessionName = (PrivitiaTextView) itemView.findViewById(R.id.session_name);
            imageView = (CircleImageView) itemView.findViewById(R.id.circleView);
        }
    }
}
