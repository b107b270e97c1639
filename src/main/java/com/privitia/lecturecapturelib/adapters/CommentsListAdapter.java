/*
 * Binds comment records, given as maps whose numbers arrive as Double, to cards that show the
 * author's name, the comment text and a profile picture. The constructor reads the user id of the
 * stored profile from the local database. Rows written by that user get a popup menu whose delete
 * entry calls deleteComment. That method asks the server to delete the comment, then removes it
 * from the shared list by id, redraws and reports the new count through ICommentDeleteCallback.
 * Tapping a profile picture with a positive user id opens ProfileActivity for that author.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.ProfileActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.utils.ConstantMap;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class CommentsListAdapter  extends RecyclerView.Adapter<CommentsListAdapter.ViewHolder> {

    private static final String TAG = "CommentsListAdapter";

    /**
     * Shared with deleteComment, which removes entries from it in place after a confirmed delete.
     */
    ArrayList<Map<String, Object>> list;

    ICommentDeleteCallback callback;

    /**
     * The stored profile's user id, compared with each comment author's id to decide who may
     * delete.
     */
    int userId;

    /**
     * Replaces the list without any notify call, so the rows change only once the caller notifies
     * the adapter.
     */
    public void setList(ArrayList<Map<String, Object>> list) {
        this.list = list;
    }

    public CommentsListAdapter(ArrayList<Map<String, Object>> list, ICommentDeleteCallback callback){
        this.list = list;
        this.callback = callback;

        DBAdapter db = new DBAdapter();
        // The database is created before the profile is read, because getUserProfile depends on
        // it.
        db.createDb();
        this.userId = db.getUserProfile().getUserId();
    }


    @Override
    public CommentsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_comments, parent, false);
        return new CommentsListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CommentsListAdapter.ViewHolder holder, final int position) {

        final  Map<String, Object> comment = list.get(position);

        final String commentText = (String)comment.get("comment");
        final String createdTime = (String)comment.get("createdTime");
        // The id is stored as a Double and truncated to an int, so 12.0 becomes 12.
        final int commentId = ((Double)comment.get("id")).intValue();

        // Author details come from the nested "createdBy" map; its userId is read as a Double in
        // the same way.
        final String userName = (String)((Map<String, Object>)comment.get("createdBy")).get("fullname");
        final double userType = (double) ((Map<String, Object>)comment.get("createdBy")).get("userType");
        final String depName = (String)((Map<String, Object>)comment.get("createdBy")).get("departmentName");
        final String uPicPath = (String)((Map<String, Object>)comment.get("createdBy")).get("pic");
        final int userId = ((Double)((Map<String, Object>)comment.get("createdBy")).get("userId")).intValue();

        // The field userId is the local user and the local userId is the comment's author; only a
        // match shows the options button.
        if(this.userId == userId){
            holder.moreOptionsBtn.setVisibility(View.VISIBLE);
            holder.moreOptionsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is anchored to the options button and built from the
                    // comment_popup_menu resource.
                    final PopupMenu popupMenu = new PopupMenu(holder.cv.getContext(), holder.moreOptionsBtn);
                    popupMenu.getMenuInflater().inflate(R.menu.comment_popup_menu, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if(menuItem.getItemId() == R.id.delete_comment){
                                // The comment's id is passed on, so the row removed once the server
                                // confirms is this comment wherever it now sits.
                                deleteComment(commentId, position);
                            }
                            // Returning true marks every menu click as handled, including entries
                            // other than delete.
                            return true;
                        }
                    });
                }
            });
        }else{
            // Hidden explicitly, so a recycled holder from one of the user's own comments does not
            // keep showing the button.
            holder.moreOptionsBtn.setVisibility(View.GONE);
        }

        holder.feedTime.setText(" ");
        if(userName != null) {
            holder.userName.setText(userName);
            String userTypeStr = "";
            if(userType == ConstantMap.PROF)
                userTypeStr = holder.context.getString(R.string.professor);
            else
                userTypeStr = holder.context.getString(R.string.student);

        }else{
            // A comment with no author name is shown as anonymous.
            holder.userName.setText(holder.context.getString(R.string.anonymous));
        }
        holder.commentTV.setText(commentText);
        final CircleImageView profilePic = holder.profileImage;


        String ip = SharedPrefsUtils.getIP(AppController.getInstance());

        if(uPicPath!=null) {
            // The memory cache is skipped but the disk cache is kept, so a picture is reloaded
            // from disk or the network rather than from memory.
            Glide.with(holder.context)
                    .load(ip + "/" + uPicPath)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(profilePic);
        }
        else {
            // Without a picture path, the default account icon replaces whatever image the
            // recycled holder showed.
            profilePic.setImageResource(R.drawable.ic_account_circle_24dp);
        }

        // The click listener is set only for positive ids and cleared otherwise, so a recycled
        // holder does not keep opening the previous author's profile.
        if(userId>0){
            final double uid = userId;
            profilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent profileIntent = new Intent(holder.context, ProfileActivity.class);
                    // The author id goes back as an int under the "userId" extra that
                    // ProfileActivity receives.
                    profileIntent.putExtra("userId", (int)uid);
                    holder.context.startActivity(profileIntent);
                }
            });
        }else{
            profilePic.setOnClickListener(null);
        }

    }

    private void deleteComment(final int commentId, final int position){
        // The request runs asynchronously; the list and rows stay unchanged until one of the
        // callbacks below runs.
        NetworkUtils.getInstance().deleteComment(commentId, new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject response) {
                // The item is removed by its id only after the server confirms the
                // delete; notifyDataSetChanged rebinds every row so the captured positions are
                // refreshed.
                for (int i = 0; i < list.size(); i++) {
                    if (((Double) list.get(i).get("id")).intValue() == commentId) {
                        list.remove(i);
                        // Only the first entry with a matching id is removed.
                        break;
                    }
                }
                notifyDataSetChanged();

                // Reports the remaining count; for example, 5 comments become 4 after one delete.
                callback.onCommentDelete(list.size());
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }

            @Override
            public void onErrorResponse(VolleyError error) {

                // errors without a server reply (e.g. timeouts) carry no networkResponse
                Log.e(TAG, error.networkResponse != null
                        ? String.valueOf(error.networkResponse.statusCode)
                        : String.valueOf(error));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView feedTime;
        PrivitiaTextView userName, commentTV;
        CircleImageView profileImage;
        PrivitiaButton moreOptionsBtn;


        Context context;


        public ViewHolder(View itemView) {
            super(itemView);
            cv =  itemView.findViewById(R.id.card_view);
            feedTime =  itemView.findViewById(R.id.feed_time);
            userName =  itemView.findViewById(R.id.user_name);
            commentTV =  itemView.findViewById(R.id.comment);
            profileImage =  itemView.findViewById(R.id.circleView);
            moreOptionsBtn =  itemView.findViewById(R.id.more_options);

            // The card's context is kept for reading strings, loading images with Glide and
            // starting ProfileActivity.
            context = cv.getContext();
        }
    }

    /**
     * Receives the number of comments left after a delete succeeds.
     */
    public interface ICommentDeleteCallback{
        public void onCommentDelete(int commentCount);
    }
}
