/*
 * Lets a user create, edit or delete one lecture schedule entry through a form with topic,
 * subject, classroom, type, date and start/end time. onCreate binds the views and starts
 * getMasterListAndData, which fetches subjects and classrooms into the spinners. It then fetches
 * either the existing lecture (when a ttid extra above 0 was passed) or the server's current time
 * for defaults, and only then calls initPickers to fill and wire the form. The m-prefixed fields
 * hold the form state: listeners write to them, and the save action reads them to validate, build
 * a JSON payload and send either an edit or an add request. Server replies either close the
 * activity with a slide animation or show a message in the status view or a snackbar.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.utils.PrivitiaEditText;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.ProgressUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to add, edit or delete a lecture schedule
 */

public class SchedulerActivity extends AppCompatActivity {
    private String TAG = "SCHEDULER_ACTIVITY";

    /**
     * Schedule id read from the "ttid" intent extra. 0 means a new schedule and any value above 0
     * means edit mode. It decides whether the first menu item is hidden, which data is loaded
     * after the master lists, whether save edits or adds, and whether delete does anything.
     */
    private int mttid = 0;

    /**
     * 0 when the scheduleType_cl radio is chosen and 3 for scheduleType_vc. It is sent as "type"
     * and loaded from the lecture's "livestream" field in edit mode; any other loaded value leaves
     * both radios unchecked.
     */
    private int mLectureType = 0;

    /**
     * Mirrors the topic field through the TextWatcher set up in initPickers. An empty value fails
     * validation on save.
     */
    private String mTopic = "";
    Spinner spinnerSubjects;
    /**
     * subjectId of the selected subject. -1 is the value of the placeholder entry at index 0,
     * meaning no course chosen, which validation rejects.
     */
    private int mSubject = -1;

    Spinner spinnerClassrooms;
    /**
     * classroomId of the selected classroom. -1 is the placeholder at index 0 and 0 is the locally
     * added virtual classroom entry at index 1.
     */
    private int mClassroom = -1;

    PrivitiaTextView schDate, schTime1, schTime2;
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog1, timePickerDialog2;
    PrivitiaTextView status;
    RadioButton rdoLC, rdoVC;
    PrivitiaEditText editTextTopic;

    /**
     * mDate uses the form yyyy-MM-dd and both times use 24-hour HH:mm. They are filled by the load
     * callbacks and then by the picker callbacks, and the save action reads them, appending ":00"
     * for seconds.
     */
    private String mDate, mStartTime, mEndTime;

    LinearLayout linearLayout;
    /**
     * Shown while the chain of load requests runs and dismissed in the last callback of whichever
     * path finishes it.
     */
    ProgressDialog progressDialog;

    /**
     * Each list is the backing list of its spinner's adapter, so list index i is spinner position
     * i. The selection listeners and the setSelection loops in initPickers depend on this.
     */
    private ArrayList<MasterData> allSubjects;
    private ArrayList<MasterData> allClassrooms;

    /**
     * Name/value pair for a spinner entry. toString returns the name, so an ArrayAdapter shows the
     * name while the code reads the id through getValue.
     */
    class MasterData {
        private String mName;
        private int mValue;

        public MasterData(String name, int value) {
            mName = name;
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * The lists are created before getMasterListAndData because its callback appends to them. The
     * pickers and spinner listeners are not wired here; that happens only after the asynchronous
     * loads finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(getString(R.string.manage_schedule));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mttid = getIntent().getIntExtra("ttid", 0);

        linearLayout = findViewById(R.id.linearLayout);
        schDate = findViewById(R.id.tvDate);
        schTime1 = findViewById(R.id.tvTime1);
        schTime2 = findViewById(R.id.tvTime2);
        status = findViewById(R.id.status);
        spinnerClassrooms = findViewById(R.id.classrooms_spinner);
        spinnerSubjects = findViewById(R.id.subjects_spinner);
        rdoLC = findViewById(R.id.scheduleType_cl);
        rdoVC = findViewById(R.id.scheduleType_vc);
        editTextTopic = findViewById(R.id.topic);

        allSubjects = new ArrayList<>();
        allClassrooms = new ArrayList<>();

        getMasterListAndData();
    }

