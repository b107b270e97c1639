/*
 * Shows digest discussion posts from a JSONArray, with one card per post showing its question
 * text. A tap logs a "PostViewed" analytics event with the institute, the user type, the post id
 * and the source "Digest", then opens QuestionActivity with the post id as "postID". setList
 * replaces the array, and a null array gives zero rows.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.QuestionActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigestDiscoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "DigestDiscoAdapter";
    /**
     * Fetched again on each tap and kept here. No bind reads it.
     */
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
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_disco_small, parent, false);

        return new DiscoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            final Context context = ((DiscoViewHolder) holder).cv.getContext();
            ((DiscoViewHolder) holder).title.setText(((JSONObject) list.get(position)).get("question").toString());
            ((DiscoViewHolder) holder).cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        mFirebaseAnalytic = FirebaseAnalytics.getInstance(context);
                        Bundle bundle = new Bundle();
                        bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                        bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                        // The id is read as a string for analytics and then as an int for the
                        // intent. If the int read fails, the event has already been logged but no
                        // screen opens.
                        bundle.putString("PostId", ((JSONObject) list.get(position)).getString("id"));
                        bundle.putString("From", "Digest");
                        mFirebaseAnalytic.logEvent("PostViewed", bundle);
                        Intent intent = new Intent(context, QuestionActivity.class);
                        intent.putExtra("postID", ((JSONObject) list.get(position)).getInt("id"));
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
            // A missing or unreadable question is logged, and the rest of the bind, including the
            // click handler, is skipped.
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when no list has been set.
        return list != null ? list.length() : 0;
    }

    public static class DiscoViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView title;

        public DiscoViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card_view);
            title = (PrivitiaTextView) itemView.findViewById(R.id.title);
        }
    }
}
