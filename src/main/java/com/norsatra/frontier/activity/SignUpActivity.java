/*
 * Registers a new account from six form fields. A tap on the button checks the fields in a fixed
 * order and stops at the first one that fails, with a toast that names it and focus moved to it.
 * If all pass, a non-cancelable spinner is shown and `userSignUp` sends the data through
 * `AccountManager`. On success the app opens `LoginActivity` and closes this screen; on failure
 * the error's message is shown as a toast.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.view.CustomButton;
import com.norsatra.frontier.view.CustomEditText;
import com.norsatra.frontier.view.SafeProgressDialog;

import tw.rendalia.norsatra.EmailChecker;

public class SignUpActivity extends Activity {

	// Interface
	private CustomEditText edittextSignupAccountInput;
	private CustomEditText edittextSignupPasswordInput;
	private CustomEditText edittextSignupConfirmPasswordInput;
	private CustomEditText edittextSignupLastNameInput;
	private CustomEditText edittextSignupFirstNameInput;
	private CustomEditText edittextSignupCountryInput;
	private CustomButton buttonSignup;
	private SafeProgressDialog mProgress;
	
	@Override
	public void onCreate(Bundle inputBundle) {
		super.onCreate(inputBundle);
		Util.displayStatusBar(getWindow());
		setContentView(R.layout.signup);
		Crashlytics.log("enter SignUpActivity");
		Crashlytics.setString("now screen","SignUpActivity");
		Answers.getInstance().logContentView(new ContentViewEvent().putContentName("SignUpActivity"));
		findViews();
		setViewListener();
	}
	
	private void setViewListener() {
		buttonSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only one rule is reported per tap, because each check is an else-if. For
				// example, an empty country is not reported while the password is still too short.
				boolean isVer = true;

				if(TextUtils.isEmpty(edittextSignupAccountInput.getText().toString().trim())){
					isVer = false;
					Toast.makeText(SignUpActivity.this, R.string.sign_account_ver_is_null, Toast.LENGTH_SHORT).show();
					edittextSignupAccountInput.requestFocus();
				}else if(!(EmailChecker.Companion.isEmail(edittextSignupAccountInput.getText().toString().trim()))){
					isVer = false;
					Toast.makeText(SignUpActivity.this, R.string.sign_account_ver_is_not_email, Toast.LENGTH_SHORT).show();
					edittextSignupAccountInput.requestFocus();
				}else if(TextUtils.isEmpty(edittextSignupPasswordInput.getText().toString().trim()) || edittextSignupPasswordInput.getText().toString().trim().length()<6){
					isVer = false;
					Toast.makeText(SignUpActivity.this, R.string.sign_password_ver_is_null, Toast.LENGTH_SHORT).show();
					edittextSignupPasswordInput.requestFocus();
				}else if(TextUtils.isEmpty(edittextSignupConfirmPasswordInput.getText().toString().trim()) || !edittextSignupPasswordInput.getText().toString().trim().equals(edittextSignupConfirmPasswordInput.getText().toString().trim())){
					isVer = false;
					Toast.makeText(SignUpActivity.this, R.string.sign_password_confirm_ver_is_error, Toast.LENGTH_SHORT).show();
					edittextSignupConfirmPasswordInput.requestFocus();
				}else if(TextUtils.isEmpty(edittextSignupLastNameInput.getText().toString().trim())){
					isVer = false;
					Toast.makeText(SignUpActivity.this, R.string.sign_last_name_ver_is_null, Toast.LENGTH_SHORT).show();
					edittextSignupLastNameInput.requestFocus();
				}else if(edittextSignupLastNameInput.getText().toString().trim().length() < 2){
					isVer = false;
					Toast.makeText(SignUpActivity.this, R.string.sign_last_name_ver_min, Toast.LENGTH_SHORT).show();
					edittextSignupLastNameInput.requestFocus();
				}else if(TextUtils.isEmpty(edittextSignupFirstNameInput.getText().toString().trim())){
					isVer = false;
					Toast.makeText(SignUpActivity.this, R.string.sign_first_name_ver_is_null, Toast.LENGTH_SHORT).show();
					edittextSignupFirstNameInput.requestFocus();
				}else if(edittextSignupFirstNameInput.getText().toString().trim().length() < 2){
					isVer = false;
					Toast.makeText(SignUpActivity.this, R.string.sign_first_name_ver_min, Toast.LENGTH_SHORT).show();
					edittextSignupFirstNameInput.requestFocus();
				}else if(TextUtils.isEmpty(edittextSignupCountryInput.getText().toString().trim())){
					isVer = false;
					Toast.makeText(SignUpActivity.this, R.string.sign_country_ver_is_null, Toast.LENGTH_SHORT).show();
					edittextSignupCountryInput.requestFocus();
				}else if(edittextSignupCountryInput.getText().toString().trim().length() < 2){
					isVer = false;
					Toast.makeText(SignUpActivity.this, R.string.sign_country_ver_min, Toast.LENGTH_SHORT).show();
					edittextSignupCountryInput.requestFocus();
				}

				// The spinner is created before the request and stays up until a callback
				// dismisses it or the activity pauses.
				if (isVer) {
					mProgress = new SafeProgressDialog(SignUpActivity.this);
					mProgress.setProgressStyle(SafeProgressDialog.STYLE_SPINNER);
					mProgress.setMessage(getResources().getText(R.string.progress_loading));
					mProgress.setCancelable(false);
					mProgress.show();

					userSignUp();
				}
			}
			
		});
	}

	private void findViews() {
		edittextSignupAccountInput = (CustomEditText) findViewById(R.id.edittext_signup_account_input);
		edittextSignupPasswordInput = (CustomEditText) findViewById(R.id.edittext_signup_password_input);
		edittextSignupConfirmPasswordInput = (CustomEditText) findViewById(R.id.edittext_signup_confirm_password_input);
		edittextSignupLastNameInput = (CustomEditText) findViewById(R.id.edittext_signup_last_name_input);
		edittextSignupFirstNameInput = (CustomEditText) findViewById(R.id.edittext_signup_first_name_input);
		edittextSignupCountryInput = (CustomEditText) findViewById(R.id.edittext_signup_country_input);
		buttonSignup = (CustomButton) findViewById(R.id.button_signup);
	}
	/**
	 * The email is sent trimmed, as the checks above read it. The other values are sent untrimmed,
	 * and the password as typed, because login sends it as typed too.
	 */
	public void userSignUp() {
		String email = edittextSignupAccountInput.getText().toString().trim();
		String password = edittextSignupPasswordInput.getText().toString();
		String firstName = edittextSignupFirstNameInput.getText().toString();
		String lastName = edittextSignupLastNameInput.getText().toString();
		String country = edittextSignupCountryInput.getText().toString();

		// Both callbacks capture `this`, so the success path can start `LoginActivity` from this
		// activity and finish it.
		AccountManager.getInstance().signUp(this,email,password,firstName,lastName,country,result -> {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hiding the keyboard, dismissing the spinner, the success toast and the move to
				// login all sit in the non-null branch. When the service is null, only a log line
				// is written.
				if (null == imm) {
					Crashlytics.log("imm == null");
				} else {
					imm.hideSoftInputFromWindow(edittextSignupAccountInput.getWindowToken(), 0);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 保持鍵盤隱藏狀態
					mProgress.dismiss();
					String aMsg = getString(R.string.sign_success);
					Toast.makeText(getApplicationContext(), aMsg, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
					// Finishing removes this screen, so Back from login does not return to the
					// filled-in form.
					finish();
				}
			}, error ->{
				mProgress.dismiss();
				// The toast text comes directly from the error object, not from a string resource.
				Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
           });
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes a spinner that is still showing when the screen loses focus during a pending
		// sign-up request.
		if (null != mProgress && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

}
