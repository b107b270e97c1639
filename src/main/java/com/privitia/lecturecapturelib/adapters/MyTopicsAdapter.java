/*
 * Lists topics as cards showing the topic name in camel case and its follower count. Tapping a
 * card forwards the topic id to the iTopicClicked callback. When the adapter is editable, each
 * card shows a close button. That button sends a follow request for the topic with 0 and, on a
 * successful response, removes the topic from the list and redraws. Errors from the request are
 * ignored, so the topic stays listed.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.models.Topic;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyTopicsAdapter extends RecyclerView.Adapter<MyTopicsAdapter.MyTopicsViewHolder> {

    private static final String TAG = "MyTopicsAdapter";
    List<Topic> topicList;
    List<Topic> topicListCopy = new ArrayList<>();
    boolean isEditable;
    iTopicClicked topicClicked;

    /**
     * The list is held by reference, so removals made after an unfollow also change the caller's
     * list.
     */
    public MyTopicsAdapter(List<Topic> topics, boolean isEditable, iTopicClicked topicClicked) {
        this.topicList = topics;
        this.isEditable = isEditable;
        this.topicClicked = topicClicked;
    }

    public void setTopicList(List<Topic> topicList) {
        this.topicList = topicList;
        topicListCopy.addAll(topicList);
    }

    /**
     * Does not rebind visible cards, so the button visibility only changes on the next bind or
     * after the caller notifies the adapter.
     */
    public void setIsEditable(boolean editable) {
        isEditable = editable;
    }

    @Override
    public int getItemCount() {
        return topicList.size();
    }

    @Override
    public MyTopicsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cardview_topic, viewGroup, false);
        return new MyTopicsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyTopicsViewHolder holder, final int pos) {
        Context context = holder.cv.getContext();

        holder.topic.setText(StringUtils.toCamelCase(topicList.get(pos).getTopic()));
        holder.topic_followers.setText(topicList.get(pos).getFollowers() + " " + context.getString(R.string.followers));

        // Set in both branches because holders are recycled and may have been editable for an
        // earlier item.
        if (isEditable) {
            holder.fab.setVisibility(View.VISIBLE);
        } else {
            holder.fab.setVisibility(View.GONE);
        }

        holder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback receives the topic's id, not its position.
                topicClicked.onTopicClicked(topicList.get(pos).getTopicId());
            }
        });

        holder.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No change is made to the list at tap time, so the card remains until the server
                // responds.
                final Topic tappedTopic = topicList.get(pos);
                NetworkUtils.getInstance().followTopic(tappedTopic.getTopicId(), 0, new JSONObjectResponseHandler() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // This removes the topic that was tapped, wherever it now sits in the
                        // list.
                        topicList.remove(tappedTopic);
                        // A full refresh is used because the index of the removed item is not
                        // known here.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onResponseHeader(Map<String, String> headers) {

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
        });

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class MyTopicsViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView topic;
        PrivitiaTextView topic_followers;
        FloatingActionButton fab;

        MyTopicsViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            topic = itemView.findViewById(R.id.topic);
            topic_followers = itemView.findViewById(R.id.topic_followers);
            fab = itemView.findViewById(R.id.action_btn);

            // The close icon is set once per holder and the button starts hidden; each bind then
            // shows it only when the adapter is editable.
            fab.setImageResource(R.drawable.ic_close_18dp);
            fab.setVisibility(View.GONE);
        }
    }

    public interface iTopicClicked {
        void onTopicClicked(int id);
    }
}
