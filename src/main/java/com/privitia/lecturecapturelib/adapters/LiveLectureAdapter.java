/*
 * Shows lectures from a JSON array as cards with subject, professor, topic and start time. A
 * lecture is marked live when the server time lies strictly inside its scheduled window, widened
 * by extra minutes on each side. For live lectures, users whose stored type is "2" also get a
 * send-message action that opens a dialog for that lecture's ttid. Tapping a card passes the
 * lecture's ttid to the click interface set by the host. If a lecture's JSON lacks a field the
 * bind reads, the card is blanked instead of the bind failing.
 */
package com.privitia.lecturecapturelib.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.dialogs.SendMessageVideoConfDialogFragment;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveLectureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must be set before any card is tapped, because every card's click calls it.
     */
    private onClickInterface clickInterface;
    private static final String TAG = "LiveLectureAdapter";

    /**
     * Replaces the array without notifying the RecyclerView, so the host must refresh the view
     * itself.
     */
    public void setLiveLecturesList(JSONArray liveLecturesList) {
        this.liveLecturesList = liveLecturesList;
    }

    /**
     * Starts as an empty array, so getItemCount returns 0 until a list is set.
     */
    JSONArray liveLecturesList = new JSONArray();

    public void setClickInterface(onClickInterface clickInterface) {
        this.clickInterface = clickInterface;
    }

    public interface onClickInterface {
        void onItemClick(int ttid);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_live_lectures, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        try {
            // getJSONObject, getInt and getString throw JSONException when a key is missing or has
            // the wrong type, and that sends the bind to the catch block below.
            final JSONObject jsonObject = liveLecturesList.getJSONObject(position);
            final int ttId = jsonObject.getInt("ttid");
            viewHolder.subject_name.setText(jsonObject.getString("subjectName"));
            viewHolder.professorName.setText(jsonObject.getString("professorName"));
            viewHolder.topic.setText(jsonObject.getString("topic"));
            viewHolder.startTime.setText(DateUtils.parseDate(jsonObject.getString("startTime")));
            // Liveness is judged against the serverTime field in the same object, not against the
            // device clock.
            if(compareDates(jsonObject.getString("startTime"), jsonObject.getString("endTime"), jsonObject.getInt("extraVideoLeft"), jsonObject.getInt("extraVideoRight"), jsonObject.getString("serverTime"))){
                viewHolder.live.setVisibility(View.VISIBLE);
                if(SharedPrefsUtils.getUserType(AppController.getInstance()).equals("2")){
                    viewHolder.sendMessage.setVisibility(View.VISIBLE);
                    viewHolder.sendMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SendMessageVideoConfDialogFragment dialogFragment = new SendMessageVideoConfDialogFragment();
                            dialogFragment.setScheduleId(ttId);
                            // Casts the card's context to an Activity and shows the dialog through
                            // the platform fragment manager.
                            dialogFragment.show(((Activity) viewHolder.cv.getContext()).getFragmentManager(), SendMessageVideoConfDialogFragment.class.getSimpleName());
                        }
                    });
                }
                else{
                    viewHolder.sendMessage.setVisibility(View.GONE);
                }
            }
            else{
                // Both views are hidden here so that a recycled card from a live lecture does not
                // keep its badge or its message action.
                viewHolder.live.setVisibility(View.GONE);
                viewHolder.sendMessage.setVisibility(View.GONE);
            }

            viewHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickInterface.onItemClick(ttId);
                }
            });
        } catch (JSONException e) {
            // Every field is cleared and the click listener removed, so a recycled card shows
            // nothing stale and does nothing when tapped.
            Log.e(TAG, e.getMessage());
            viewHolder.subject_name.setText("");
            viewHolder.professorName.setText("");
            viewHolder.topic.setText("");
            viewHolder.startTime.setText("");
            viewHolder.live.setVisibility(View.GONE);
            viewHolder.sendMessage.setVisibility(View.GONE);
            viewHolder.cv.setOnClickListener(null);
        }
    }

    /**
     * Returns true only when (start − extra_left minutes) < serverTime < (end + extra_right
     * minutes). For example, start 10:00, end 11:00, left 5 and right 10 give a window from 09:55
     * to 11:10, and a server time of exactly 09:55 is not live.
     */
    private static boolean  compareDates(String startDate, String endDate, int extra_left, int extra_right, String serverTime){
        boolean isLive = false;
        if(startDate == null || endDate == null)
            return isLive;

        try {
            // All three strings must use the form yyyy-MM-dd HH:mm:ss. If any of them fails to
            // parse, the stack trace is printed and the lecture counts as not live.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date start_time = sdf.parse(startDate);
            Date end_time = sdf.parse(endDate);
            Date server_time = sdf.parse(serverTime);

            Calendar startTime = Calendar.getInstance();
            startTime.setTime(start_time);
            // Negating extra_left moves the start earlier, while extra_right moves the end later.
            startTime.add(Calendar.MINUTE, -extra_left);
            start_time = startTime.getTime();

            Calendar endTime = Calendar.getInstance();
            endTime.setTime(end_time);
            endTime.add(Calendar.MINUTE, extra_right);
            end_time = endTime.getTime();

            if(start_time.compareTo(server_time) < 0 && end_time.compareTo(server_time) > 0){
                isLive = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isLive;
    }

    @Override
    public int getItemCount() {
        return liveLecturesList.length();
    }

    //view holder class to store the data and view objects
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView topic;
        PrivitiaTextView professorName;
        PrivitiaTextView subject_name;
        PrivitiaTextView live;
        PrivitiaTextView startTime;
        PrivitiaTextView sendMessage;

        ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            topic = itemView.findViewById(R.id.topic);
            professorName = itemView.findViewById(R.id.professorName);
            subject_name = itemView.findViewById(R.id.subject_name);
            live = itemView.findViewById(R.id.live);
            startTime = itemView.findViewById(R.id.startTime);
            sendMessage = itemView.findViewById(R.id.sendMessage);
        }
    }
}
