/*
 * Shows a week of lecture schedules on a calendar and a list, and, for a professor, a live banner
 * for the lecture now running. getSchedule first asks the server for its current time, then
 * fetches the Monday-to-Monday week around a date and judges which lectures are past, ongoing or
 * upcoming against that server time rather than the device clock. The fetched week is kept in
 * currentSchedules, so tapping a day filters it locally without another request. When a lecture is
 * ongoing, showOngoingLecture wires the pause/resume and topic-edit controls and starts a timer
 * that advances progress and polls audio status until the lecture ends, then reloads.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.ScheduleAdapter;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.ConstantMap;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.ProgressUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is shared between the network callbacks, the calendar listeners and the countdown
 * timer, all of which run on the main thread and write the same fields and views.
 */
@SuppressWarnings("ALL")
public class ScheduleActivity extends BaseActivity implements EditLectureTopicDialog.EditLectureTopicDialogListener {

    MaterialCalendarView materialCalendarView;
    /**
     * Days that have at least one lecture in the last fetched week; cleared and refilled on each
     * successful fetch, then copied into a new EventDecorator.
     */
    ArrayList<CalendarDay> calendarDays = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * Last fetched week of schedule objects, or null until the first fetch succeeds;
     * getDaySchedule reads it to filter one day without going back to the server.
     */
    JSONArray currentSchedules;
    String TAG = "SCHEDULE_ACTIVITY";
    ScheduleAdapter scheduleAdapter = new ScheduleAdapter();
    PrivitiaTextView subject, classroom, startTime, endTime, audioStatus;
    ProgressBar progressBar;
    ImageView playPause;
    LinearLayout ongoingLectureLayout;
    UserProfile userProfile;
    /**
     * True while a pause/resume request is in flight, so extra taps are ignored until the server
     * answers or fails.
     */
    boolean playPauseClicked = false;
    /**
     * Local view of whether recording is paused; flipped only after the server accepts a
     * pause/resume request, and read by the audio polling to choose the banner text.
     */
    boolean recordingPaused = false;
    /**
     * At most one ongoing-lecture timer is kept; showOngoingLecture cancels the old one before
     * starting a new one.
     */
    CountDownTimer mCountDownTimer;
    /**
     * Created only when getSchedule is called with needProgressBar true, so every dismiss check
     * tests that flag first and never touches a null dialog.
     */
    ProgressDialog progressDialog;

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Called after the topic-edit dialog is confirmed; reloads the current week quietly so the
        // banner and list show the new topic.
        getSchedule(CalendarDay.today(),false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(getString(R.string.my_schedule));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        classroom = (PrivitiaTextView) findViewById(R.id.classroom);
        subject = (PrivitiaTextView) findViewById(R.id.subject);
        startTime = (PrivitiaTextView) findViewById(R.id.lecture_start_time);
        endTime = (PrivitiaTextView) findViewById(R.id.lecture_end_time);
        progressBar = (ProgressBar) findViewById(R.id.scheduleProgress);
        playPause = (ImageView) findViewById(R.id.playPause);
        audioStatus = (PrivitiaTextView) findViewById(R.id.audio_status);
        ongoingLectureLayout = (LinearLayout) findViewById(R.id.ongoingLecture);
        materialCalendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(scheduleAdapter);
        // The profile is read once here and decides later whether the ongoing-lecture banner and
        // the second menu item can appear; a null profile disables both.
        DBAdapter dbAdapter = new DBAdapter();
        dbAdapter.createDb();
        userProfile = dbAdapter.getUserProfile();
        dbAdapter.closeDb();

        final Calendar calendar = Calendar.getInstance();
        materialCalendarView.setCurrentDate(calendar);
        materialCalendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // When the calendar's displayed page changes, any tapped day is cleared and the
                // week containing the new page's date is fetched with a progress dialog, replacing
                // the day-filtered list with the full week.
                materialCalendarView.clearSelection();
                getSchedule(date,true);
            }
        });
        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // Filters the already fetched week instead of requesting that day from the server.
                getDaySchedule(date);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule_activity_menu, menu);
        // The second menu item is hidden for a missing profile, a student, or a user whose
        // self-schedule flag is 0; only other users can reach the add action.
        if (userProfile == null || userProfile.getUserType() == ConstantMap.STUDENT || userProfile.getSelfSchedule() == 0) {
            menu.getItem(1).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on each return, for example after SchedulerActivity, so a newly
        // added lecture shows up; the calendar is reset to today and today's week is fetched
        // without a dialog.
        materialCalendarView.clearSelection();
        Calendar calendar = Calendar.getInstance();
        materialCalendarView.setCurrentDate(calendar);
        getSchedule(CalendarDay.today(),false);
    }

    /**
     * Hides the ongoing lecture banner and cancels its timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The timer is only non-null after an ongoing lecture was shown, so the banner and the
        // keep-screen-on flag are only undone in that case; onResume's fetch brings them back if
        // the lecture is still running.
        if (mCountDownTimer != null) {
            ongoingLectureLayout.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mCountDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ScheduleActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (item.getItemId() == R.id.action_refresh) {
            materialCalendarView.clearSelection();
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            CalendarDay firstDay = CalendarDay.from(calendar);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            CalendarDay lastDay = CalendarDay.from(calendar);
            // If the displayed date is in the current Monday-to-Sunday week, this week is
            // reloaded. Otherwise the calendar is moved back to this week, whose week change
            // reloads it; this branch fetches nothing itself.
            if (materialCalendarView.getCurrentDate().isInRange(firstDay, lastDay)) {
                getSchedule(CalendarDay.today(),false);
            } else {
                Calendar cal = Calendar.getInstance();
                materialCalendarView.setCurrentDate(cal);
            }
        } else if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(this, SchedulerActivity.class);
            startActivity(intent);
        }
        // The menu event is also passed to the base class after handling, for every item.
        return super.onOptionsItemSelected(item);
    }

    private void getDaySchedule(CalendarDay date) {
        // Before the first successful fetch there is nothing to filter, so the list is left
        // unchanged.
        if (currentSchedules == null) return;
        try {
            JSONArray daySchedules = new JSONArray();
            SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < currentSchedules.length(); i++) {
                JSONObject object = (JSONObject) currentSchedules.get(i);
                try {
                    // An item whose startTime fails to parse is logged and left out; a missing
                    // startTime key throws JSONException, which skips the whole filter and leaves
                    // the adapter as it was.
                    Date startTime = serverDateFormat.parse(object.get("startTime").toString());
                    CalendarDay calendarDay = CalendarDay.from(startTime);
                    // Only the start day is compared, so a lecture running past midnight is listed
                    // under the day it began.
                    if (date.equals(calendarDay)) {
                        daySchedules.put(object);
                    }
                } catch (ParseException e) {
                    Log.e(TAG, e.toString());
                }
            }
            scheduleAdapter.setList(daySchedules);
            scheduleAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void getSchedule(CalendarDay date, final boolean needProgressBar) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        // The time of day stays the current time; only the date fields are replaced before moving
        // to the week boundary.
        cal.set(date.getYear(), date.getMonth(), date.getDay());
        // Range runs from the Monday of the date's week to the following Monday
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar.SUNDAY is 1 and MONDAY is 2, so both branches land on the next Monday. A
        // Wednesday (4) moves 7-4+2 = 5 days ahead; a Sunday moves -1+2 = 1 day ahead, so Sunday
        // counts as the last day of the week that began six days earlier.
        if (dayOfWeek == Calendar.SUNDAY) {
            cal.add(Calendar.DATE, -dayOfWeek + 2);
        } else {
            cal.add(Calendar.DATE, 7 - dayOfWeek + 2);
        }
        final String toDate = dateFormat.format(cal.getTime());
        // fromDate is the Monday that opens the week and toDate the Monday after it, both as
        // yyyy-MM-dd strings for the schedule request.
        cal.add(Calendar.DATE, -7);
        final String fromDate = dateFormat.format(cal.getTime());
        if (needProgressBar) {
            progressDialog = ProgressUtils.createProgressDialog(getString(R.string.fetchingData),
                    ScheduleActivity.this);
            progressDialog.show();
        }
        // Server time is fetched first, and the schedule request is only sent from inside its
        // callback once that time has parsed, so every ongoing and upcoming test uses the server's
        // clock.
        NetworkUtils.getInstance().getLocalServerTime(new JSONObjectResponseHandler() {
            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // An empty response object sends no schedule request at all.
                    if (jsonObject.length() > 0) {
                        SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final Date localServerTime;
                        try {
                            localServerTime = serverTimeFormat.parse(jsonObject.get("serverTime").toString());
                            NetworkUtils.getInstance().getSchedule(fromDate, toDate, new JsonArrayResponseHandler() {

                                @Override
                                public void onResponse(JSONArray array) {
                                    try {
                                        // Decorator days are rebuilt from scratch, so days from a
                                        // previously shown week do not stay marked.
                                        calendarDays.clear();
                                        currentSchedules = array;
                                        int upcomingLectureAt = -1;
                                        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        for (int i = 0; i < array.length(); i++) {
                                            // Stays 0 when lectureInfo or classroomId is missing
                                            // or unreadable, which keeps the ongoing banner hidden
                                            // for that lecture.
                                            int classRoomId = 0;
                                            JSONObject object = (JSONObject) array.get(i);
                                            try {
                                                Date startTime = serverDateFormat.parse(object.get("startTime").toString());
                                                Date endTime = serverDateFormat.parse(object.get("endTime").toString());
                                                try {
                                                    JSONObject lectureInfo = object.getJSONObject("lectureInfo");
                                                    classRoomId = lectureInfo.getInt("classroomId");
                                                } catch (Exception e) {
                                                    Log.e(TAG, e.toString());
                                                }
                                                calendarDays.add(CalendarDay.from(startTime));
                                                // Ongoing means strictly started before and ending
                                                // after the server time; the banner is shown only
                                                // for professors and only for lectures with a
                                                // positive classroom id.
                                                if (startTime.before(localServerTime) && endTime.after(localServerTime) && userProfile != null) {
                                                    if (userProfile.getUserType() == ConstantMap.PROF && classRoomId > 0) {
                                                        ongoingLectureLayout.setVisibility(View.VISIBLE);
                                                        // Keeps the screen awake while the banner's timer
                                                        // runs; onPause and the timer's onFinish clear the
                                                        // flag again.
                                                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                        showOngoingLecture(object, localServerTime);
                                                    }
                                                }
                                                // Records the index of the first item, in response
                                                // order, that has not yet ended. For example, if
                                                // items 0 and 1 ended before server time and item 2
                                                // ends after it, the list scrolls to 2; if none
                                                // qualify the index stays -1 and the list scrolls to
                                                // the top.
                                                if (endTime.after(localServerTime) && upcomingLectureAt == -1)
                                                    upcomingLectureAt = i;
                                            } catch (ParseException e) {
                                                Log.e(TAG, e.toString());
                                            }
                                        }
                                        // The adapter always gets the whole week here, not a
                                        // single day, so any earlier day filter is replaced.
                                        scheduleAdapter.setList(array);
                                        scheduleAdapter.notifyDataSetChanged();
                                        recyclerView.scrollToPosition(Math.max(upcomingLectureAt, 0));
                                        final EventDecorator eventDecorator = new EventDecorator(R.color.colorAccent, calendarDays);
                                        // Old decorators are removed before adding new ones so
                                        // marks from an earlier week do not build up.
                                        materialCalendarView.removeDecorators();
                                        materialCalendarView.addDecorators(eventDecorator, new TodayDecorator());
                                    } catch (JSONException e) {
                                        Log.e(TAG, e.toString());
                                    }
                                    // The dialog is dismissed after the list update whether or not
                                    // parsing threw, so a JSON error still clears the spinner.
                                    try {
                                        if (needProgressBar && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage());
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    try {
                                        if (needProgressBar && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        // On a failed schedule request the list is emptied rather
                                        // than keeping the previous week; currentSchedules and the
                                        // decorators are left as they were.
                                        scheduleAdapter.setList(new JSONArray());
                                        scheduleAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage());
                                    }
                                }
                            });
                        } catch (ParseException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed server-time request only closes the dialog; the list and calendar keep
                // their previous content.
                if (needProgressBar && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }

    private void showOngoingLecture(JSONObject object, Date localServerTime) {
        try {
            final String ttid = object.get("ttid").toString();
            final JSONObject lectureInfo = (JSONObject) object.get("lectureInfo");
            // A JSON null classroom name shows the virtual-classroom label instead of the text
            // "null".
            if (lectureInfo.get("classroomName").equals(JSONObject.NULL))
                classroom.setText(R.string.VIRTUAL_CLASSROOM);
            else
                classroom.setText(lectureInfo.get("classroomName").toString());
            subject.setText(lectureInfo.get("subjectName").toString() + ": " + lectureInfo.get("topic").toString());
            startTime.setText(DateUtils.parseTimeOnly(object.get("startTime").toString()));
            endTime.setText(DateUtils.parseTimeOnly(object.get("endTime").toString()));

            playPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blocks a second request until the first one answers or fails; both callbacks
                    // reset the flag.
                    if(playPauseClicked) return;
                    playPauseClicked = true;
                    SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Sends the device's current time and the state before the toggle: "1" while
                    // paused (a resume request) and "0" while recording (a pause request).
                    NetworkUtils.getInstance().postPreEditPoints(ttid, serverDateFormat.format(new Date()), recordingPaused?"1":"0", new JSONObjectResponseHandler() {
                        @Override
                        public void onResponseHeader(Map<String, String> headers) {

                        }

                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            playPauseClicked = false;
                            // The paused flag is flipped only on success, so a failed request
                            // leaves the icon, colour and text as they were.
                            recordingPaused = !recordingPaused;
                            if (recordingPaused) {
                                // A paused recording shows the play icon, an orange banner and the
                                // paused message; resuming restores the pause icon, accent colour
                                // and hides the message.
                                playPause.setImageResource(R.drawable.ic_play_schedule_36dp);
                                ongoingLectureLayout.setBackgroundColor(getResources().getColor(R.color.deepOrange700));
                                audioStatus.setVisibility(View.VISIBLE);
                                audioStatus.setText(R.string.recording_paused);
                            } else {
                                playPause.setImageResource(R.drawable.ic_pause_schedule_36dp);
                                ongoingLectureLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                                audioStatus.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            playPauseClicked = false;
                        }
                    });
                }
            });

            ongoingLectureLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ttid is parsed to an integer for the dialog; confirming the dialog calls
                        // onDialogPositiveClick, which reloads today's week.
                        EditLectureTopicDialog dialog = EditLectureTopicDialog.newInstance(Integer.valueOf(ttid),
                                lectureInfo.get("topic").toString());
                        dialog.show(getFragmentManager(), "editlecturetopicdialog");
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });

            final long duration;
            try {
                SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date lectureStartTime = serverDateFormat.parse(object.get("startTime").toString());
                Date lectureEndTime = serverDateFormat.parse(object.get("endTime").toString());
                // Duration and elapsed time are in whole seconds, measured from the lecture start
                // to the end and to the server time. A 5400 s lecture with 1800 s elapsed gives
                // (int)(1800*100.0/5400) = 33, and the timer then runs for the remaining 3,600,000
                // ms.
                duration = TimeUnit.MILLISECONDS.toSeconds(lectureEndTime.getTime() - lectureStartTime.getTime());
                long currentTime = TimeUnit.MILLISECONDS.toSeconds(localServerTime.getTime() - lectureStartTime.getTime());
                int per = (int) (currentTime * 100.0 / duration);
                progressBar.setProgress(per);
                if (mCountDownTimer != null) mCountDownTimer.cancel();
                // Ticks every 30 seconds; each tick both advances the progress bar and polls the
                // server for live audio status.
                mCountDownTimer = new CountDownTimer((duration - currentTime) * 1000, 30000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // millisUntilFinished is the ms left, so duration*1000 - millisUntilFinished
                        // is the elapsed ms. Worked example: with 3600 s total and 2,700,000 ms
                        // left, elapsed is 900,000 ms and progress is 25.
                        long currTime = duration * 1000 - millisUntilFinished;
                        int per = (int) (currTime * 100.0 / (duration * 1000));
                        progressBar.setProgress(per);
                        // Any reply other than the string "false" for audio counts as audio
                        // present; the paused state still wins when deciding the banner colour and
                        // text.
                        NetworkUtils.getInstance().getRealTimeAudioInfo(Integer.valueOf(ttid), new JSONObjectResponseHandler() {
                            @Override
                            public void onResponseHeader(Map<String, String> headers) { }

                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                try {
                                    if (jsonObject.get("audio").toString().equals("false")) {
                                        ongoingLectureLayout.setBackgroundColor(getResources().getColor(R.color.deepOrange700));
                                        audioStatus.setVisibility(View.VISIBLE);
                                        if (recordingPaused)
                                            audioStatus.setText(R.string.recording_paused);
                                        else
                                            audioStatus.setText(R.string.recording_no_audio);
                                    } else {
                                        if (recordingPaused) {
                                            ongoingLectureLayout.setBackgroundColor(getResources().getColor(R.color.deepOrange700));
                                            audioStatus.setVisibility(View.VISIBLE);
                                            audioStatus.setText(R.string.recording_paused);
                                        } else {
                                            ongoingLectureLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                                            audioStatus.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, e.toString());
                                }
                            }

                            // On a polling failure the banner falls back to the paused or
                            // recording look alone, without the no-audio warning.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (recordingPaused) {
                                    ongoingLectureLayout.setBackgroundColor(getResources().getColor(R.color.deepOrange700));
                                    audioStatus.setVisibility(View.VISIBLE);
                                    audioStatus.setText(R.string.recording_paused);
                                } else {
                                    ongoingLectureLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                                    audioStatus.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        // When the lecture time runs out, the banner is hidden, screen-on is
                        // released and today's week is reloaded so the next lecture, if any, can
                        // be picked up.
                        progressBar.setProgress(100);
                        ongoingLectureLayout.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        getSchedule(CalendarDay.today(),false);
                    }
                }.start();
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Marks today's date on the calendar with the lens drawable.
     */
    class TodayDecorator implements DayViewDecorator {

        public TodayDecorator() {
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // CalendarDay.today() is read on each call, so the mark follows the date at redraw
            // time.
            if (day.equals(CalendarDay.today())) return true;
            return false;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_lens_black_24dp));
        }
    }

    /**
     * Marks each day that has at least one lecture in the fetched week with an outlined circle
     * drawable.
     */
    class EventDecorator implements DayViewDecorator {

        private final int color;
        private final HashSet<CalendarDay> dates;

        public EventDecorator(int color, Collection<CalendarDay> dates) {
            this.color = color;
            // Copies the days into a set so lookups during drawing are constant time and duplicate
            // days from several lectures collapse to one entry; later clears of calendarDays do
            // not affect it.
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_radio_button_unchecked_black_24dp));
        }
    }
}
