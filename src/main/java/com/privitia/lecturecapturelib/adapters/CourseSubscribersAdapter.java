/*
 * Shows one card per subscriber from a JSONArray of JSON objects, each with a full name, a
 * department name and an avatar fetched from the server. Tapping a card opens ProfileActivity with
 * that subscriber's userId. The shared context field is set in each ViewHolder constructor from
 * its card view, and the binds and click handlers then use it. RecyclerView always creates a
 * holder before binding it. The row count is the array length, so the array must not be null.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.ProfileActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseSubscribersAdapter extends RecyclerView.Adapter<CourseSubscribersAdapter.ViewHolder> {

    private static final String TAG = "CourseSubsAdapter";
    /**
     * Holds the context of the most recently created holder's card. All holders share it.
     */
    Context context;
    private JSONArray subscribers;

    public CourseSubscribersAdapter(JSONArray subscribers) {
        this.subscribers = subscribers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_followers, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return subscribers.length();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // If any field is missing, the rest of the bind is skipped and the row is cleared.
        try {
            // get throws JSONException when the position is out of range. The cast throws
            // ClassCastException when the element is not a JSONObject.
            final JSONObject thisUser = (JSONObject) subscribers.get(position);
            holder.user_name.setText(thisUser.getString("fullname"));
            holder.user_details.setText(thisUser.getString("departmentName"));

            CircleImageView imageView = holder.thumbnail;
            String ip = SharedPrefsUtils.getIP(AppController.getInstance());
            // The pic path is joined to the IP with no separator added. So the stored path has to
            // carry its own leading slash.
            String url = ip + thisUser.getString("pic");
            Glide.with(context).load(url).skipMemoryCache(true).
                    diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);

            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // The userId is read only when the card is tapped. If it is missing or not
                        // numeric, the error is logged and nothing opens.
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("userId", thisUser.getInt("userId"));
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
            // The row is cleared because holders are recycled, which stops the text, image and
            // click of an earlier subscriber from staying on this card. Loading null clears the
            // Glide target.
            Log.e(TAG, e.getMessage());
            holder.user_name.setText("");
            holder.user_details.setText("");
            Glide.with(context).load((String) null).into(holder.thumbnail);
            holder.cv.setOnClickListener(null);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView user_name;
        PrivitiaTextView user_details;
        CircleImageView thumbnail;

        public ViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card_view);
            user_name = (PrivitiaTextView) itemView.findViewById(R.id.user_name);
            user_details = (PrivitiaTextView) itemView.findViewById(R.id.dept_name);
            thumbnail = (CircleImageView) itemView.findViewById(R.id.image);
            // Sets the context field shared by the whole adapter.
            context = cv.getContext();
        }
    }
}
