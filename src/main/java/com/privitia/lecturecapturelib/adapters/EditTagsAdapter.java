/*
 * Shows a filterable list of topics whose rows can be tagged or untagged, and reports each change
 * through OnClickCallback after the adapter has updated its own lists. Three lists work together:
 * topicList is what the RecyclerView displays, topicListCopy is the pool that filter searches, and
 * originalList starts as a copy of the constructor's list and gains or loses topics as they are
 * tagged or removed. filter replaces the shown rows with matches plus one synthetic new topic.
 * Each tag or untag action ends by refreshing the rows from this state.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.models.Topic;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;

import java.util.ArrayList;
import java.util.List;

public class EditTagsAdapter extends RecyclerView.Adapter<EditTagsAdapter.EditTagsAdapterViewHolder> {
    private static final String TAG = "EditTagsAdapter";
    /**
     * The displayed list, cleared and refilled in place, so a list handed to the constructor or
     * setTopicList is changed for the caller as well.
     */
    List<Topic> topicList;
    OnClickCallback callback;
    /**
     * Last text given to filter, stored before any lowercasing.
     */
    String filterText;
    // copy of list for filters to be applied on list
    List<Topic> topicListCopy = new ArrayList<>();
    /**
     * After tagging a topic, the shown list is reset to this list, which discards any filter
     * results on screen.
     */
    List<Topic> originalList = new ArrayList<>();

    public EditTagsAdapter(List<Topic> list, OnClickCallback callback) {
        this.topicList = list;
        this.callback = callback;
        // A separate copy, so clearing topicList in filter does not also empty originalList.
        originalList.addAll(topicList);
    }

    @Override
    public int getItemCount() {
        return topicList.size();
    }

    // set list of topics
    public void setTopicList(ArrayList<Topic> topicList) {
        // topicListCopy receives these topics on top of whatever it already held; originalList is
        // not changed here.
        this.topicList = topicList;
        topicListCopy.addAll(topicList);
    }

    // filter topics by text, offering a new topic for the text
    public void filter(String text) {

        filterText = text;
        // The shown list is cleared first, so text of two characters or fewer, including empty
        // text, leaves no rows at all.
        topicList.clear();
        // For "Mat" the rows become every topic in topicListCopy whose name contains "mat" in any
        // case, followed by one new topic named "mat"; the reassignment below means the new topic
        // carries the lowercased text.
        if (text.length() > 2) {
            text = text.toLowerCase();
            for (Topic item : topicListCopy) {
                if (item.getTopic().toLowerCase().contains(text)) topicList.add(item);
            }
            // The synthetic topic is appended last whenever filtering runs, even when a listed
            // topic already has exactly that name.
            Topic topic = new Topic();
            topic.setTopic(text);
            topic.setIsNew(true);
            topicList.add(topic);
        }
        notifyDataSetChanged();
    }

    @Override
    public EditTagsAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_tag, parent, false);
        return new EditTagsAdapterViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final EditTagsAdapterViewHolder holder, final int pos) {
        final Context context = holder.cv.getContext();

        // The plain name is set first; the new-topic branch overwrites it with the styled create
        // prompt.
        holder.topic.setText(topicList.get(pos).getTopic());

        // Tagged is checked before new: a tagged row gets a clear icon, a new row gets an add icon
        // and the prompt, and any other row hides the button so a recycled view loses its old
        // icon.
        if (topicList.get(pos).isTagged()) {
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setImageResource(R.drawable.ic_clear_24dp);
        } else if (topicList.get(pos).isNew()) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(context.getString(R.string.create_new_topic));
            spannableStringBuilder.append(" ");
            SpannableStringBuilder quotedTopic = new SpannableStringBuilder(context.getString(R.string.doubleQuotes));
            quotedTopic.append(topicList.get(pos).getTopic());
            quotedTopic.append(context.getString(R.string.doubleQuotes));
            // The bold span runs from the first quote mark to the closing one: for "math" it
            // covers 4 + 2 = 6 characters of quotedTopic, which assumes each doubleQuotes string is
            // one character long.
            quotedTopic.setSpan(new StyleSpan(Typeface.BOLD), 0, topicList.get(pos).getTopic().length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(quotedTopic);

            holder.topic.setText(spannableStringBuilder);
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setImageResource(R.drawable.ic_add_24dp);
        } else {
            holder.button.setVisibility(View.GONE);
        }

        holder.cv.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // A card tap only tags an existing, untagged topic; new and already tagged rows
                // ignore card taps and are handled by the button.
                if (!topicList.get(pos).isNew() && !topicList.get(pos).isTagged()) {
                    Topic topic = topicList.get(pos);
                    topic.setIsTagged(true);
                    // The topic joins originalList and the shown list is rebuilt from it, so the
                    // filter view is dropped and the row reappears with its clear button; the
                    // callback runs after the refresh.
                    originalList.add(topic);
                    topicList.clear();
                    topicList.addAll(originalList);
                    notifyDataSetChanged();
                    callback.addTopic(topic);
                }
            }
        });
        holder.button.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {

                                                 // For a topic that is not new, the button acts as
                                                 // clear: the row leaves both the shown list and
                                                 // originalList, and its tagged flag is reset before
                                                 // removeTopic is called.
                                                 if (!topicList.get(pos).isNew()) {
                                                     Topic topic = topicList.get(pos);
                                                     topicList.remove(pos);
                                                     originalList.remove(topic);
                                                     topic.setIsTagged(false);
                                                     notifyDataSetChanged();
                                                     callback.removeTopic(topic);
                                                 } else {
                                                     // A new topic is turned into an ordinary tagged one,
                                                     // so a later bind shows the clear button instead of
                                                     // the create prompt.
                                                     Topic topic = topicList.get(pos);
                                                     topic.setIsTagged(true);
                                                     topic.setIsNew(false);

                                                     originalList.add(topic);
                                                     topicList.clear();
                                                     topicList.addAll(originalList);
                                                     notifyDataSetChanged();
                                                     callback.addTopic(topic);
                                                 }

                                             }
                                         }
        );

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * Holds the card, the topic text and the one button whose icon switches between clear and add.
     */
    public static class EditTagsAdapterViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        PrivitiaTextView topic;
        ImageButton button;

        EditTagsAdapterViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.card_view);
            topic = view.findViewById(R.id.topic);
            button = view.findViewById(R.id.imageView);

        }
    }

    /**
     * Both methods receive the same Topic object the adapter holds, with its flags already
     * updated.
     */
    public interface OnClickCallback {
        void addTopic(Topic obj);

        void removeTopic(Topic obj);
    }
}