    /**
     * Called only from the load callbacks, after the spinner adapters are set and mDate,
     * mStartTime and mEndTime hold parseable strings. If any of them fails to parse, the
     * ParseException skips the rest of the setup from that point.
     */
    private void initPickers() {
        try {
            if (mLectureType == 0) {
                rdoLC.setChecked(true);
            } else if (mLectureType == 3) {
                rdoVC.setChecked(true);
            }

            editTextTopic.setText(mTopic);
            // Places the cursor at the end of the preloaded topic text.
            editTextTopic.setSelection(editTextTopic.getText().length());
            editTextTopic.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit updates mTopic and clears any earlier validation or server message
                    // shown in status.
                    mTopic = s.toString();
                    status.setText("");
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // Reverse lookup from stored id to spinner position. For example, with entries
            // [placeholder -1, virtual 0, room 12, room 15] and mClassroom 15, the loop selects
            // position 3. When no entry matches, the spinner keeps its current position, and the
            // loop is skipped when mClassroom is -1.
            if (mClassroom > -1) {
                for (int i = 0; i < allClassrooms.size(); i++) {
                    if (allClassrooms.get(i).getValue() == mClassroom) {
                        spinnerClassrooms.setSelection(i);
                        break;
                    }
                }
            }
            spinnerClassrooms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                    // position indexes allClassrooms directly because the adapter wraps that same
                    // list.
                    mClassroom = allClassrooms.get(position).getValue();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    mClassroom = -1;
                }
            });

