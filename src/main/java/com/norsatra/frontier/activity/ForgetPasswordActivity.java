/*
 * Requests a password reset for an account email address. The send button validates the field,
 * shows a non-cancelable spinner and calls resetPassword, which hands the address to
 * AccountManager.forgotPassword. Its success callback moves on to ResetPasswordWithCodeActivity;
 * its error callback reports the message and leaves the form. onPause dismisses any spinner still
 * showing.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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

public class ForgetPasswordActivity extends Activity{

	private CustomEditText edittextForgetPasswordAccountInput;

	private CustomButton buttonForgetPasswordSend;

	private SafeProgressDialog mProgress;

	@Override
	public void onCreate( Bundle savedInstanceState ){

		super.onCreate(savedInstanceState);

		Util.displayStatusBar(this.getWindow());

		setContentView(R.layout.forget_password);

		Crashlytics.log("enter ForgetPasswordActivity");
		Crashlytics.setString("now screen", "ForgetPasswordActivity");
		Answers.getInstance().logContentView(new ContentViewEvent().putContentName("ForgetPasswordActivity"));

		this.findViews();
		this.setViewListener();
	}

	private void setViewListener() {
		buttonForgetPasswordSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: a blank field reports the empty-account message, otherwise
				// a non-email reports the format message. Either way focus returns to the field
				// and no request is sent.
				boolean isVer = true;
				if (TextUtils.isEmpty(edittextForgetPasswordAccountInput.getText().toString().trim())) {
					isVer = false;
					Toast.makeText(ForgetPasswordActivity.this, R.string.sign_account_ver_is_null, Toast.LENGTH_SHORT).show();
					edittextForgetPasswordAccountInput.requestFocus();
				} else if (!EmailChecker.Companion.isEmail(edittextForgetPasswordAccountInput.getText().toString().trim())) {
					isVer = false;
					Toast.makeText(ForgetPasswordActivity.this, R.string.sign_account_ver_is_not_email, Toast.LENGTH_SHORT).show();
					edittextForgetPasswordAccountInput.requestFocus();
				}
				if (isVer) {
					mProgress = new SafeProgressDialog(ForgetPasswordActivity.this);
					mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgress.setMessage(getResources().getText(R.string.progress_loading));
					mProgress.setCancelable(false);
					mProgress.show();
					// The spinner must exist before this call, since both callbacks dismiss
					// mProgress.
					resetPassword();
				}

			}
		});
	}

	private void findViews() {
		edittextForgetPasswordAccountInput = (CustomEditText) findViewById(R.id.edittext_forget_password_account_input);
		buttonForgetPasswordSend = (CustomButton) findViewById(R.id.button_forget_password_send);
	}

	private void resetPassword(){
		String em = edittextForgetPasswordAccountInput.getText().toString().trim();
		AccountManager.getInstance().forgotPassword(this, em, obj -> {
			mProgress.dismiss();
			Toast.makeText(this, R.string.forgot_success, Toast.LENGTH_LONG).show();

			// Clears the login screen's static flag before opening the code-entry screen, so that
			// flow starts unconfirmed; finish removes this form from the back stack.
			LoginActivity.resetPasswordWithTokenConfirmed = false;
			Intent intent = new Intent(this, ResetPasswordWithCodeActivity.class);
			startActivity(intent);
			finish();
		}, aylaError -> {
			// On failure the form stays open with its text, so the address can be corrected and
			// sent again.
			mProgress.dismiss();
			Toast.makeText(this, aylaError.getMessage(), Toast.LENGTH_SHORT).show();
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mProgress != null && mProgress.isShowing())
		{
			mProgress.dismiss();
		}
	}

}
