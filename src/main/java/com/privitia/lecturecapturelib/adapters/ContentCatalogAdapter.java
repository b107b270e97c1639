/*
 * Binds a JSONArray of catalog search results to course cards; each element holds its data under
 * "_source". A card shows the course name, professor, session and lecture count, plus a green done
 * icon only for subscribed entries when the handler reports a student profile. The professor's
 * picture is loaded from the server, with a default icon when none is given. Tapping a card passes
 * the "_source" object to the click handler. A JSONException is logged, and that row keeps
 * whatever was bound before the failing step.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.ContentCatalogActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.ConstantMap;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentCatalogAdapter extends RecyclerView.Adapter<ContentCatalogAdapter.MyViewHolder> {

    private static final String TAG = "ContentCatalogAdapter";

    JSONArray catalogs;
    /**
     * Supplies both the card click action and the user profile that decides whether the subscribed
     * icon is shown.
     */
    ContentCatalogActivity.OnContentCatalogClickHandler contentCatalogClickHandler;

    public ContentCatalogAdapter(JSONArray catalogs, ContentCatalogActivity.OnContentCatalogClickHandler contentCatalogClickHandler){
        this.catalogs = catalogs;
        this.contentCatalogClickHandler = contentCatalogClickHandler;

    }

    /**
     * Replaces the data without any notify call, so the cards redraw only once the caller notifies
     * the adapter.
     */
    public void setCatalogs(JSONArray catalogs) {
        this.catalogs = catalogs;
    }

    @Override
    public int getItemCount() {
        return catalogs.length();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_subject, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Context context = holder.cv.getContext();
        try {

            // "_source" and "name" are read with get, which throws JSONException when the key is
            // missing, and the rest of the row is then skipped.
            final JSONObject thisItem = (JSONObject) ((JSONObject)catalogs.get(position)).get("_source");
            holder.courseName.setText(thisItem.get("name").toString());

            // Missing keys set an empty text, so a recycled card does not keep another course's
            // values.
            if(thisItem.has("professor"))
                holder.profName.setText(thisItem.get("professor").toString());
            else
                holder.profName.setText("");

            if(thisItem.has("session"))
                holder.sessionName.setText(thisItem.get("session").toString() );
            else
                holder.sessionName.setText("");

            // A value of 12 shows as 12 followed by the lectures string; zero or a missing value
            // shows nothing.
            if(thisItem.has("lectures") && thisItem.getInt("lectures") > 0)
                holder.numOfVideos.setText(thisItem.get("lectures").toString() + " " + context.getString(R.string.lectures));
            else
                holder.numOfVideos.setText("");

            // A missing "subscribed" value counts as not subscribed.
            if(thisItem.optInt("subscribed", 0) == 0)
                holder.addBtn.setVisibility(View.GONE);
            else{
                // Subscribed entries show the icon only when a profile exists and its type is
                // STUDENT.
                if(contentCatalogClickHandler.getUserProfile() == null || contentCatalogClickHandler.getUserProfile().getUserType() != ConstantMap.STUDENT){
                    holder.addBtn.setVisibility(View.GONE);
                }else{
                    holder.addBtn.setImageResource(R.drawable.ic_done_green_24dp);
                    holder.addBtn.setVisibility(View.VISIBLE);
                }
            }

            final CircleImageView profilePic;
            profilePic = holder.imageView;


            String ip = SharedPrefsUtils.getIP(AppController.getInstance());
            // A missing or JSON null value leaves photo null, so the fallback icon below is shown.
            String photo = thisItem.isNull("professorImageUrl") ? null : thisItem.get("professorImageUrl").toString();
            // The picture URL is the server address, a slash and the photo path.
            if(photo!=null)
                Glide.with(context)
                        .load(ip + "/" + photo)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(profilePic);
            else
                profilePic.setImageResource(R.drawable.ic_account_circle_24dp);

            // thisItem is captured at bind time, so a tap sends the object from this bind.
            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(thisItem!=null) {
                        contentCatalogClickHandler.onClick(thisItem);
                        return;
                    }
                }
            });

        } catch (JSONException e) {
            // Logged only; the views set before the failing step keep their new values and the
            // rest keep the old ones.
            Log.e(TAG, e.toString());
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        CardView cv;
        PrivitiaTextView courseName;
        PrivitiaTextView profName;
        PrivitiaTextView sessionName;
        PrivitiaTextView numOfVideos;
        ImageButton addBtn;
        CircleImageView imageView;

        MyViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.card_view);
            courseName = (PrivitiaTextView) itemView.findViewById(R.id.course_name);
            profName = (PrivitiaTextView) itemView.findViewById(R.id.user_name);
            sessionName = (PrivitiaTextView) itemView.findViewById(R.id.session_name);
            numOfVideos = (PrivitiaTextView) itemView.findViewById(R.id.lecture_num);
            addBtn = (ImageButton)itemView.findViewById(R.id.action_btn);
            imageView= (CircleImageView)itemView.findViewById(R.id.circleView) ;
        }
    }

    /**
     * Declares a single accessor for the current user's profile.
     */
    public interface ProfileHandler {

        public UserProfile getUserProfile();
    }
}
