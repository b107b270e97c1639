/*
 * Shows a JSON array of video entries as cards in a RecyclerView and raises a load-more callback
 * when scrolling nears the end. The constructor attaches a scroll listener only when the layout
 * manager is a LinearLayoutManager. That listener and setLoaded share the loading flag, so after
 * onLoadMore fires no further call happens until the owner calls setLoaded. setList must run
 * before the view asks for getItemCount, which reads list directly. Each bound card fills its text
 * and thumbnail from its entry and, on tap, opens YoutubePlayerActivity with the entry's video key
 * and numeric id.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.YoutubePlayerActivity;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "YoutubeAdapter";

    private JSONArray list;
    private final int VIEW_ITEM = 1;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loading;
    /**
     * Number of items from the end that triggers loading; with 1, the call fires once the last
     * visible position plus one reaches the item count.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;

    public YoutubeAdapter(RecyclerView recyclerView) {

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)
                    recyclerView
                            .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                            // Example: with 20 items and last visible position 19, 20 <= 20
                            // triggers; at position 18, 20 <= 19 does not. The flag is set even
                            // when no listener is registered, so load-more stays blocked until
                            // setLoaded is called.
                            if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // End has been reached
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                loading = true;
                            }
                        }
                    });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only one view type exists, so onCreateViewHolder ignores viewType.
        return VIEW_ITEM;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView channel;
        ImageView thumbnail;
        PrivitiaTextView title;
        PrivitiaTextView description;


        ItemViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.card_view);
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            channel = view.findViewById(R.id.channel);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_youtube, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Entries must be JSONObjects with string fields title, description and hqthumbnail. A
            // missing key throws JSONException, caught at the end, which leaves the rest of this
            // card unbound and showing whatever a recycled holder last held.
            final JSONObject thisItem = (JSONObject) list.get(position);
            final Context context = itemHolder.cv.getContext();
            itemHolder.title.setText(thisItem.getString("title"));
            itemHolder.description.setText(thisItem.getString("description"));
            // The channel is optional and hidden with GONE so the layout collapses. It is set
            // VISIBLE explicitly because a recycled holder may have been hidden before.
            if (thisItem.has("channel")) {
                itemHolder.channel.setText(thisItem.getString("channel"));
                itemHolder.channel.setVisibility(View.VISIBLE);
            } else {
                itemHolder.channel.setVisibility(View.GONE);
            }
            // Bypasses Glide's memory cache but keeps both source and transformed images on disk.
            Glide.with(context)
                    .load(thisItem.getString("hqthumbnail"))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(itemHolder.thumbnail);
            // The listener captures thisItem, so videoId and id are read only at tap time; if
            // either is missing the error is logged and no activity starts.
            itemHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(context, YoutubePlayerActivity.class);
                        intent.putExtra("videoKey", thisItem.getString("videoId"));
                        intent.putExtra("videoKeyId", thisItem.getInt("id"));
                        context.startActivity(intent);
                    } catch (JSONException ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Call after a load finishes to re-arm the scroll trigger.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        return list.length();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }


    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
