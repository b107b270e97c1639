/*
 * Shows a dialog with a text field and sends its message through NetworkUtils.sendMessageToVC,
 * using the id stored by setScheduleId. Submit sends the message, and the dialog dismisses itself
 * on either the response or an error. A null Editable from the field closes the dialog without
 * sending anything.
 */
package com.privitia.lecturecapturelib.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

import java.util.Map;

import org.json.JSONObject;

public class SendMessageVideoConfDialogFragment extends DialogFragment {

    /**
     * This stays 0 unless setScheduleId is called before the user submits.
     */
    private int ttid;
    private TextInputEditText editTextMessage;

    public SendMessageVideoConfDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_send_message_vc, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        PrivitiaButton cnclBtn = view.findViewById(R.id.cancel);
        PrivitiaButton submitBtn = view.findViewById(R.id.submit);
        editTextMessage = view.findViewById(R.id.message);

        cnclBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        submitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        return view;
    }

    private void submit(){
        // Only a null Editable skips the request. An empty field still sends a request with an
        // empty message.
        if (editTextMessage.getText() != null) {
            String message = editTextMessage.getText().toString();
            NetworkUtils.getInstance().sendMessageToVC(
                    ttid,
                    message,
                    new JSONObjectResponseHandler(){
                        // Success and error both just dismiss the dialog, and neither shows the
                        // user any result.
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            dismiss();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismiss();
                        }

                        @Override
                        public void onResponseHeader(Map<String, String> headers) {

                        }
                    }
            );
        }else {
            dismiss();
        }
    }

    public void setScheduleId(int ttId) {
        this.ttid = ttId;
    }

}
