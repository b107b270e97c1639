/*
 * Lists users with their full name, department and photo, and opens ProfileActivity for a user
 * when their photo is tapped. The list is held by reference and can be replaced with setList,
 * which does not refresh the view, so the caller must notify the adapter. Photos load through
 * Glide from the stored server address, and users without a photo get a default icon.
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
import com.privitia.lecturecapturelib.activities.ProfileActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.models.Follower;
import com.privitia.lecturecapturelib.models.NotepadKarma;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.FollowersViewHolder> {
    List<Follower> cardList;
    private static final String TAG = "FollowersAdapter";

    /**
     * The list is kept by reference, not copied.
     */
    public FollowersAdapter(List<Follower> cardList) {
        this.cardList = cardList;
    }

    /**
     * Replaces the list without notifying; the caller triggers the refresh.
     */
    public void setList(List<Follower> cardList){
        this.cardList = cardList;
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    @Override
    public FollowersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_followers, parent, false);
        FollowersViewHolder viewHolder = new FollowersViewHolder(v);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final FollowersViewHolder holder, final int pos) {
        // Name and department are set on every bind, overwriting the previous user's text on a
        // recycled card.
        holder.username.setText(cardList.get(pos).getFullname());
        holder.deptname.setText(cardList.get(pos).getDepartmentName());

        ArrayList<NotepadKarma> karma = cardList.get(pos).getKarma();
        if(karma != null) {

            for (NotepadKarma n : karma
            ) {
                n.getPoints();
            }
        }

        String photoUrl = cardList.get(pos).getPic();
        final Context context = holder.username.getContext();
        CircleImageView imageView = holder.imageView;
        String ip = SharedPrefsUtils.getIP(AppController.getInstance());
        // The stored server address and the photo path are joined with a slash; the image skips
        // Glide's memory cache and uses its disk cache.
        if (photoUrl != null) {
            Glide.with(context).
                    load(ip + "/" + photoUrl).
                    skipMemoryCache(true).
                    diskCacheStrategy(DiskCacheStrategy.ALL).
                    into(imageView);

        } else {
            // Without a photo path the default icon is set explicitly, so a recycled view does not
            // keep another user's photo.
            imageView.setImageResource(R.drawable.ic_account_circle_24dp);
        }
        // Only the photo opens the profile; the user id is read from cardList at tap time, using
        // the position captured when the row was bound.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, ProfileActivity.class);
                // The profile screen receives the user's id under the key "userId".
                profileIntent.putExtra("userId", cardList.get(pos).getUserId());
                context.startActivity(profileIntent);
            }
        });


    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }


    /**
     * Holds the name, department and circular photo views found in the card layout.
     */
    public static  class FollowersViewHolder extends RecyclerView.ViewHolder {
        PrivitiaTextView username, deptname, usertype;
        CircleImageView imageView;

        FollowersViewHolder(View view) {
            super(view);
            username = view.findViewById(R.id.user_name);
            deptname = view.findViewById(R.id.dept_name);

            imageView = view.findViewById(R.id.image);

        }
    }
}
