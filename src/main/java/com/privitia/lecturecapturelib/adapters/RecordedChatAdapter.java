/*
 * Shows a recorded chat log, a JSON array of messages, in a RecyclerView with two card layouts.
 * getItemViewType compares each message's userid with the id given to setUserId to choose the
 * incoming or outgoing layout, and onCreateViewHolder inflates the matching holder. Binding fills
 * the sent time and the message body. An https link ending in png, jpg or jpeg is loaded as a
 * picture with Glide, and any other text is rendered as HTML. Only incoming cards show the sender
 * name.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordedChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "RecordedChatAdapter";
    private JSONArray list;
    /**
     * View-type codes returned by getItemViewType and checked again in onCreateViewHolder.
     */
    private final int VIEW_INCOMING = 0;
    private final int VIEW_OUTGOING = 1;
    /**
     * Id of the viewing user. It stays 0 until setUserId is called, so until then only messages
     * whose userid is 0 count as outgoing. Setting it later does not refresh rows already shown.
     */
    private int userId;

    public RecordedChatAdapter() {
    }

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    public static class IncomingViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        ImageView imageView;
        PrivitiaTextView sender, sentTime, chatText;

        IncomingViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.card_view);
            imageView = view.findViewById(R.id.imageView);
            sender = view.findViewById(R.id.senderName);
            sentTime = view.findViewById(R.id.sentTime);
            chatText = view.findViewById(R.id.chatText);
        }
    }

    public static class OutgoingViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        ImageView imageView;
        PrivitiaTextView sentTime, chatText;

        OutgoingViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.card_view);
            imageView = view.findViewById(R.id.imageView);
            sentTime = view.findViewById(R.id.sentTime);
            chatText = view.findViewById(R.id.chatText);
        }
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public int getItemViewType(int position) {
        // Messages sent by the current user are shown as outgoing
        try {
            // A missing or non-integer userid makes the message incoming.
            int id = ((JSONObject) list.get(position)).getInt("userid");
            if(id == userId)
                return VIEW_OUTGOING;
        } catch (JSONException je) {
            return VIEW_INCOMING;
        }
        return VIEW_INCOMING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Any type other than VIEW_INCOMING gets the outgoing layout and holder.
        if(viewType == VIEW_INCOMING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_chat_incoming, parent,false);
            holder = new IncomingViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_chat_outgoing, parent,false);
            holder = new OutgoingViewHolder(view);
                    }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Branches on the holder's class rather than the position's view type, so each cast
        // matches the holder actually created.
        if (holder instanceof IncomingViewHolder) {
            try {
                Context context = ((IncomingViewHolder) holder).cv.getContext();
                ((IncomingViewHolder) holder).sender.setVisibility(View.VISIBLE);
                ((IncomingViewHolder) holder).sender.setText(((JSONObject) list.get(position)).getString("name"));
                // time is read as a long and formatted by DateUtils.parseDate; a missing or
                // non-numeric time skips the rest of this bind.
                String sentTime = DateUtils.parseDate(((JSONObject) list.get(position)).getLong("time"));
                ((IncomingViewHolder) holder).sentTime.setText(sentTime);
                String text = ((JSONObject) list.get(position)).getString("text");
                // Image links are shown as pictures instead of text
                if (text.startsWith("https://") &&
                        (text.endsWith(".png") || text.endsWith(".jpg") || text.endsWith(".jpeg"))) {
                    ((IncomingViewHolder) holder).chatText.setVisibility(View.GONE);
                    ((IncomingViewHolder) holder).imageView.setVisibility(View.VISIBLE);
                    // Glide keeps the picture in its disk cache only; the memory cache is skipped.
                    Glide.with(context).load(text).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(((IncomingViewHolder) holder).imageView);
                } else {
                    ((IncomingViewHolder) holder).imageView.setVisibility(View.GONE);
                    ((IncomingViewHolder) holder).chatText.setVisibility(View.VISIBLE);
                    ((IncomingViewHolder) holder).chatText.setText(Html.fromHtml(text));
                }
            } catch (JSONException je) {
                // A failed field only logs, and the views not yet set keep what this holder showed
                // for its previous row.
                Log.e(TAG, je.getMessage());
            }
        } else if (holder instanceof OutgoingViewHolder) {
            try {
                Context context = ((OutgoingViewHolder) holder).cv.getContext();
                String sentTime = DateUtils.parseDate(((JSONObject) list.get(position)).getLong("time"));
                ((OutgoingViewHolder) holder).sentTime.setText(sentTime);
                String text = ((JSONObject) list.get(position)).getString("text");
                // The same picture test applies as for incoming messages. Visibility is set both
                // ways on every bind because a recycled holder may last have shown the other kind
                // of message.
                if (text.startsWith("https://") &&
                        (text.endsWith(".png") || text.endsWith(".jpg") || text.endsWith(".jpeg"))) {
                    ((OutgoingViewHolder) holder).chatText.setVisibility(View.GONE);
                    ((OutgoingViewHolder) holder).imageView.setVisibility(View.VISIBLE);
                    Glide.with(context).load(text).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(((OutgoingViewHolder) holder).imageView);
                } else {
                    ((OutgoingViewHolder) holder).imageView.setVisibility(View.GONE);
                    ((OutgoingViewHolder) holder).chatText.setVisibility(View.VISIBLE);
                    ((OutgoingViewHolder) holder).chatText.setText(Html.fromHtml(text));
                }
            } catch (JSONException je) {
                // Same handling as the incoming branch: log and leave the remaining views as they
                // were.
                Log.e(TAG, je.getMessage());
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero messages.
        int size = 0;
        if (list != null)
            size = list.length();
        return size;
    }
}
