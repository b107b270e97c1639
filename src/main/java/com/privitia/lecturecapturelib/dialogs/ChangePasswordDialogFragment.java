/*
 * Shows a dialog for changing the user's password, checks the three entered fields locally and, if
 * they pass, posts the current and new password as JSON to the server. It reports the outcome
 * through an OnPasswordChangedListener. Clicking accept runs validate, which marks the first empty
 * field and focuses it, then validateContent, which writes rule failures to the shared error text;
 * changePassword sends the request only when both pass. The dialog dismisses itself right after
 * sending, while a progress dialog stays up until changePasswordResponseHandler gets a reply or an
 * error.
 */
package com.privitia.lecturecapturelib.dialogs;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.ProgressUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordDialogFragment extends DialogFragment {

	/**
	 * Shared message line for the rule checks in validateContent; per-field empty-input errors go
	 * to the TextInputLayouts instead.
	 */
	private PrivitiaTextView errorText;
	private TextInputEditText currentPassword;
	private TextInputEditText newPassword;
	private TextInputEditText confirmNewPassword;
	private TextInputEditText focusText;
	private OnPasswordChangedListener listener;
	/**
	 * Minimum new-password length: a 7-character password fails validateContent, and an
	 * 8-character one passes that check.
	 */
	private static int MIN_PSSWD_LENGTH = 8;

	private TextInputLayout newPasswordLayout;
	private TextInputLayout currentPasswordLayout;
	private TextInputLayout confirmNewPasswordLayout;

	/**
	 * Created anew on each changePassword call and dismissed by either callback of
	 * changePasswordResponseHandler.
	 */
	ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dlg_change_password, container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		PrivitiaButton cancel = (PrivitiaButton) view.findViewById(R.id.cancel);
		PrivitiaButton accept = (PrivitiaButton) view.findViewById(R.id.accept);
		errorText = (PrivitiaTextView) view.findViewById(R.id.error);
		currentPassword = (TextInputEditText) view.findViewById(R.id.current_password);
		newPassword = (TextInputEditText) view.findViewById(R.id.new_password);
		confirmNewPassword = (TextInputEditText) view.findViewById(R.id.confirm_new_password);

		newPasswordLayout = (TextInputLayout) view.findViewById(R.id.new_password_layout);
		currentPasswordLayout = (TextInputLayout) view.findViewById(R.id.current_password_layout);
		confirmNewPasswordLayout = (TextInputLayout) view.findViewById(R.id.confirm_new_password_layout);

		currentPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit removes this field's empty-input error, and disabling error mode also
				// collapses the space the message took.
				currentPasswordLayout.setError(null);
				currentPasswordLayout.setErrorEnabled(false);
				errorText.setVisibility(View.VISIBLE);
			}
		});

		newPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				newPasswordLayout.setError(null);
				newPasswordLayout.setErrorEnabled(false);
				errorText.setVisibility(View.VISIBLE);
			}
		});

		confirmNewPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				confirmNewPasswordLayout.setError(null);
				confirmNewPasswordLayout.setErrorEnabled(false);
				errorText.setVisibility(View.VISIBLE);
			}
		});

		OnFocusChangeListener psswdFocusListener = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Only the new-password field gets this listener. While that field is focused, its
				// hint shows the length rule, and the plain hint returns when focus leaves.
				if (hasFocus) {
					((TextInputEditText) view).setHint(R.string.new_password_length_hint);
				} else {
					((TextInputEditText) view).setHint(R.string.new_password_hint);
				}
			}
		};
		newPassword.setOnFocusChangeListener(psswdFocusListener);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text is read at click time and passed on unchanged, so leading or trailing
				// spaces count toward the length and equality checks.
				String oldPsswd = currentPassword.getText().toString();
				String newPsswd = newPassword.getText().toString();
				String cnfmPsswd = confirmNewPassword.getText().toString();
				validate(oldPsswd, newPsswd, cnfmPsswd);
			}
		});

		return view;
	}

	private void validate(String oldPsswd, String newPsswd, String cnfmPsswd) {
		String errMsg;
		// Reset so that a field marked on an earlier click does not keep the focus once it has
		// been filled.
		focusText = null;

		// The else-if chain marks only the first empty field, in the order current, new, confirm.
		// With the current password filled and both others empty, only the new-password field gets
		// an error and the focus.
		if (TextUtils.isEmpty(oldPsswd)) {
			errMsg = this.getString(R.string.err_currentpsswd);
			setErrorEditTextLook(currentPasswordLayout, errMsg);
			focusText = currentPassword;
		} else if (TextUtils.isEmpty(newPsswd)) {
			errMsg = this.getString(R.string.err_newpassword);
			setErrorEditTextLook(newPasswordLayout, errMsg);
			focusText = newPassword;
		} else if (TextUtils.isEmpty(cnfmPsswd)) {
			errMsg = this.getString(R.string.err_cnfmnewpsswd);
			setErrorEditTextLook(confirmNewPasswordLayout, errMsg);
			focusText = confirmNewPassword;
		}

		if (focusText == null) {
			if (validateContent(oldPsswd, newPsswd, cnfmPsswd)) {
				// The dialog closes right after the request is queued. The reply still reaches the
				// listener, because the handler reads this fragment's listener field rather than
				// any dialog view.
				changePassword(oldPsswd, newPsswd);
				dismiss();
			}
		} else {
			requestFocus(focusText);
		}
	}

	private void requestFocus(View view) {
		// The keyboard is forced visible only if the field actually took focus.
		if (view.requestFocus()) {
			getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	private void setErrorEditTextLook(TextInputLayout layout, String errMsg) {
		layout.setErrorEnabled(true);
		layout.setError(errMsg);
	}

	private boolean validateContent(String oldPsswd, String newPsswd, String cnfmPsswd) {
		String errMsg = "";

		// Checks run in the order length, same as current, confirmation match, and only the first
		// failure is reported. For example, a new password of abc with a mismatched confirmation
		// shows only the length message.
		if (newPsswd.length() < MIN_PSSWD_LENGTH) {
			errMsg = this.getString(R.string.psswd_change_error1);
		} else if (oldPsswd.equals(newPsswd)) {
			errMsg = this.getString(R.string.psswd_change_error2);
		} else if (!cnfmPsswd.equals(newPsswd)) {
			errMsg = this.getString(R.string.psswd_change_error3);
		}

		// An empty message means no rule failed.
		if (errMsg.equals("")) {
			return true;
		} else {
			errorText.setText(errMsg);
			errorText.setVisibility(View.VISIBLE);
			return false;
		}
	}

	private void changePassword(String oldPsswd, String newPsswd) {

		// The change-password path resource is appended directly to the stored server address, so
		// that address must carry any separator the path needs.
		String changePasswordUrl = SharedPrefsUtils.getIP(AppController.getInstance())
				+ AppController.getInstance().getString(R.string.change_password);

		Map<String, String> params = new HashMap<String, String>();
		params.put("currentpassword", oldPsswd);
		params.put("newpassword",newPsswd);

		// The request body carries the fields currentpassword and newpassword. The names are
		// non-null constants and the values are strings, so the checked JSONException is not
		// expected here.
		JSONObject data = new JSONObject();
		try {
			data.put("currentpassword", oldPsswd);
			data.put("newpassword",newPsswd);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int requestType = Request.Method.POST;

		// Sends a POST that carries the user's token; replies arrive at
		// changePasswordResponseHandler.
		Volley.getJsonObjectFromServer(changePasswordUrl,
				SharedPrefsUtils.getUserToken(getActivity()), requestType, data, changePasswordResponseHandler);

		// The progress dialog is shown after the request is queued, and each callback dismisses it
		// only if it is still showing.
		progressDialog = ProgressUtils.createProgressDialog(getString(R.string.fetchingData), getActivity());
		progressDialog.show();
	}

	/**
	 * Turns the server reply into a listener call. A success value of true becomes
	 * onSubmitSuccess(true); false, or a missing or non-boolean success key, becomes onSubmitError
	 * with a generic message.
	 */
	private JSONObjectResponseHandler changePasswordResponseHandler = new JSONObjectResponseHandler() {
		@Override
		public void onResponseHeader(Map<String, String> headers) {

		}

		@Override
		public void onResponse(JSONObject result) {
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			// With no listener set, the reply is dropped once the progress dialog closes.
			if (listener != null) {
				try {
					if (result.getBoolean("success")) {
						listener.onSubmitSuccess(true);
					} else {
						listener.onSubmitError(false,"An error occurred");
					}
				} catch (JSONException e) {
					listener.onSubmitError(false,"An error occurred");
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			// ErrorUtils turns the network error into a message, which is passed to the listener
			// unchanged.
			String errMsg = ErrorUtils.showServerError(error);
			if(listener != null) {
				listener.onSubmitError(false,errMsg);
			}
		}
	};

	public void setOnPasswordChangedListener(
			OnPasswordChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * The isSuccessful argument matches the method called: true for success and false for error.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public interface OnPasswordChangedListener {
		void onSubmitSuccess(boolean isSuccessful);
		void onSubmitError(boolean isSuccessful, String content);
	}
}
