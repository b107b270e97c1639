/*
 * Signs a user in to a lecture-capture server and then opens the home screen. onCreate picks one
 * of three paths: a saved token goes straight to HomeActivity; a userID extra starts a seamless
 * login, after a logout if it names a different user than the one stored; otherwise the form is
 * shown, and login() runs validate() and then trySignIn(). Both login paths end in trySignIn,
 * which posts the credentials through Volley to responseHandler. On success, responseHandler saves
 * the token, server and key in shared preferences before moving on. The fields loginId, pass, ip
 * and mac carry the values between these steps.
 */
package com.privitia.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.ForgotPasswordActivity;
import com.privitia.lecturecapturelib.activities.HomeActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.models.LoginResponse;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaEditText;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.InputUtils;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Intent extra holding a partner user id; when present it triggers the seamless login instead
     * of the form.
     */
    public static final String KEY_USERID = "userID";
    /**
     * Intent extra with a message shown in a snackbar when the form opens, for example after a
     * session was rejected.
     */
    public static final String UNAUTHORIZED_USER = "unauthorized_user";

    /**
     * Request code passed to Volley.getResponseStringFromServer for the sign-in call.
     */
    private static final int LOGIN = 1;
    private static final int FORGOT_PASSWORD = 2;

    private FirebaseAnalytics mFirebaseAnalytics;

    private ProgressDialog pDialog;
    private Button buttonC;
    private PrivitiaEditText idText, passText, ipText;
    private TextInputLayout idTextLayout, passTextLayout, ipTextLayout;
    private PrivitiaTextView forgotPassword;
    private PrivitiaButton loginButton;
    private LinearLayout loginLayout, mAdvanceLoginLayout;

    private PrivitiaTextView appFullName, appDesc;

    /**
     * Values assembled by validate() or seamlessLogin() and read later by trySignIn() and
     * responseHandler; ip is also saved once login succeeds.
     */
    private String loginId, pass, ip;
    private String EditTextErrorMsg;

    private NestedScrollView loginScrollLayout;
    /**
     * First empty field found by validate(); null means every field passed and sign-in may go
     * ahead.
     */
    private PrivitiaEditText focusText = null;

    /**
     * Device identifier sent with the login; starts empty and is filled from
     * Settings.Secure.ANDROID_ID on first use.
     */
    private String mac = "";

    private ImageView closeBtn,mainLogo;
    /**
     * False while the default server is used; true while the custom server field is shown and its
     * text is used as the server.
     */
    private Boolean mAdvanceLoginFlag = false;
    private String userId = null;
    /**
     * Set whenever the login starts from the userID extra; decides the analytics method and
     * whether savePesitLogIn is called after success.
     */
    private boolean isCalledFromPesitApp = false;
    private boolean isCalledFromTCEApp = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (getIntent().getExtras() != null) {
            userId = (String) getIntent().getExtras().get(KEY_USERID);
        }

        String token = SharedPrefsUtils.getUserToken(LoginActivity.this);

        // A non-empty stored token means a session already exists, so the form is never built on
        // this path.
        if (!token.equals("")) {

            // A different partner user id replaces the current session: the old one is logged out,
            // and logout() then starts the seamless login.
            if (userId != null && !userId.equals(SharedPrefsUtils.getUserId(this))) {
                setContentView(R.layout.activity_splash);

                isCalledFromPesitApp = true;

                logout();
            } else {
                toHomeActivity();
                finish();
            }
            // Returning here skips the package check and all view binding below, so those fields
            // stay null on this path.
            return;
        }

        try {
            // In this package the custom server option is hidden below, so every login goes to the
            // default server.
            isCalledFromTCEApp = getApplicationContext().getPackageName().equals("com.tce.virtualclassedge");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }


        // A partner user id with no session logs in at once behind the splash layout, without
        // showing the form.
        if (userId != null) {
            setContentView(R.layout.activity_splash);
            isCalledFromPesitApp = true;

            seamlessLogin();

        } else {
            loginLayout = (LinearLayout) findViewById(R.id.login_layout);

            String unAuthorizedUser = getIntent().getStringExtra(LoginActivity.UNAUTHORIZED_USER);
            if (unAuthorizedUser != null && !unAuthorizedUser.equals("")) {
                SnackbarUtils.showSnackbar(unAuthorizedUser, loginLayout, false);
            }

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            idText = (PrivitiaEditText) findViewById(R.id.input_username);
            passText = (PrivitiaEditText) findViewById(R.id.input_password);
            ipText = (PrivitiaEditText) findViewById(R.id.ipText);
            closeBtn = (ImageView) findViewById(R.id.closeBtn);
            mainLogo = (ImageView) findViewById(R.id.mainLogo);
            loginButton = (PrivitiaButton) findViewById(R.id.btn_login);

            idTextLayout = (TextInputLayout) findViewById(R.id.idTextLayout);
            passTextLayout = (TextInputLayout) findViewById(R.id.passTextLayout);
            ipTextLayout = (TextInputLayout) findViewById(R.id.ipTextLayout);
            loginScrollLayout = (NestedScrollView) findViewById(R.id.login_scrolllayout);

            appFullName = (PrivitiaTextView) findViewById(R.id.appFullName);
            appDesc = (PrivitiaTextView) findViewById(R.id.appDesc);


            forgotPassword = (PrivitiaTextView) findViewById(R.id.forgot_password);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent forgotPassIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                    // Username and server are passed on only when typed, so the next screen can
                    // prefill them; the text is sent untrimmed.
                    if (!TextUtils.isEmpty(idText.getText().toString())) {
                        forgotPassIntent.putExtra(ForgotPasswordActivity.KEY_USER_NAME, idText.getText().toString());
                    }

                    if (!TextUtils.isEmpty(ipText.getText().toString())) {
                        forgotPassIntent.putExtra(ForgotPasswordActivity.KEY_IP, ipText.getText().toString());
                    }

                    startActivity(forgotPassIntent);
                }
            });

            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);

            idText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit clears the error that validate() set on this field.
                    idTextLayout.setError(null);
                    idTextLayout.setErrorEnabled(false);
                }
            });
            passText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    passTextLayout.setError(null);
                    passTextLayout.setErrorEnabled(false);
                }
            });
            ipText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    ipTextLayout.setError(null);
                    ipTextLayout.setErrorEnabled(false);
                }
            });

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAdvanceLoginView();
                }
            });

            mAdvanceLoginLayout = (LinearLayout) findViewById(R.id.advance_login_layout);
            mAdvanceLoginLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAdvanceLoginView();
                }
            });

            // Hides the advanced toggle and swaps the branding; mAdvanceLoginFlag then stays
            // false.
            if (isCalledFromTCEApp) {
                mAdvanceLoginLayout.setVisibility(View.GONE);
                mainLogo.setImageResource(R.drawable.logo_main_tce);
                appFullName.setText("Virtual ClassEdge");
                appDesc.setText("");
            }

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
        }

    }

    private void logout() {
        // Both callbacks lead to the same cleanup, so a failed logout request still clears the
        // local session. Prefs and the database are wiped before seamlessLogin() runs, so the new
        // user starts with no data from the old one.
        NetworkUtils.getInstance().logout(new VolleyResponseHandler() {
            @Override
            public void onSuccess(String response) {
                SharedPrefsUtils.clearPrefs(AppController.getInstance());
                DBAdapter db = new DBAdapter();
                db.createDb();
                db.clearDb();
                db.closeDb();

                seamlessLogin();
            }

            @Override
            public void onError(VolleyError error) {
                // Reuses the success path; onSuccess ignores its response argument.
                onSuccess(null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that may still be showing so it is not left attached to the destroyed
        // activity.
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Swaps between the advanced link and the server field plus its close button, and flips
     * mAdvanceLoginFlag so validate() knows which server to use.
     */
    private void toggleAdvanceLoginView() {
        if (!mAdvanceLoginFlag) {
            mAdvanceLoginLayout.setVisibility(View.GONE);
            closeBtn.setVisibility(View.VISIBLE);
            ipText.setVisibility(View.VISIBLE);
            mAdvanceLoginFlag = true;
        } else {
            ipText.setVisibility(View.GONE);
            closeBtn.setVisibility(View.GONE);
            mAdvanceLoginLayout.setVisibility(View.VISIBLE);
            mAdvanceLoginFlag = false;
        }
    }

    /**
     * Copies every incoming extra to HomeActivity as a String via String.valueOf, so non-string
     * extras arrive as text and a null value arrives as "null".
     */
    private void toHomeActivity() {
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);

        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                intent.putExtra(key, String.valueOf(getIntent().getExtras().get(key)));
            }
        }

        startActivity(intent);
    }

    public void login() {
        validate();
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void validate() {
        // The device id comes from ANDROID_ID; if it is empty too, the login is stopped with an
        // error.
        String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(mac)) {
            mac = androidId;
        }
        if (TextUtils.isEmpty(mac)) {
            SnackbarUtils.showSnackbar(getString(R.string.errorMacUknown), loginLayout, false);
            return;
        }
        loginId = idText.getText().toString();
        pass = passText.getText().toString();
        // Without the advanced option the fixed default server is used and the field is ignored.
        if (!mAdvanceLoginFlag)
            ip = "http://a.lecture-capture.example";
        else {
            ip = ipText.getText().toString();
            if (ip != null && !ip.equals("")) {
                ip = ip.trim();
            }
            if (!ip.isEmpty() && !(ip.contains("http") || ip.contains("https")))
                ip = "http://" + ip;
        }

        focusText = null;
        // Fields are checked in the order username, password, server, and only the first empty one
        // gets an error and focus.
        if (TextUtils.isEmpty(loginId)) {
            EditTextErrorMsg = getString(R.string.err_username);
            setErrorEditTextLook(idTextLayout, EditTextErrorMsg);
            focusText = idText;
        } else if (TextUtils.isEmpty(pass)) {

            EditTextErrorMsg = getString(R.string.err_password);
            setErrorEditTextLook(passTextLayout, EditTextErrorMsg);
            focusText = passText;
        } else if (TextUtils.isEmpty(ip)) {

            EditTextErrorMsg = getString(R.string.err_ip);
            setErrorEditTextLook(ipTextLayout, EditTextErrorMsg);
            focusText = ipText;
        }

        // Trimming comes after the emptiness checks, so the values sent are the trimmed ones.
        loginId = loginId.trim();
        pass = pass.trim();
        ip = ip.trim();
        if (focusText == null)
            trySignIn();
        else
            requestFocus(focusText);
    }

    /**
     * The password is not typed in this path: it is the MD5 hex of the user id, the device id and
     * a fixed string, so the server can check it without user input. The server comes from the
     * partnerLoginServer preference and falls back to the default one.
     */
    private void seamlessLogin() {
        if (userId != null) {
            String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            if (TextUtils.isEmpty(mac)) {
                mac = androidId;
            }
            loginId = userId;
            // password is derived from the user id, the device id and a shared secret
            pass = MD5(userId + mac + "YOUR_SEAMLESS_LOGIN_SECRET");
            ip = PreferenceManager.getDefaultSharedPreferences(this).getString("partnerLoginServer", "http://a.lecture-capture.example");
            trySignIn();
        }
    }

    /**
     * Returns the lowercase hex MD5 of the input's bytes in the platform default charset, or null
     * if MD5 is unavailable.
     */
    public String MD5(String input) {
        try {
            java.security.MessageDigest md;
            md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits, and the substring keeps the last two,
                // so every byte gives two digits: 0x0A becomes 10a, which gives 0a; 0xFF (-1)
                // becomes 1ff, which gives ff.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Shows the message both under the field and in a snackbar.
     */
    private void setErrorEditTextLook(TextInputLayout textInputLayout, String errorMsg) {
        textInputLayout.setErrorEnabled(true);
        textInputLayout.setError(errorMsg);

        SnackbarUtils.showSnackbar(errorMsg, loginLayout, false);
    }

    private void trySignIn() {

        // focusText is null on the seamless path as well, since only validate() sets it.
        if (focusText == null) {

            InputUtils.hideSoftKeyboard(this);
            // The endpoint is the server base joined with the login path resource, so ip must not
            // end in a way that breaks the join.
            String urlString = ip.trim() + getString(R.string.login_url);
            String deviceName = android.os.Build.MODEL;

            Map<String, String> headers = new HashMap<>();
            // A fixed app version header is sent with every login request.
            headers.put("appVersion", String.valueOf(95));

            Map<String, String> param = new HashMap<>();
            param.put(getString(R.string.api_login_id_param), loginId.trim());
            param.put(getString(R.string.api_login_pass_param), pass.trim());
            param.put(getString(R.string.api_login_deviceId_param), mac);
            param.put(getString(R.string.api_login_caller_param), getString(R.string.api_caller));
            param.put(getString(R.string.api_login_deviceName_param), deviceName);

            // Reuses a dialog that is already showing, so repeated taps do not stack several
            // dialogs.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.signing_in));
                pDialog.show();
            }

            Volley.getResponseStringFromServer(urlString,
                    LOGIN,
                    headers,
                    param,
                    responseHandler);

        } else {
            focusText.requestFocus();
        }
    }


    /**
     * Shared callback for the sign-in request. It hides the dialog first, then either saves the
     * session or shows a message.
     */
    VolleyResponseHandler responseHandler = new VolleyResponseHandler() {
        @Override
        public void onSuccess(String response) {
            if (pDialog.isShowing())
                pDialog.hide();

            // A null or unparsable response, or a null token, throws here and falls into the
            // catch, which shows the same unauthorized message.
            try {
                Gson gson = new Gson();
                LoginResponse loginResponse = gson.fromJson(response, new TypeToken<LoginResponse>() {
                }.getType());
                String userToken = loginResponse.getToken();
                String key = loginResponse.getKey();
                // An empty token is treated as rejected credentials, not as an error.
                if (!userToken.equals("")) {
                    SharedPrefsUtils.saveUserToken(LoginActivity.this, userToken);
                    SharedPrefsUtils.saveIP(LoginActivity.this, ip);
                    SharedPrefsUtils.saveKey(LoginActivity.this, key);

                    try {
                        // The protocol comes from the saved server URL; a server without a scheme
                        // throws MalformedURLException, and then no protocol is saved.
                        String protocol = new URL(ip).getProtocol();
                        SharedPrefsUtils.saveProtocol(LoginActivity.this, protocol);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    // Storing the partner id lets onCreate later tell whether a new userID extra
                    // belongs to the same user.
                    if (userId != null)
                        SharedPrefsUtils.saveUserId(LoginActivity.this, userId);

                    if (isCalledFromPesitApp) {

                        SharedPrefsUtils.savePesitLogIn(LoginActivity.this);

                        Bundle bundle = new Bundle();
                        bundle.putString("method", "PartnerApp");
                        bundle.putLong("success", 1L);
                        mFirebaseAnalytics.logEvent("login", bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("method", "default");
                        bundle.putLong("success", 1L);
                        mFirebaseAnalytics.logEvent("login", bundle);
                    }

                    // Finishing removes the login screen from the back stack once HomeActivity
                    // starts.
                    toHomeActivity();
                    finish();
                } else {

                    Bundle bundle = new Bundle();
                    bundle.putString("method", "default");
                    bundle.putLong("success", 0L);
                    mFirebaseAnalytics.logEvent("login", bundle);


                    SnackbarUtils.showSnackbar(getString(R.string.unauthorized_user), loginLayout, false);
                }
            } catch (Exception ex) {
                SnackbarUtils.showSnackbar(getString(R.string.unauthorized_user), loginLayout, false);
            }
        }

        @Override
        public void onError(VolleyError error) {
            if (pDialog.isShowing())
                pDialog.hide();

            // Each failed request is logged as a default-method failure, even one from the
            // seamless path.
            Bundle bundle = new Bundle();
            bundle.putString("method", "default");
            bundle.putLong("success", 0L);
            mFirebaseAnalytics.logEvent("login", bundle);


            // Errors without an HTTP response, such as no connection, end here after logging and
            // show no message.
            if (error == null || error.networkResponse == null)
                return;

            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse == null || networkResponse.data == null)
                return;

            String result = null;

            // For the auth-required status a fixed invalid-credentials message is shown; any other
            // status shows the server's JSON message field, or nothing if the body is not JSON.
            if (networkResponse.statusCode != ErrorUtils.ERROR_CODE_HTTP_AUTH_REQUIRED) {
                result = trimMessage(new String(networkResponse.data),
                        "message");
            } else {
                result = new String(getString(R.string.invalid_user_credentials));
            }

            if (result != null) {
                SnackbarUtils.showSnackbar(result, loginLayout, false);
            }
        }

    };

    /**
     * Returns the string under key in a JSON object body, or null if the body is not JSON or lacks
     * the key, so callers must handle null.
     */
    public String trimMessage(String json, String key) {
        String trimmedString = null;

        try {
            JSONObject jObject = new JSONObject(json);
            trimmedString = jObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }
}
