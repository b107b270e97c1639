/*
 * Shows a modal dialog for creating a bookmark, note or question on a lecture video, then posts it
 * to the server. The action type, the video or timetable id and the start and end positions in
 * milliseconds travel in the argument bundle, are read back in onCreate, and then decide which
 * views onCreateView shows and which request the save button sends. Save needs non-blank text,
 * disables itself, builds a string map of form fields and posts it through NetworkUtils. The reply
 * dismisses the dialog and is reported to the OnSubmit listener, which also hears about cancel.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.enums.LectureActionType;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaCheckBox;
import com.privitia.lecturecapturelib.utils.PrivitiaEditText;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;

public class LectureActionsDialog extends DialogFragment {

    ImageView imageView;
    PrivitiaTextView startTime, textView, endtime;
    PrivitiaEditText editText;
    PrivitiaButton cancelBtn, saveBtn;
    PrivitiaCheckBox checkBox;

    /**
     * Name of a LectureActionType constant; it is parsed with valueOf both when building the view
     * and on save, so a string that names no constant throws IllegalArgumentException.
     */
    private String actionType;
    /**
     * Passed as the id to postBookmark and postNote, and sent as relatedEntityId for both question
     * types.
     */
    private long videoIdOrTTID;
    /**
     * Positions are in milliseconds; they are shown as hh:mm:ss and sent to the server as whole
     * seconds, cut down by integer division.
     */
    private int startpos;
    private int endpos;


    /**
     * Held only in this field and not in the arguments, so it is not restored when the system
     * recreates the fragment; every call site checks it for null.
     */
    private OnSubmit onSubmit;


    public void setOnSubmit(OnSubmit onSubmit) {
        this.onSubmit = onSubmit;
    }

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    public static LectureActionsDialog newInstance(String type, long videoIdOrTTID, int startpos, int endpos, OnSubmit onSubmit) {

        Bundle args = new Bundle();
        LectureActionsDialog dialog = new LectureActionsDialog();

        args.putString("action", type);
        args.putLong("videoIdOrTTID", videoIdOrTTID);
        args.putInt("startpos", startpos);
        args.putInt("endpos", endpos);

        dialog.setArguments(args);
        dialog.setOnSubmit(onSubmit);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is assumed non-null, which holds when the dialog is built through
        // newInstance.
        actionType = getArguments().getString("action");
        videoIdOrTTID = getArguments().getLong("videoIdOrTTID");
        startpos = getArguments().getInt("startpos");
        endpos = getArguments().getInt("endpos");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lecture_actions, container, false);
        // Back press and outside touches no longer close the dialog, so the cancel button is the
        // only way to leave without submitting, and it is the only path that reports onCancel.
        setCancelable(false);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        startTime = (PrivitiaTextView) view.findViewById(R.id.video_start_time);
        textView = (PrivitiaTextView) view.findViewById(R.id.time_seperator);
        endtime = (PrivitiaTextView) view.findViewById(R.id.video_end_time);
        editText = (PrivitiaEditText) view.findViewById(R.id.description);
        cancelBtn = (PrivitiaButton) view.findViewById(R.id.cancel_btn);
        saveBtn = (PrivitiaButton) view.findViewById(R.id.save_btn);
        checkBox = (PrivitiaCheckBox) view.findViewById(R.id.checkbox);

//        Dynamic Changes
        switch (LectureActionType.valueOf(actionType)) {
            case BOOKMARKS:
                imageView.setImageResource(R.drawable.ic_voice_chat_black_24dp);
                editText.setHint(getString(R.string.hint_create_bookmark));
                checkBox.setText(getString(R.string.go_public));
                break;
            case NOTES:
                imageView.setImageResource(R.drawable.ic_message_black_24dp);
                textView.setVisibility(View.GONE);
                endtime.setVisibility(View.GONE);
                editText.setHint(getString(R.string.hint_create_note));
                checkBox.setText(getString(R.string.go_public));
                break;
            case QUESTIONS:
                imageView.setVisibility(View.GONE);
                startTime.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                endtime.setVisibility(View.GONE);
                editText.setHint(getString(R.string.hint_ask_question));
                checkBox.setText(getString(R.string.post_as_anonymous));
                checkBox.setVisibility(View.GONE);
                break;
            case QUESTION_FC:
                imageView.setVisibility(View.GONE);
                startTime.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                endtime.setVisibility(View.GONE);
                editText.setHint(getString(R.string.hint_ask_question));
                checkBox.setText(getString(R.string.post_as_anonymous));
                checkBox.setVisibility(View.GONE);
                break;
        }

