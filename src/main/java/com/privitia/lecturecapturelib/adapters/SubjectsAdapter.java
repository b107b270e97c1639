/*
 * Shows the user's subjects as cards with subject, professor, session, lecture count and professor
 * photo. onBindViewHolder reads one Subject from the list, fills the SubjectsViewholder, loads the
 * photo from the server or a default icon, and sets two click targets. The card opens
 * CourseDetailsActivity for that subject and session, and the photo opens the professor's
 * ProfileActivity.
 */
package com.privitia.lecturecapturelib.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.CourseDetailsActivity;
import com.privitia.lecturecapturelib.activities.ProfileActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.fragments.MyCourseFragment;
import com.privitia.lecturecapturelib.models.Subject;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class SubjectsAdapter extends RecyclerView.Adapter<SubjectsAdapter.SubjectsViewholder> {
    private static final String TAG = "SubjectsAdapter";
    /**
     * Used for string resources and Glide, while the click handlers use the card view's own
     * context.
     */
    private Context context;
    List<Subject> subjectList;
    ProgressDialog progressDialog;
    MyCourseFragment.onDeleteHandler handler;
    public interface CourseDetailsHandler{
        public void OnSuccess();
        public void OnError();
    }
    private int requestPending = 0;
    /**
     * OnSuccess decrements requestPending and dismisses the dialog only when the count reaches
     * zero and the dialog is showing; OnError dismisses it at once whatever the count. OnSuccess
     * is synchronized so concurrent decrements are not lost.
     */
    CourseDetailsHandler courseDetailsHandler = new CourseDetailsHandler() {

        @Override
        public synchronized void OnSuccess() {
            requestPending --;
            Log.i(TAG, ""+requestPending);
            if(requestPending == 0 && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void OnError() {
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }

    };

    public SubjectsAdapter(Context context, List<Subject> subjectList, MyCourseFragment.onDeleteHandler handler) {
        this.context = context;
        this.handler = handler;
        this.subjectList = subjectList;
    }

    public static class SubjectsViewholder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView subName;
        PrivitiaTextView profName;
        PrivitiaTextView videoCount;
        PrivitiaTextView sessionName;
        CircleImageView imageView;

        SubjectsViewholder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            subName = itemView.findViewById(R.id.course_name);
            profName = itemView.findViewById(R.id.user_name);
            videoCount = itemView.findViewById(R.id.lecture_num);
            sessionName = itemView.findViewById(R.id.session_name);
            imageView = itemView.findViewById(R.id.circleView);
        }
    }

    @NonNull
    @Override
    public SubjectsViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_subject, parent, false);
        return new SubjectsViewholder(view);
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor must not be null.
        return subjectList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SubjectsViewholder viewholder, int i) {
        final String subjectName = subjectList.get(i).getSubjectName();
        final String professorName = subjectList.get(i).getProfessorName();
        final int profId = subjectList.get(i).getProfessorId();
        // Recorded videos and flipped lectures are counted together, so 3 videos and 2 flipped
        // lectures show "5" followed by the subject_lectures text.
        final int lectureCount = subjectList.get(i).getVideoCount()+subjectList.get(i).getFlippedLecturesCount();
        final String professorImageUrl = subjectList.get(i).getProfessorImageUrl();
        final String sessionName  = subjectList.get(i).getSessionName();
        final int subjectId = subjectList.get(i).getSubjectId();
        final int sessionId = subjectList.get(i).getSessionId();

        viewholder.subName.setText(subjectName);
        viewholder.profName.setText(professorName);

        if(lectureCount > 0) {
            viewholder.videoCount.setText(lectureCount + " " +
                    context.getString(R.string.subject_lectures));
        } else {
            // A total of zero shows the no_lectures text instead of "0".
            viewholder.videoCount.setText(context.getString(R.string.no_lectures));
        }

        viewholder.sessionName.setText(sessionName);
        CircleImageView imageView = viewholder.imageView;

        String ip = SharedPrefsUtils.getIP(AppController.getInstance());
        // The stored path is relative, so the server address and a "/" are put in front; without a
        // path the default account icon is set, which also clears a photo left on a recycled
        // holder.
        if(professorImageUrl != null) {
            Glide.with(context).load(ip+"/"+professorImageUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_account_circle_24dp);
        }

        // This local shadows the adapter's context field, so the intents below start from the card
        // view's context.
        final Context context = viewholder.cv.getContext();
        viewholder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CourseDetailsActivity.class);
                // CourseDetailsActivity receives the subjectId, sessionId and subjectName captured
                // for this row.
                intent.putExtra("subjectId", subjectId);
                intent.putExtra("sessionId", sessionId);
                intent.putExtra("subjectName", subjectName);
                context.startActivity(intent);
            }
        });

        viewholder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                // The professor id is passed as "userId", so the profile screen opens for the
                // subject's professor.
                intent.putExtra("userId", profId);
                context.startActivity(intent);
            }
        });
    }
}
