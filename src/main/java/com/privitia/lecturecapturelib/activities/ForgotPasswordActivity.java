/*
 * Collects a user name and server address, checks them, and posts a password-reset request to that
 * server, showing the outcome in a snackbar. Intent extras can prefill both fields. Without
 * KEY_IP, the address field gets a default. Submit runs validate, which prefixes the address and
 * calls resetPassword only when every check passes. The response handler shows the server's
 * message and closes the screen two seconds after success. When the application's package name
 * equals one fixed value, passTextLayout is hidden.
 */
package com.privitia.lecturecapturelib.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaEditText;
import com.privitia.lecturecapturelib.utils.InputUtils;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    private PrivitiaEditText tbUserName;
    private PrivitiaEditText tbIP;
    private PrivitiaButton submitButton;
    private LinearLayout fpLayout;
    private String userName;
    private String ip;
    /**
     * Set in onCreate from the package name. Its only effect is hiding passTextLayout.
     */
    private boolean isCalledFromTCEApp = false;
    private static final String TAG = "FPActivity";
    private TextInputLayout passTextLayout;
    /**
     * Extra keys callers use to prefill the user name and server address.
     */
    public static String KEY_USER_NAME = "keyUserName";
    public static String KEY_IP = "keyIp";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        fpLayout = findViewById(R.id.fp_layout);
        passTextLayout = findViewById(R.id.passTextLayout);
        tbUserName = findViewById(R.id.input_username);
        tbIP = findViewById(R.id.input_ip);
        submitButton = findViewById(R.id.btn_submit);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.dlg_forgot_psswd_title));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });

        if (getIntent().hasExtra(KEY_USER_NAME)){
            tbUserName.setText(getIntent().getStringExtra(KEY_USER_NAME));
        }

        if (getIntent().hasExtra(KEY_IP)){
            tbIP.setText(getIntent().getStringExtra(KEY_IP));
        } else {
            tbIP.setText("http://server.example");
        }

        try{
            // Compares against one fixed package name. If an exception occurs, it is logged and
            // the flag stays false.
            isCalledFromTCEApp = getApplicationContext().getPackageName().equals("com.tce.virtualclassedge");
        }
        catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        if (isCalledFromTCEApp){
            passTextLayout.setVisibility(View.GONE);
        }

    }

    private void validate() {
        // Both inputs are trimmed first, so text made only of spaces counts as empty.
        userName = tbUserName.getText().toString().trim();
        ip = tbIP.getText().toString().trim();

        if (TextUtils.isEmpty(userName)) {
            SnackbarUtils.showSnackbar(getString(R.string.err_username), fpLayout, false);
            return;
        }

        if (TextUtils.isEmpty(ip)) {
            SnackbarUtils.showSnackbar(getString(R.string.err_ip), fpLayout, false);
            return;
        }

        if (!ip.startsWith("http") && !ip.startsWith("https"))
        {
             ip = "http://" + ip;
        }

        // The check runs after prefixing, so the complete URL is tested.
        if (!isValidUrl(ip))
        {
            SnackbarUtils.showSnackbar(getString(R.string.invalid_url), fpLayout, false);
            return;
        }

        resetPassword();
    }

    private boolean isValidUrl(String url) {
        Pattern p = Patterns.WEB_URL;
        // The lowercased text must match Android's WEB_URL pattern in full, since matches()
        // rejects partial matches.
        Matcher m = p.matcher(url.toLowerCase());
        return m.matches();
    }

    private void resetPassword() {
        InputUtils.hideSoftKeyboard(this);
        // The endpoint path comes from a string resource and is appended directly to the entered
        // address.
        String url = ip + getString(R.string.forgot_password);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("appVersion", String.valueOf(95));
        Map<String, String> params = new HashMap<String, String>();
        // The parameter name for the login id also comes from a string resource.
        params.put(getString(R.string.api_login_id_param), userName);
        Volley.getResponseStringFromServer(url, Request.Method.POST, headerMap, params, responseHandler);
    }

    VolleyResponseHandler responseHandler = new VolleyResponseHandler() {
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject =  new JSONObject(response);
                // On success, the server's "message" field is shown as a positive snackbar.
                SnackbarUtils.showSnackbar(jsonObject.getString("message"), fpLayout, true);
                // The delay keeps the snackbar visible for two seconds before the screen closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            } catch (Exception e) {
                // Any failure here, including a missing "message" field, shows the generic error
                // and keeps the screen open.
                SnackbarUtils.showSnackbar(getString(R.string.error_unknown), fpLayout, false);
            }
        }

        @Override
        public void onError(VolleyError error) {
            // The body is parsed only when a network response with data exists. Other failures,
            // such as no response at all, get the generic message.
            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                NetworkResponse response = error.networkResponse;
                try {
                    // The body is parsed before the status is checked, so a non-JSON body shows
                    // the generic error whatever the status.
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    // Only a status equal to ERROR_CODE_HTTP_BAD_REQUEST shows the server's
                    // message. Any other status shows the generic error even when the body is
                    // valid JSON.
                    String msg = response.statusCode != ErrorUtils.ERROR_CODE_HTTP_BAD_REQUEST ? getString(R.string.error_unknown) : jsonObject.getString("message");
                    SnackbarUtils.showSnackbar(msg, fpLayout, false);
                } catch (JSONException e) {
                    SnackbarUtils.showSnackbar(getString(R.string.error_unknown), fpLayout, false);
                }
            } else {
                SnackbarUtils.showSnackbar(getString(R.string.error_unknown), fpLayout, false);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
