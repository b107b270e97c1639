/*
 * Lists related videos from a JSON array that mixes lecture items with YouTube items.
 * getItemViewType reads each item's videoType, onCreateViewHolder inflates either the lecture card
 * or the YouTube card, and onBindViewHolder fills whichever holder it gets. Lecture cards get
 * feature badges, duration, labels and a thumbnail from the stored server address. Tapping one
 * logs a Firebase VIEW_ITEM event tagged as coming from related videos, then opens the lecture
 * through VideoUtils. YouTube cards show title, description, an optional channel and a thumbnail
 * URL used as is, and tapping one opens YoutubePlayerActivity. setList only replaces the array, so
 * the caller has to refresh the adapter.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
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
import com.privitia.lecturecapturelib.activities.YoutubePlayerActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.VideoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedVideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "RelatedVideosAdapter";
    /**
     * View-type codes: getItemViewType returns one of them, and onCreateViewHolder compares only
     * against VIEW_PRIVITIA.
     */
    private final int VIEW_PRIVITIA = 0;
    private final int VIEW_YT = 1;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Mixed rows of lecture and YouTube items; null until setList, which getItemCount treats as
     * empty.
     */
    private JSONArray list;

    public RelatedVideosAdapter() {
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

    @Override
    public int getItemViewType(int position) {
        try {
            // A videoType other than "privitia" or "youtube", or a missing one, falls back to the
            // lecture card, which then needs all of the lecture fields.
            String vtype = ((JSONObject) list.get(position)).getString("videoType");
            // The comparison is exact and case-sensitive, so "YouTube" or "Privitia" would get the
            // lecture card.
            if (vtype.equals("privitia"))
                return VIEW_PRIVITIA;
            else if (vtype.equals("youtube"))
                return VIEW_YT;
        } catch (JSONException je) {
            return VIEW_PRIVITIA;
        }
        return VIEW_PRIVITIA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Any type other than VIEW_PRIVITIA inflates the YouTube card.
        if (viewType == VIEW_PRIVITIA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_lecture, parent, false);
            holder = new LectureViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_youtube, parent, false);
            holder = new YTViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Dispatches on the holder class, so a lecture-typed row always binds lecture fields even
        // when its videoType was missing.
        if (holder instanceof LectureViewHolder) {
            try {
                final Context context = ((LectureViewHolder) holder).cv.getContext();
                // Server address, prefixed to the relative thumbnail path further down.
                String IP = SharedPrefsUtils.getIP(context);
                try {
                    // Badges are hidden first and shown again only when this row has that feature,
                    // so a recycled card drops a badge from an earlier row.
                    ((LectureViewHolder) holder).multiView.setVisibility(View.GONE);
                    ((LectureViewHolder) holder).slides.setVisibility(View.GONE);
                    // Both counts are unboxed from Integer. A missing or non-integer field drops
                    // into the inner catch, which logs, leaves any badge not yet shown hidden and
                    // lets the rest of the bind go on.
                    if ((int) ((JSONObject) list.get(position)).get("tapNToggle") > 0)
                        ((LectureViewHolder) holder).multiView.setVisibility(View.VISIBLE);
                    if ((int) ((JSONObject) list.get(position)).get("slideCount") > 0)
                        ((LectureViewHolder) holder).slides.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                ((LectureViewHolder) holder).lectureDuration.setText(DateUtils.millisToHHMMSS((int) ((JSONObject) list.get(position)).get("actualDuration") * 1000));
                ((LectureViewHolder) holder).subject.setText(((JSONObject) list.get(position)).get("subjectName").toString());
                ((LectureViewHolder) holder).professor.setText(((JSONObject) list.get(position)).get("professorName").toString());
                // actualDuration must be a JSON integer for the cast in the duration text above,
                // which scales seconds by 1000, e.g. 3600 becomes 3600000 before formatting.
                Number duration = (Number) ((JSONObject) list.get(position)).get("actualDuration");
                String imageURL = null;
                // A non-zero ttid gives the ttid thumbnail, a date from parseDate and a "Lecture
                // <seqNo>: <topic>" label. Otherwise the row gets the fc<fcid> thumbnail, a date
                // from parseDateOnly and the topic alone. For example, ttid 0 and fcid 7 load
                // <thumbnail_directory>fc7.jpg.
                if (((Integer) ((JSONObject) list.get(position)).get("ttid")) != 0) {
                    imageURL = AppController.getInstance().getString(R.string.thumbnail_directory) + ((JSONObject) list.get(position)).get("ttid").toString() + ".jpg";
                    ((LectureViewHolder) holder).lectureDate.setText(DateUtils.parseDate(((JSONObject) list.get(position)).get("startTime").toString()));
                    ((LectureViewHolder) holder).lectureNumber.setText(AppController.getInstance().getString(R.string.lecture) + " " + ((JSONObject) list.get(position)).get("seqNo").toString() + ": " + ((JSONObject) list.get(position)).get("topic").toString());
                } else {
                    imageURL = AppController.getInstance().getString(R.string.thumbnail_directory) + "fc" + ((JSONObject) list.get(position)).get("fcid").toString() + ".jpg";
                    ((LectureViewHolder) holder).lectureDate.setText(DateUtils.parseDateOnly(((JSONObject) list.get(position)).get("startTime").toString()));
                    ((LectureViewHolder) holder).lectureNumber.setText(((JSONObject) list.get(position)).get("topic").toString());
                }
                ((LectureViewHolder) holder).views.setText(((JSONObject) list.get(position)).get("views").toString() + " " + AppController.getInstance().getString(R.string.views));

                // The full URL is the stored server address plus the relative path; Glide caches
                // it on disk and skips its memory cache.
                if (imageURL != null)
                    Glide.with(context).load(IP + imageURL).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(((LectureViewHolder) holder).imageView);
                ((LectureViewHolder) holder).cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The list is read again at click time at the bound position. A missing
                        // videoId or topic aborts both the analytics event and the launch.
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                            bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
                                    ((JSONObject) list.get(position)).getString("videoId"));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
                                    ((JSONObject) list.get(position)).getString("topic"));
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                            bundle.putString("From", "Related-Videos");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                            // videoId must be stored as an int; it is unboxed as Integer and
                            // widened to long for VideoUtils.
                            VideoUtils.startActivity(context, ((Integer) ((JSONObject) list.get(position)).get("videoId")).longValue(), 0);
                        } catch (JSONException je) {
                            Log.e(TAG, je.getMessage());
                        }

                    }
                });
            } catch (JSONException je) {
                // Logs only, and the lecture card keeps whatever it was not yet given from its
                // previous row.
                Log.e(TAG, je.getMessage());
            }
        } else if (holder instanceof YTViewHolder) {
            try {
                final YTViewHolder ytViewHolder = (YTViewHolder) holder;
                // The item object itself is captured, so a tap uses this row's data even if the
                // list is replaced afterwards.
                final JSONObject thisItem = (JSONObject) list.get(position);
                final Context context = ((YTViewHolder) holder).cv.getContext();
                ytViewHolder.title.setText(thisItem.getString("title"));
                ytViewHolder.description.setText(thisItem.getString("description"));
                // channel is optional; visibility is set both ways so a recycled card does not
                // keep an earlier row's channel.
                if(thisItem.has("channel")) {
                    ytViewHolder.channel.setText(thisItem.getString("channel"));
                    ytViewHolder.channel.setVisibility(View.VISIBLE);
                } else
                    ytViewHolder.channel.setVisibility(View.GONE);

                // hqthumbnail is loaded as a complete URL, without the server prefix that lecture
                // thumbnails need.
                Glide.with(context).load(thisItem.getString("hqthumbnail")).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(ytViewHolder.thumbnail);
                ytViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // videoKey carries the item's videoId string and videoKeyId its
                            // integer id; if either is missing, the error is logged and nothing
                            // opens.
                            Intent intent = new Intent(context, YoutubePlayerActivity.class);
                            intent.putExtra("videoKey", thisItem.getString("videoId"));
                            intent.putExtra("videoKeyId", thisItem.getInt("id"));
                            context.startActivity(intent);
                        } catch (JSONException je) {
                            Log.e(TAG, je.getMessage());
                        }
                    }
                });
            } catch (JSONException je) {
                // Any missing title, description, channel or hqthumbnail stops the bind here
                // before the click listener is set.
                Log.e(TAG, je.toString());
            }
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

    /**
     * Holds the same cardview_lecture views as the recommendation card, plus two badge images that
     * show when tapNToggle or slideCount is positive.
     */
    public static class LectureViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        ImageView imageView, multiView, slides;
        ProgressBar progressBar;
        PrivitiaTextView lectureDuration, lectureNumber, subject, professor, lectureDate, views;

        public LectureViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.card_view);
            imageView = view.findViewById(R.id.image);
            multiView = view.findViewById(R.id.multiple_views);
            slides = view.findViewById(R.id.slide);
            progressBar = view.findViewById(R.id.video_duration);
            lectureDuration = view.findViewById(R.id.lecture_duration);
            lectureNumber = view.findViewById(R.id.lecture_num);
            subject = view.findViewById(R.id.course_name);
            professor = view.findViewById(R.id.user_name);
            lectureDate = view.findViewById(R.id.lecture_time);
            views = view.findViewById(R.id.views);
        }
    }

    /**
     * Holds the cardview_youtube views; channel is the only one whose visibility changes per row.
     */
    public static class YTViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        ImageView thumbnail;
        PrivitiaTextView title, description, channel;

        YTViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.card_view);
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            channel = view.findViewById(R.id.channel);
        }
    }
}
