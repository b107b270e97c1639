/*
 * Shows lesson-plan topics in a RecyclerView, narrows them by typed text and reports the topic the
 * user picks through OnClickCallback.editTopic. topicList is the caller's list that is displayed;
 * filter clears and refills it in place. topicListCopy holds the full set that filter searches.
 * Filtered results end with a synthetic topic holding the typed text, bound with a create button
 * and a quoted, bold name.
 */
package com.privitia.lecturecapturelib.adapters;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.models.LessonPlanTopic;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;

import java.util.ArrayList;

public class EditVideoTopicAdapter extends RecyclerView.Adapter<EditVideoTopicAdapter.EditVideoTopicViewHolder> {
    /**
     * Shared with the caller, so filtering changes the caller's list contents too.
     */
    ArrayList<LessonPlanTopic> topicList;
    OnClickCallback callback;
    // copy of list for filters to be applied on list
    ArrayList<LessonPlanTopic> topicListCopy = new ArrayList<>();

    public EditVideoTopicAdapter(ArrayList<LessonPlanTopic> list, OnClickCallback callback) {
        this.topicList = list;
        // The copy is taken before any filtering, so the first filter call still searches the full
        // set.
        topicListCopy.addAll(list);
        this.callback = callback;
    }

    public void setList(ArrayList<LessonPlanTopic> list) {
        this.topicList = list;
        // topicListCopy is refilled with the given topics, so filters search only the current list.
        topicListCopy.clear();
        topicListCopy.addAll(list);
    }

    // filter topics by text, offering a new topic for the text
    public void filter(String text) {

        // Empty text restores the full set with no synthetic topic; any other text, even one
        // character, yields matches plus the synthetic topic. For "bio" against "Biology" and
        // "Physics", the rows are "Biology" and then a new topic "bio".
        topicList.clear();
        if (text.isEmpty()) {
            topicList.addAll(topicListCopy);
        } else {
            // Only matching is case-insensitive; the synthetic topic keeps the text exactly as
            // typed.
            String lowerText = text.toLowerCase();
            for (LessonPlanTopic item : topicListCopy) {
                if (item.getTopic().toLowerCase().contains(lowerText)) {
                    topicList.add(item);
                }
            }
            LessonPlanTopic topic = new LessonPlanTopic();
            topic.setTopic(text);
            // Id -1 and the new flag set the synthetic topic apart from the listed ones; editTopic
            // receives this same object when it is tapped.
            topic.setId(-1);
            topic.setIsNew(true);
            topicList.add(topic);
        }
        notifyDataSetChanged();
    }


    @Override
    public EditVideoTopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_video_topic, parent, false);
        return new EditVideoTopicViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EditVideoTopicViewHolder holder, int pos) {
        holder.cv.getContext();
        String topicName = topicList.get(pos).getTopic();
        // New rows show the create button and a prompt with the name in bold between quotes, using
        // the same span arithmetic as the tag adapter; other rows hide the button so recycled
        // views do not keep it.
        if (topicList.get(pos).isNew()) {
            holder.createTopic.setVisibility(View.VISIBLE);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(AppController.getInstance().getString(R.string.change_video_topic_name));
            spannableStringBuilder.append(" ");
            SpannableStringBuilder quotedTopicName = new SpannableStringBuilder(AppController.getInstance().getString(R.string.doubleQuotes));
            quotedTopicName.append(topicName);
            quotedTopicName.append(AppController.getInstance().getString(R.string.doubleQuotes));
            quotedTopicName.setSpan(new StyleSpan(Typeface.BOLD), 0, topicName.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(quotedTopicName);
            holder.topic.setText(spannableStringBuilder);
        } else {
            holder.createTopic.setVisibility(View.GONE);
            holder.topic.setText(topicName);
        }

        holder.cv.setOnClickListener(new View.OnClickListener() {
            // The topic is read when the listener is constructed during binding, so the tap
            // reports the object that was bound even if topicList changes before the tap.
            LessonPlanTopic lessonPlanTopic = topicList.get(pos);

            public void onClick(View view) {
                callback.editTopic(lessonPlanTopic);
            }
        });
        // The card and the create button report the same topic, so for a synthetic row either tap
        // reaches editTopic.
        holder.createTopic.setOnClickListener(new View.OnClickListener() {
                                                  LessonPlanTopic lessonPlanTopic = topicList.get(pos);

                                                  @Override
                                                  public void onClick(View v) {
                                                      callback.editTopic(lessonPlanTopic);
                                                  }
                                              }
        );
    }

    @Override
    public int getItemCount() {
        return topicList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    public static class EditVideoTopicViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        PrivitiaTextView topic;
        PrivitiaButton createTopic;

        EditVideoTopicViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.card_view);
            topic = view.findViewById(R.id.topic);
            createTopic = view.findViewById(R.id.create_button);
        }
    }

    /**
     * Single entry point for both tap targets; the receiver can tell a typed topic from a listed
     * one by its new flag and id.
     */
    public interface OnClickCallback {
        void editTopic(LessonPlanTopic obj);
    }
}