            // These click listeners read the dialog fields only when clicked; the dialogs are
            // assigned further down in this method.
            schDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    datePickerDialog.show();
                }
            });

            schTime1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timePickerDialog1.show();
                }
            });

            schTime2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timePickerDialog2.show();
                }
            });

            // Same reverse lookup for subjects. For example, [placeholder -1, subject 7, subject
            // 9] with mSubject 9 selects position 2.
            if (mSubject > -1) {
                for (int i = 0; i < allSubjects.size(); i++) {
                    if (allSubjects.get(i).getValue() == mSubject) {
                        spinnerSubjects.setSelection(i);
                        break;
                    }
                }
            }
            spinnerSubjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                    mSubject = allSubjects.get(position).getValue();

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    mSubject = -1;
                }
            });

            // Two formats store the values and two show them. For example, a stored "14:05" in
            // timeFormat is displayed as "02:05 PM" through timeDisplayFormat. All four use the
            // default locale.
            final SimpleDateFormat dateDisplayFormat = new SimpleDateFormat("EEE MMM d, yyyy");
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            final SimpleDateFormat timeDisplayFormat = new SimpleDateFormat("hh:mm a");

            /** Setup Show Date */
            java.util.Calendar c = java.util.Calendar.getInstance();
            // Seeds the calendar from mDate so the date picker opens on the stored day. The same
            // Calendar is reused below for the two times.
            c.setTime(dateFormat.parse(mDate));
            schDate.setText(dateDisplayFormat.format(c.getTime()));
            datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based, which matches Calendar.set. The label and mDate
                    // are both formatted from the same Calendar, so they always agree.
                    view.updateDate(year, monthOfYear, dayOfMonth);
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, monthOfYear, dayOfMonth);
                    schDate.setText(dateDisplayFormat.format(newDate.getTime()));
                    mDate = dateFormat.format(newDate.getTime());
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // Sets the earliest selectable day to one second before now, so past days cannot be
            // picked. This limits only the date, not the start or end time.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            datePickerDialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);

            /** Setup Time Pickers */
            c.setTime(timeFormat.parse(mStartTime));
            schTime1.setText(timeDisplayFormat.format(c.getTime()));
            // Opens at the stored start hour and minute. The false argument gives a 12-hour
            // picker. Only HOUR_OF_DAY and MINUTE are set on newTime, and only the time part is
            // formatted into mStartTime.
            timePickerDialog1 = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    // Keeps the dialog's own values in step with the choice, so reopening it shows
                    // the last selected time.
                    timePickerDialog1.updateTime(hourOfDay, minute);
                    Calendar newTime = Calendar.getInstance();
                    newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    newTime.set(Calendar.MINUTE, minute);
                    schTime1.setText(timeDisplayFormat.format(newTime.getTime()));
                    mStartTime = timeFormat.format(newTime.getTime());
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);

            // End-time picker, built the same way as the start-time picker but writing to mEndTime
            // and schTime2.
            c.setTime(timeFormat.parse(mEndTime));
            schTime2.setText(timeDisplayFormat.format(c.getTime()));
            timePickerDialog2 = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    timePickerDialog2.updateTime(hourOfDay, minute);
                    Calendar newTime = Calendar.getInstance();
                    newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    newTime.set(Calendar.MINUTE, minute);
                    schTime2.setText(timeDisplayFormat.format(newTime.getTime()));
                    mEndTime = timeFormat.format(newTime.getTime());
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);


        } catch (ParseException e) {
            // A parse failure is only logged, and the controls after the failing step stay
            // unconfigured.
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scheduler_activity_menu, menu);

        /** Hide the first menu item when creating a new schedule */
        if (mttid == 0) {
            menu.getItem(0).setVisible(false);
        }

        return true;
    }

    /**
     * Maps the clicked radio button's id to mLectureType. Views with other ids leave the type
     * unchanged.
     */
    public void onScheduleTypeClicked(View view) {
        if (view.getId() == R.id.scheduleType_cl) {
            mLectureType = 0;
        } else if (view.getId() == R.id.scheduleType_vc) {
            mLectureType = 3;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide animation as the Up button and successful saves, so every way out of
        // the screen looks alike.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen directly. Like every branch here, it then falls through to the
        // super call at the end.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        } else if (item.getItemId() == R.id.action_save) {
            /** Hide keyboard*/
            try {
                // getCurrentFocus returns null when no view has focus; the resulting
                // NullPointerException is caught so that the save still goes ahead.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }

            /** Do Form validation here */
            boolean isFormValid = true;
            try {

                // Joins mDate with each HH:mm time and ":00" so both times fall on the same date
                // before they are compared. For example, start 11:00 and end 10:30 make
                // startTime.after(endTime) true and are rejected. Equal times are also rejected,
                // so the end must be strictly later.
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final Date startTime = timeFormat.parse(mDate + " " + mStartTime + ":00");
                final Date endTime = timeFormat.parse(mDate + " " + mEndTime + ":00");

                // The checks run in order and only the first failing one writes its message:
                // topic, classroom chosen, real classroom for type 0, course chosen, then time
                // order.
                if (mTopic.isEmpty()) {
                    status.setText(getString(R.string.enter_topic_name));
                    isFormValid = false;
                } else if (mClassroom == -1) {
                    status.setText(getString(R.string.YOU_MUST_CHOOSE_A_CLASSROOM));
                    isFormValid = false;
                } else if (mLectureType == 0 && mClassroom == 0) {
                    status.setText(getString(R.string.YOU_MUST_CHOOSE_A_REAL_CLASSROOM));
                    isFormValid = false;
                } else if (mSubject == -1) {
                    status.setText(getString(R.string.YOU_MUST_CHOOSE_A_COURSE));
                    isFormValid = false;
                } else if (startTime.after(endTime) || mStartTime.equals(mEndTime)) {
                    status.setText(getString(R.string.END_TIME_MUST_BE_GREATER_THAN_START_TIME));
                    isFormValid = false;
                }

                // The payload is built whether or not the form is valid; only sending it depends
                // on isFormValid. Both times get ":00" so they are sent as HH:mm:ss.
                JSONObject json = new JSONObject();
                json.put("subjectId", mSubject);
                json.put("date", mDate);
                json.put("time1", mStartTime + ":00");
                json.put("time2", mEndTime + ":00");
                json.put("classroomId", mClassroom);
                json.put("topic", mTopic);
                json.put("type", mLectureType);


                // A positive mttid edits that schedule; otherwise a new one is added.
                if (isFormValid && mttid > 0) {
                    NetworkUtils.getInstance().editSchedule(mttid, json.toString(), new JSONObjectResponseHandler() {
                        @Override
                        public void onResponseHeader(Map<String, String> headers) {

                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getBoolean("success") == true) {
                                    // On success, status "ok" with result above 0 closes the
                                    // screen. A result of 0 means nothing was changed and keeps
                                    // the form open with a notice. "conflict" shows a conflict
                                    // message, and any other status leaves the screen unchanged.
                                    if ((response.getJSONObject("message").getString("status").equals("ok")) && (response.getJSONObject("message").getInt("result") > 0)) {
                                        finish();
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                    } else if ((response.getJSONObject("message").getString("status").equals("ok")) && (response.getJSONObject("message").getInt("result") == 0)) {
                                        status.setText(getString(R.string.EDIT_SCHEDULE_UNCHANGED));
                                    } else if (response.getJSONObject("message").getString("status").equals("conflict")) {
                                        status.setText(getString(R.string.CONFLICT_OCCURED));
                                    }

                                } else {
                                    // On failure, the server's own message text is shown when its
                                    // status is "error"; otherwise a generic server-error text is
                                    // shown.
                                    if (response.getJSONObject("message").getString("status").equals("error")) {
                                        status.setText(response.getJSONObject("message").getString("message"));
                                    } else {
                                        status.setText(getString(R.string.error_server));
                                    }
                                }

                            } catch (JSONException jsonEx) {
                                Log.e(TAG, jsonEx.toString());
                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A transport or HTTP failure shows a snackbar and keeps the form, so
                            // the user can retry.
                            SnackbarUtils.showSnackbar(getString(R.string.error_server), linearLayout, false);

                        }
                    });

                } else if (isFormValid) {
                    NetworkUtils.getInstance().addSchedule(json.toString(), new JSONObjectResponseHandler() {
                        @Override
                        public void onResponseHeader(Map<String, String> headers) {

                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getBoolean("success") == true) {
                                    // The add path closes on "ok" without checking any result
                                    // count. Its only other handled status is "conflict".
                                    if (response.getJSONObject("message").getString("status").equals("ok")) {

                                        finish();
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                    } else if (response.getJSONObject("message").getString("status").equals("conflict")) {
                                        status.setText(getString(R.string.CONFLICT_OCCURED));
                                    }

                                } else {
                                    if (response.getJSONObject("message").getString("status").equals("error")) {
                                        status.setText(response.getJSONObject("message").getString("message"));
                                    } else {
                                        status.setText(getString(R.string.error_server));
                                    }
                                }

                            } catch (JSONException jsonEx) {
                                Log.e(TAG, jsonEx.toString());
                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            SnackbarUtils.showSnackbar(getString(R.string.error_server), linearLayout, false);

                        }
                    });
                }


            } catch (JSONException e) {
                // A ParseException here means the stored date or times could not be combined. The
                // request is then never sent and only a log line is written.
                Log.e(TAG, e.toString());
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }

        } else if (item.getItemId() == R.id.action_delete) {
            /** Delete Schedule on Edit */
            if (mttid > 0) {
                // Deletion is sent only from the positive button. The "no" button has a null
                // listener, so it just dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.please_confirm))
                        .setMessage(getString(R.string.really_want_delete_tt))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Delete sends an empty JSON object as its body, since the
                                // schedule is identified by mttid alone.
                                NetworkUtils.getInstance().deleteSchedule(mttid, "{}", new JSONObjectResponseHandler() {
                                    @Override
                                    public void onResponseHeader(Map<String, String> headers) {

                                    }

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // Unlike the edit reply, the delete reply's "success"
                                            // and "result" are read at the top level. A result
                                            // above 0 closes the screen, 0 shows the unchanged
                                            // notice, and anything else shows a server error.
                                            // Catching Exception also covers missing keys.
                                            if (response.getBoolean("success") == true && response.getInt("result") > 0) {
                                                finish();
                                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                            } else if (response.getBoolean("success") == true && response.getInt("result") == 0) {
                                                SnackbarUtils.showSnackbar(getString(R.string.EDIT_SCHEDULE_UNCHANGED), linearLayout, false);
                                            } else {
                                                SnackbarUtils.showSnackbar(getString(R.string.error_server), linearLayout, false);
                                            }

                                        } catch (Exception e) {
                                            Log.e(TAG, e.toString());
                                        }

                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        SnackbarUtils.showSnackbar(getString(R.string.error_server), linearLayout, false);

                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }

        }
        // Every branch ends here and returns the superclass result for the item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the load chain: show progress, fetch the master lists, fill both spinners, then fetch
     * either the lecture being edited or the server time, and finally call initPickers. Each step
     * starts only from the previous step's success callback, so initPickers always sees filled
     * lists.
     */
    private void getMasterListAndData() {
        progressDialog = ProgressUtils.createProgressDialog(getString(R.string.fetchingData), this);
        progressDialog.show();
        NetworkUtils.getInstance().getMasterData(new JSONObjectResponseHandler() {
            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray subjectJSONArray = (JSONArray) response.get("allSubjects");
                    // The placeholder with value -1 goes first, then the server's subjects in the
                    // order received.
                    allSubjects.add(new MasterData(getString(R.string.select_course), -1));
                    for (int i = 0; i < subjectJSONArray.length(); i++) {
                        allSubjects.add(new MasterData(((JSONObject) subjectJSONArray.get(i)).getString("subjectName"),
                                ((JSONObject) subjectJSONArray.get(i)).getInt("subjectId")));
                    }
                    // The adapter wraps allSubjects itself, which keeps spinner positions and list
                    // indexes identical.
                    spinnerSubjects.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.spinner_item, allSubjects));


                    JSONArray classRoomJSONArray = (JSONArray) response.get("classRooms");
                    allClassrooms.add(new MasterData(getString(R.string.select_classroom), -1));
                    // The classroom list becomes: index 0 placeholder -1, index 1 virtual
                    // classroom 0, and the server's rooms from index 2 onward.
                    allClassrooms.add(new MasterData(getString(R.string.VIRTUAL_CLASSROOM), 0));
                    for (int i = 0; i < classRoomJSONArray.length(); i++) {
                        allClassrooms.add(new MasterData(((JSONObject) classRoomJSONArray.get(i)).getString("classroomName"),
                                ((JSONObject) classRoomJSONArray.get(i)).getInt("classroomId")));
                    }
                    spinnerClassrooms.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.spinner_item, allClassrooms));

                    // Runs only after both spinners have adapters. Edit mode loads the stored
                    // lecture, and new mode derives defaults from server time.
                    if (mttid > 0) {

                        NetworkUtils.getInstance().getLectureInfo(mttid, new JSONObjectResponseHandler() {
                            @Override
                            public void onResponseHeader(Map<String, String> headers) {

                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    mTopic = response.getString("topic");
                                    mSubject = response.getInt("subjectId");
                                    mClassroom = response.getInt("classroomId");
                                    // The lecture's "livestream" value becomes the lecture type
                                    // that selects the radio button in initPickers.
                                    mLectureType = response.getInt("livestream");

                                    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    SimpleDateFormat displayTimeFormat = new SimpleDateFormat("HH:mm");
                                    // Both timestamps are read as yyyy-MM-dd HH:mm:ss. The date is
                                    // taken from the start only and the end keeps just its time.
                                    // For example, a start ending in "10:15:00" gives mStartTime
                                    // "10:15".
                                    Date startTime = timeFormat.parse(response.getString("startTime"));
                                    mDate = dateFormat.format(startTime);
                                    mStartTime = displayTimeFormat.format(startTime);
                                    Date endTime = timeFormat.parse(response.getString("endTime"));
                                    mEndTime = displayTimeFormat.format(endTime);

                                    /** Show the picker UI */
                                    initPickers();

                                } catch (JSONException jsonEx) {
                                    Log.e(TAG, jsonEx.toString());
                                } catch (ParseException e) {
                                    Log.e(TAG, e.toString());
                                }
                                // Dismissed whether or not parsing succeeded. After a parse or
                                // JSON error initPickers is not reached, so the pickers stay
                                // unwired.
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });

                    } else {
                        NetworkUtils.getInstance().getLocalServerTime(new JSONObjectResponseHandler() {
                            @Override
                            public void onResponseHeader(Map<String, String> headers) {

                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                // An empty reply skips the defaults and initPickers but still
                                // dismisses the progress dialog.
                                if (response.length() > 0) {
                                    try {
                                        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        SimpleDateFormat displayTimeFormat = new SimpleDateFormat("HH:mm");
                                        Date serverTime = timeFormat.parse(response.getString("serverTime"));

                                        Calendar cDefault = Calendar.getInstance();
                                        cDefault.setTime(serverTime);
                                        // Default start is server time plus two minutes and the
                                        // default end is one hour after that. For example, server
                                        // 09:58:40 gives a start of 10:00 and an end of 11:00,
                                        // because HH:mm drops the seconds. The date follows the
                                        // start, so it moves to the next day when the two minutes
                                        // cross midnight.
                                        cDefault.add(Calendar.MINUTE, 2);

                                        mDate = dateFormat.format(cDefault.getTime());
                                        mStartTime = displayTimeFormat.format(cDefault.getTime());
                                        cDefault.add(Calendar.HOUR, 1);
                                        mEndTime = displayTimeFormat.format(cDefault.getTime());
                                        // Both ids are set to the placeholder value -1 at index 0,
                                        // so the user must pick a classroom and a course before
                                        // the form validates.
                                        mClassroom = allClassrooms.get(0).getValue();
                                        mSubject = allSubjects.get(0).getValue();

                                        /** Show the picker UI */
                                        initPickers();
                                    } catch (JSONException jsonEx) {
                                        Log.e(TAG, jsonEx.toString());
                                    } catch (ParseException e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }

                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                            }
                        });
                    }


                } catch (JSONException jsonEx) {
                    // A missing array or field stops the chain here: the follow-up request is not
                    // sent and initPickers never runs.
                    Log.e(TAG, jsonEx.toString());
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed master-data request only dismisses the progress dialog. No message is
                // shown and the spinners stay empty.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        });
    }

}
