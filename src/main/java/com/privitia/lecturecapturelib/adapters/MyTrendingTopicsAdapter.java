/*
 * Shows topics as cards with their follower count, and hides the follow button for topics the user
 * already follows. Tapping a card opens TopicDetailsActivity with the topic id. Tapping the button
 * sends a follow request, and on success the topic is marked as followed, its row is redrawn and
 * the Icallback is told. The adapter keeps two lists: topicList holds the rows on screen, and
 * topicListCopy is the full set that filter searches. setTopicList must run before filter, because
 * only setTopicList fills the copy.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.TopicDetailsActivity;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.models.Topic;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyTrendingTopicsAdapter extends RecyclerView.Adapter<MyTrendingTopicsAdapter.MyTrendingTopicsViewHolder> {

    private static final String TAG = "MyTrendingTopicsAdapter";
    /**
     * Rows on screen. filter clears and refills this same list object in place, so the caller's
     * list is changed too.
     */
    List<Topic> topicList;

    /**
     * Full set of topics that filter matches against. The constructor leaves it empty, so it holds
     * nothing until setTopicList runs.
     */
    List<Topic> topicListCopy = new ArrayList<>();

    Icallback callback;

    public MyTrendingTopicsAdapter(List<Topic> topicList, Icallback callback) {
        this.topicList = topicList;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return topicList.size();
    }

    /**
     * Replaces the visible list and the copy filter reads from.
     */
    public void setTopicList(ArrayList<Topic> topicList) {
        this.topicList = topicList;
        // The entries are copied rather than the reference shared, because filter clears
        // topicList, and clearing a shared list would also wipe the search source.
        topicListCopy.clear();
        topicListCopy.addAll(topicList);
    }

    /**
     * Queries of three characters or fewer show no rows at all. "abc" shows nothing, while "java"
     * keeps every topic whose name contains "java" in any case.
     */
    public void filter(String text) {
        topicList.clear();
        if(text.length() > 3) {

            text = text.toLowerCase();
            for (Topic item : topicListCopy) {
                // Both sides are lower-cased, so the match is a case-insensitive substring test.
                if (item.getTopic().toLowerCase().contains(text)) {
                    topicList.add(item);
                }
            }

        }
        // A full refresh, because any number of rows may have been added or removed.
        notifyDataSetChanged();
    }

    public static class MyTrendingTopicsViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView topic;
        PrivitiaTextView topic_followers;
        FloatingActionButton fab;

        MyTrendingTopicsViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            topic = itemView.findViewById(R.id.topic);
            topic_followers = itemView.findViewById(R.id.topic_followers);
            fab = (FloatingActionButton) itemView.findViewById(R.id.action_btn);
        }
    }

    @Override
    public MyTrendingTopicsViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_topic, viewGroup, false);
        MyTrendingTopicsViewHolder pvh = new MyTrendingTopicsViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(MyTrendingTopicsViewHolder viewHolder, final int i) {
        final Context context = viewHolder.cv.getContext();
        viewHolder.topic.setText(StringUtils.toCamelCase(topicList.get(i).getTopic()));
        viewHolder.topic_followers.setText(topicList.get(i).getFollowers()+" "+context.getString(R.string.followers));
        // Both branches are needed because view holders are reused, and a recycled card could keep
        // the other state.
        if(topicList.get(i).isUserFollow()){
            viewHolder.fab.setVisibility(View.GONE);
        }
        else{
            viewHolder.fab.setVisibility(View.VISIBLE);
        }
        viewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TopicDetailsActivity.class);
                // Reads the topic at the position captured when this row was bound.
                intent.putExtra("topicId", topicList.get(i).getTopicId());
                context.startActivity(intent);
            }
        });
        viewHolder.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Topic object is captured now, so the response updates that object even if
                // filtering changes the list before the reply arrives.
                final Topic topic = topicList.get(i);
                NetworkUtils.getInstance().followTopic(topic.getTopicId(), 1, new JSONObjectResponseHandler() {
                    @Override
                    public void onResponse(JSONObject response) {
                        topic.setUserFollow(true);
                        // The topic's current index is looked up again, because a filter may have
                        // moved or removed it. An index of -1 skips the redraw, but the callback
                        // still runs.
                        int pos = topicList.indexOf(topic);
                        if (pos >= 0) {
                            notifyItemChanged(pos);
                        }
                        callback.onSubscribed();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public void onResponseHeader(Map<String, String> headers) {

                    }
                });
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Told after a follow request succeeds.
     */
    public interface Icallback{
        void onSubscribed();
    }
}