//        Calculate video position and duration from milliseconds
        int sp = startpos / 1000;
        int shours = sp / 3600;
        int sremainder = sp % 3600;
        int sminutes = sremainder / 60;
        int sseconds = sremainder % 60;
        NumberFormat mFormat = new DecimalFormat("00");

        startTime.setText(mFormat.format(shours) + ":" + mFormat.format(sminutes) + ":" + mFormat.format(sseconds));

        // The end time is computed even for types that hide this view.
        int ep = endpos / 1000;
        int ehours = ep / 3600;
        int eremainder = ep % 3600;
        int eminutes = eremainder / 60;
        int eseconds = eremainder % 60;
        endtime.setText(mFormat.format(ehours) + ":" + mFormat.format(eminutes) + ":" + mFormat.format(eseconds));

//        Error check for edittext body
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the "required" error that save sets as soon as the user edits the text.
                editText.setError(null);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying the listener.
                dismiss();
                if (onSubmit != null)
                    onSubmit.onCancel();
            }
        });

//        Save Btn --> Check for mandatory body edittext and submit data to server.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text is rejected, but the untrimmed text is what gets sent.
                if (editText.getText().toString().trim().equals("")) {
                    editText.setError(getString(R.string.desc_reqd));
                } else {
                    // Stops a second tap from posting a duplicate while the request is running; it
                    // is never re-enabled because every reply dismisses the dialog.
                    saveBtn.setEnabled(false);
                    HashMap<String, String> hashMap = new HashMap<>();
                    switch (LectureActionType.valueOf(actionType)) {
                        case BOOKMARKS:

                            hashMap.put("description", editText.getText().toString());
                            hashMap.put("name", "");
                            hashMap.put("shared", String.valueOf(checkBox.isChecked()));
                            // Positions are converted to whole seconds here, e.g. 3725400 ms
                            // becomes "3725".
                            hashMap.put("startpos", String.valueOf(startpos / 1000));
                            hashMap.put("endpos", String.valueOf(endpos / 1000));
                            NetworkUtils.getInstance().postBookmark(videoIdOrTTID, hashMap, new VolleyResponseHandler() {

                                @Override
                                public void onSuccess(String response) {
                                    dismiss();
                                    if (onSubmit != null)
                                        onSubmit.onSubmitSuccess(hashMap);
                                }

                                @Override
                                public void onError(VolleyError e) {
                                    dismiss();
                                    // A null error dismisses the dialog without calling the
                                    // listener.
                                    if (e != null) {
                                        String error = ErrorUtils.OnErrorResponse(e);
                                        if (onSubmit != null)
                                            onSubmit.onSubmitError(error);

                                    }
                                }
                            });

                            break;
                        case NOTES:

                            hashMap.put("description", editText.getText().toString());
                            hashMap.put("name", "");
                            hashMap.put("shared", String.valueOf(checkBox.isChecked()));
                            // Notes carry only a start position; no endpos is sent.
                            hashMap.put("startpos", String.valueOf(startpos / 1000));
                            NetworkUtils.getInstance().postNote(videoIdOrTTID, hashMap, new VolleyResponseHandler() {

                                @Override
                                public void onSuccess(String response) {
                                    dismiss();
                                    if (onSubmit != null)
                                        onSubmit.onSubmitSuccess(hashMap);

                                }

                                @Override
                                public void onError(VolleyError e) {
                                    dismiss();
                                    String error = ErrorUtils.OnErrorResponse(e);
                                    if (onSubmit != null)
                                        onSubmit.onSubmitError(error);

                                }
                            });
                            break;
                        case QUESTIONS:
                        case QUESTION_FC:
                            hashMap.put("title", editText.getText().toString());
                            hashMap.put("body", "");
                            // Questions encode booleans as 1 or 0, while bookmarks and notes send
                            // "true" or "false".
                            hashMap.put("anonymous", String.valueOf(checkBox.isChecked() ? 1 : 0));
                            hashMap.put("private", String.valueOf(1));
                            // Tells the two fall-through cases apart: QUESTIONS links to a "tt"
                            // entity and QUESTION_FC to an "fc" entity, both using videoIdOrTTID
                            // as the id.
                            if (LectureActionType.QUESTIONS.toString().equals(actionType)) {
                                hashMap.put("relatedEntityType", "tt");
                            } else {
                                hashMap.put("relatedEntityType", "fc");
                            }
                            hashMap.put("relatedEntityId", String.valueOf(videoIdOrTTID));
                            NetworkUtils.getInstance().postQuestion(hashMap, new VolleyResponseHandler() {

                                @Override
                                public void onSuccess(String response) {
                                    dismiss();
                                    if (onSubmit != null)
                                        onSubmit.onSubmitSuccess(hashMap);
                                }

                                @Override
                                public void onError(VolleyError e) {
                                    dismiss();
                                    String error = ErrorUtils.OnErrorResponse(e);
                                    if (onSubmit != null)
                                        onSubmit.onSubmitError(error);

                                }
                            });

                            break;
                    }


                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * Callbacks from the dialog to its host: onCancel comes from the cancel button, and
     * onSubmitSuccess or onSubmitError comes from the server reply.
     */
    public interface OnSubmit {
        void onCancel();

        void onSubmitSuccess(HashMap<String, String> hashMap);

        void onSubmitError(String error);
    }
}
