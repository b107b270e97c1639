/*
 * A dialog for renaming a lecture topic. newInstance stores the topic id and current name in the
 * fragment arguments, and onCreate reads them back. onCreateDialog builds an AlertDialog with a
 * pre-filled edit field and a Save button. Save sends the new name through NetworkUtils and, on
 * success, notifies the host activity, which onAttach requires to implement
 * EditLectureTopicDialogListener.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaEditText;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

public class EditLectureTopicDialog extends DialogFragment {

    PrivitiaEditText lecture_topic_name;
    PrivitiaButton saveBtn;
    int ttid;
    String topic;
    AlertDialog alertDialog;
    EditLectureTopicDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // A host that does not implement the listener fails here with a ClassCastException
            // naming the activity.
            mListener = (EditLectureTopicDialogListener) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement EditLectureTopicDialogListener");
        }
    }

    /**
     * Values are kept in the arguments bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static EditLectureTopicDialog newInstance(int ttid, String topic){
        EditLectureTopicDialog lectureTopicDialog = new EditLectureTopicDialog();
        Bundle args = new Bundle();
        args.putInt("ttid",ttid);
        args.putString("topic",topic);
        lectureTopicDialog.setArguments(args);
        return lectureTopicDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ttid = (int)getArguments().get("ttid");
        topic = (String)getArguments().get("topic");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_edit_lecture_topic,null);
        lecture_topic_name = view.findViewById(R.id.lecture_topic_name);
        lecture_topic_name.setText(topic);
        // Puts the cursor after the existing text; for the topic "Intro" the cursor goes to
        // position 5.
        lecture_topic_name.setSelection(lecture_topic_name.getText().length());
        builder.setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        editTopicName();
                    }
                });
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    /**
     * Empty text sends no request. On success the listener is told and the dialog cancelled;
     * errors are ignored, so nothing tells the user the rename failed.
     */
    private void editTopicName(){
        String topicName = lecture_topic_name.getText().toString();
        if(!topicName.isEmpty()){
            NetworkUtils.getInstance().editLectureTopic(ttid, topicName, new VolleyResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    mListener.onDialogPositiveClick(EditLectureTopicDialog.this);
                    alertDialog.cancel();
                }

                @Override
                public void onError(VolleyError err) {

                }
            });
        }
    }

    /**
     * The host activity implements this to react after a successful rename; the dialog itself is
     * passed back.
     */
    public interface EditLectureTopicDialogListener{
        void onDialogPositiveClick(DialogFragment dialog);
    }
}
