/*
 * Shows digest lecture cards from a JSONArray, each with the subject, professor, topic and a
 * thumbnail from the server. A tap logs a VIEW_ITEM analytics event with the video id, topic,
 * institute, user type and source "Digest", then starts playback through VideoUtils. The analytics
 * instance is fetched in onCreateViewHolder, and a holder always exists before its handler is set,
 * so the instance is there before any tap. setList replaces the array, and a null array gives zero
 * rows.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.VideoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigestLecturesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private static final String TAG = "DigestLecturesAdapter";
    FirebaseAnalytics mFirebaseAnalytic;
    private JSONArray list;

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the application context, so the same instance serves every holder.
        mFirebaseAnalytic = FirebaseAnalytics.getInstance(AppController.getInstance());
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_lecture_small, parent, false);

        return new LectureViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {

            final Context context = ((LectureViewHolder) holder).cv.getContext();

            // The IP is taken here from the card's context, not from the application instance.
            String ip = SharedPrefsUtils.getIP(context);
            ((LectureViewHolder) holder).subject.setText(((JSONObject) list.get(position)).get("subjectName").toString());

            ((LectureViewHolder) holder).professor.setText(((JSONObject) list.get(position)).get("professorName").toString());
            // Without a ttid the thumbnail is looked up by fcid with an "fc" prefix
            String url = (((Integer) ((JSONObject) list.get(position)).get("ttid") != 0) ?
                    AppController.getInstance().getString(R.string.thumbnail_directory)
                            + ((JSONObject) list.get(position)).get("ttid").toString() + ".jpg" :
                    AppController.getInstance().getString(R.string.thumbnail_directory) + "fc"
                            + ((JSONObject) list.get(position)).get("fcid").toString() + ".jpg");

            ((LectureViewHolder) holder).lectureNumber.setText(((JSONObject) list.get(position)).get("topic").toString());
            // The thumbnail URL is the IP followed by the chosen path. For example, ttid 12 gives
            // the directory string plus "12.jpg". A ttid of 0 with fcid 7 gives the directory
            // string plus "fc7.jpg". The ttid has to be a JSON integer, or the Integer cast
            // throws.
            Glide.with(context).load(ip + url).skipMemoryCache(true).
                    diskCacheStrategy(DiskCacheStrategy.ALL).into(((LectureViewHolder) holder).imageView);
            ((LectureViewHolder) holder).cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        // getString also accepts numeric values, so an integer videoId is logged
                        // as its text form.
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ((JSONObject) list.get(position)).getString("videoId"));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ((JSONObject) list.get(position)).getString("topic"));
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                        bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                        bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                        bundle.putString("From", "Digest");
                        mFirebaseAnalytic.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                        // The videoId is cast to Integer and widened to long. It is passed to
                        // VideoUtils along with a third argument of 0.
                        VideoUtils.startActivity(context, ((Integer) ((JSONObject) list.get(position)).get("videoId")).longValue(), 0);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
            // Any missing key is logged, and the bind stops there. Fields set earlier in this bind
            // keep their new values.
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when no list has been set.
        return list != null ? list.length() : 0;
    }

    /**
     * Static holder that looks up its card, image and three text views once, when it is created.
     */
    public static class LectureViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        ImageView imageView;
        PrivitiaTextView lectureNumber, subject, professor;

        public LectureViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card_view);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            lectureNumber = (PrivitiaTextView) itemView.findViewById(R.id.lecture_num);
            subject = (PrivitiaTextView) itemView.findViewById(R.id.course_name);
            professor = (PrivitiaTextView) itemView.findViewById(R.id.user_name);
        }
    }
}
