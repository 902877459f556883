/*
 * Lets the user pick one of fifteen calibration steps for the current device and write it back.
 * onCreate reads the temperature and current step from the launching intent, labels the scale in
 * Celsius or Fahrenheit, and preselects the current step with performClick, which goes through the
 * same SetUpOnClickListener a user tap does. Each click resets every cell with setDefault,
 * highlights the chosen one with setSelect and stores its number in textIndex. Confirm shows a
 * blocking spinner and posts device2 to a Handler, which calls setProperty with the calibration
 * key and textIndex. Success closes the screen; failure shows a toast and keeps it open.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.Constants;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.util.NorsaTraDevice;
import com.norsatra.frontier.view.CustomTextView;
import com.norsatra.frontier.view.SafeProgressDialog;

public class SetUpActivity extends Activity
{
	/**
	 * Spinner shown while the calibration write is pending; a new one is created on each confirm
	 * and dismissed by the result callbacks or by onPause.
	 */
	private SafeProgressDialog mProgress;
	private ImageButton cancelImageButton;//取消按钮
	private ImageButton confirmImageButton;//确认按钮
	private CustomTextView startTempTextView;//左边的温度
	private CustomTextView endTempTextView;//右边的温度
	private CustomTextView setUP1;
	private CustomTextView setUP2;
	private CustomTextView setUP3;
	private CustomTextView setUP4;
	private CustomTextView setUP5;
	private CustomTextView setUP6;
	private CustomTextView setUP7;
	private CustomTextView setUP8;
	private CustomTextView setUP9;
	private CustomTextView setUP10;
	private CustomTextView setUP11;
	private CustomTextView setUP12;
	private CustomTextView setUP13;
	private CustomTextView setUP14;
	private CustomTextView setUP15;
	/**
	 * Defaults to Celsius; onCreate replaces it with the intent's isCelsius extra, which also
	 * defaults to true, and it decides both the fixed labels and the half-step texts shown on
	 * selection.
	 */
	private boolean isCelsius = true;
	private String deviceName;
	private String startTemp;
	private String endTemp;
	/**
	 * Device state holding the current step; read only when setUpValue is null.
	 */
	private String calibrationState;
	/**
	 * Decimal step number passed along by the caller; when present it takes priority over
	 * calibrationState.
	 */
	private String setUpValue;
	private MyApplication myApplication;
	//当前的索引
	private int textIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.displayStatusBar(getWindow());
		setContentView(R.layout.set_up);

		Crashlytics.log("enter SetUpActivity");
		Crashlytics.setString("now screen", "SetUpActivity");
		Answers.getInstance().logContentView(new ContentViewEvent().putContentName("SetUpActivity"));

		// Everything below depends on device2; without it the layout is shown but no view is bound
		// or wired.
		myApplication = (MyApplication) getApplication();
		// 获取值
		if (myApplication.device2 != null)
		{
			Intent intent = getIntent();
			deviceName = intent.getStringExtra("deviceName");
			startTemp = intent.getStringExtra("startTemp");
			endTemp = intent.getStringExtra("endTemp");
			calibrationState = intent.getStringExtra("calibrationState");
			setUpValue = intent.getStringExtra("setUpValue");
			isCelsius = intent.getBooleanExtra("isCelsius", true);

			// Both temperature strings must be non-empty before views are looked up and listeners
			// attached; otherwise the view fields stay null and the buttons do nothing.
			if (!TextUtils.isEmpty(startTemp) && !TextUtils.isEmpty(endTemp))
			{
				findViewsById();
				setOnListener();

				// The integer part of the temperature; in Celsius the right-hand view appends a
				// dot, the fractional part and the unit, so the two views read as one number.
				startTempTextView.setText(Util.hex2decimal(startTemp) + "");
				int index;// 表示哪个档
				if (isCelsius)
				{
					endTempTextView.setText("."
							+ Util.hex2decimal(endTemp) + "℃");
					// Even cells carry fixed whole-number labels that setDefault never clears, one
					// degree per two cells in Celsius, with cell 8 at 0.
					setUP2.setText("-3");
					setUP4.setText("-2");
					setUP6.setText("-1");
					setUP8.setText("0");
					setUP10.setText("1");
					setUP12.setText("2");
					setUP14.setText("3");
				}
				else
				{
					endTempTextView.setText("℉");
					// Fahrenheit labels double the Celsius ones, so cell 2 reads -6 and cell 14
					// reads 6.
					setUP2.setText("-6");
					setUP4.setText("-4");
					setUP6.setText("-2");
					setUP8.setText("0");
					setUP10.setText("2");
					setUP12.setText("4");
					setUP14.setText("6");
				}
				// The step handed over by the caller wins; only without it is the device state
				// converted.
				if (setUpValue != null)
				{
					index = Integer.parseInt(setUpValue);
				}
				else
				{
					index = Util.hex2decimal(calibrationState);
				}
				// Clicking the matching cell in code both highlights it and sets textIndex; an
				// index outside 1 to 15 selects nothing, leaving textIndex at 0, which confirm
				// would then send.
				if (index == 1)
				{
					setUP1.performClick();
				}
				else if (index == 2)
				{
					setUP2.performClick();
				}
				else if (index == 3)
				{
					setUP3.performClick();
				}
				else if (index == 4)
				{
					setUP4.performClick();
				}
				else if (index == 5)
				{
					setUP5.performClick();
				}
				else if (index == 6)
				{
					setUP6.performClick();
				}
				else if (index == 7)
				{
					setUP7.performClick();
				}
				else if (index == 8)
				{
					setUP8.performClick();
				}
				else if (index == 9)
				{
					setUP9.performClick();
				}
				else if (index == 10)
				{
					setUP10.performClick();
				}
				else if (index == 11)
				{
					setUP11.performClick();
				}
				else if (index == 12)
				{
					setUP12.performClick();
				}
				else if (index == 13)
				{
					setUP13.performClick();
				}
				else if (index == 14)
				{
					setUP14.performClick();
				}
				else if (index == 15)
				{
					setUP15.performClick();
				}
			}
		}
	}

	/**
	 * Must run before setOnListener and before any text is set, since both use these fields.
	 */
	private void findViewsById()
	{
		cancelImageButton = (ImageButton) findViewById(R.id.cancel_image_button);
		confirmImageButton = (ImageButton) findViewById(R.id.confirm_image_button);

		startTempTextView = (CustomTextView) findViewById(R.id.start_temp_text_view);
		endTempTextView = (CustomTextView) findViewById(R.id.end_temp_text_view);

		setUP1 = (CustomTextView) findViewById(R.id.set_up_1_text_view);
		setUP2 = (CustomTextView) findViewById(R.id.set_up_2_text_view);
		setUP3 = (CustomTextView) findViewById(R.id.set_up_3_text_view);
		setUP4 = (CustomTextView) findViewById(R.id.set_up_4_text_view);
		setUP5 = (CustomTextView) findViewById(R.id.set_up_5_text_view);
		setUP6 = (CustomTextView) findViewById(R.id.set_up_6_text_view);
		setUP7 = (CustomTextView) findViewById(R.id.set_up_7_text_view);
		setUP8 = (CustomTextView) findViewById(R.id.set_up_8_text_view);
		setUP9 = (CustomTextView) findViewById(R.id.set_up_9_text_view);
		setUP10 = (CustomTextView) findViewById(R.id.set_up_10_text_view);
		setUP11 = (CustomTextView) findViewById(R.id.set_up_11_text_view);
		setUP12 = (CustomTextView) findViewById(R.id.set_up_12_text_view);

		setUP13 = (CustomTextView) findViewById(R.id.set_up_13_text_view);
		setUP14 = (CustomTextView) findViewById(R.id.set_up_14_text_view);
		setUP15 = (CustomTextView) findViewById(R.id.set_up_15_text_view);
	}

	private void setOnListener()
	{
		cancelImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		confirmImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Creating the dialog on each click replaces any earlier one; setCancelable(false)
				// keeps the user from dismissing it before the write returns.
				mProgress = new SafeProgressDialog(SetUpActivity.this);
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.setMessage(getResources().getText(R.string.load));
				mProgress.setCancelable(false);
				mProgress.show();
				// The property name goes into a field because the handler message only carries the
				// device; updatedevice_getproperties reads it later.
				aylaCallParams = Constants.DEVICE_PROPERTIES_KEY_SET_CALIBRATION;
				// Posting to the Handler runs the write on a later turn of the main loop, after
				// the dialog is shown; handleMessage does not check the what value 1.
				Message message = h_updatedevice_getproperties
						.obtainMessage(1, myApplication.device2);
				h_updatedevice_getproperties.sendMessage(message);
			}
		});

		// Each listener carries its own cell number, the same 1 to 15 numbering onCreate reads
		// from the intent or device state.
		setUP1.setOnClickListener(new SetUpOnClickListener(1));
		setUP2.setOnClickListener(new SetUpOnClickListener(2));
		setUP3.setOnClickListener(new SetUpOnClickListener(3));
		setUP4.setOnClickListener(new SetUpOnClickListener(4));
		setUP5.setOnClickListener(new SetUpOnClickListener(5));
		setUP6.setOnClickListener(new SetUpOnClickListener(6));
		setUP7.setOnClickListener(new SetUpOnClickListener(7));
		setUP8.setOnClickListener(new SetUpOnClickListener(8));
		setUP9.setOnClickListener(new SetUpOnClickListener(9));
		setUP10.setOnClickListener(new SetUpOnClickListener(10));
		setUP11.setOnClickListener(new SetUpOnClickListener(11));
		setUP12.setOnClickListener(new SetUpOnClickListener(12));
		setUP13.setOnClickListener(new SetUpOnClickListener(13));
		setUP14.setOnClickListener(new SetUpOnClickListener(14));
		setUP15.setOnClickListener(new SetUpOnClickListener(15));
	}

	/**
	 * Marks one cell as chosen with the selected text colour and a white background; it does not
	 * unmark the others, so callers reset with setDefault first.
	 */
	private void setSelect(CustomTextView view)
	{
		int textColor = R.color.temp_selected;
		int backgroundColor = R.drawable.white;
		view.setTextColor(SetUpActivity.this.getResources().getColor(
				textColor));
		view.setBackgroundResource(backgroundColor);
	}

	/**
	 * Returns every cell to white text on the digit background and sets only the odd cells back to
	 * a dot; the even cells keep the labels set in onCreate.
	 */
	private void setDefault()
	{
		int textColor = R.color.white;
		int backgroundColor = R.color.temp_digit;
		setUP1.setTextColor(getResources().getColor(textColor));
		setUP1.setBackgroundResource(backgroundColor);
		setUP1.setText(".");
		setUP2.setTextColor(getResources().getColor(textColor));
		setUP2.setBackgroundResource(backgroundColor);
		setUP3.setTextColor(getResources().getColor(textColor));
		setUP3.setBackgroundResource(backgroundColor);
		setUP3.setText(".");
		setUP4.setTextColor(getResources().getColor(textColor));
		setUP4.setBackgroundResource(backgroundColor);
		setUP5.setTextColor(getResources().getColor(textColor));
		setUP5.setBackgroundResource(backgroundColor);
		setUP5.setText(".");
		setUP6.setTextColor(getResources().getColor(textColor));
		setUP6.setBackgroundResource(backgroundColor);
		setUP7.setText(".");
		setUP7.setTextColor(getResources().getColor(textColor));
		setUP7.setBackgroundResource(backgroundColor);
		setUP8.setTextColor(getResources().getColor(textColor));
		setUP8.setBackgroundResource(backgroundColor);
		setUP9.setTextColor(getResources().getColor(textColor));
		setUP9.setBackgroundResource(backgroundColor);
		setUP9.setText(".");
		setUP10.setTextColor(getResources().getColor(textColor));
		setUP10.setBackgroundResource(backgroundColor);
		setUP11.setTextColor(getResources().getColor(textColor));
		setUP11.setBackgroundResource(backgroundColor);
		setUP11.setText(".");
		setUP12.setTextColor(getResources().getColor(textColor));
		setUP12.setBackgroundResource(backgroundColor);

		setUP13.setTextColor(getResources().getColor(textColor));
		setUP13.setBackgroundResource(backgroundColor);
		setUP13.setText(".");
		setUP14.setTextColor(getResources().getColor(textColor));
		setUP14.setBackgroundResource(backgroundColor);
		setUP15.setTextColor(getResources().getColor(textColor));
		setUP15.setBackgroundResource(backgroundColor);
		setUP15.setText(".");
	}

	/**
	 * Shared click handler for all fifteen cells; performClick from onCreate and real taps take
	 * the same path.
	 */
	private class SetUpOnClickListener implements View.OnClickListener
	{
		private int index;

		private SetUpOnClickListener(int i)
		{
			index = i;
		}

		public void onClick(View v)
		{
			// The stored number is what confirm later sends; clearing every cell first leaves
			// exactly one highlighted.
			textIndex = index;
			setDefault();
			// Odd cells show a half-step offset only while selected: in Celsius it is (index - 8)
			// / 2, so cell 1 gives -3.5, cell 9 gives 0.5 and cell 15 gives 3.5.
			if(isCelsius)
			{
				if (index == 1)
				{
					setSelect(setUP1);
					setUP1.setText("-3.5");
				}
				else if (index == 2)
				{
					setSelect(setUP2);
				}
				else if (index == 3)
				{
					setSelect(setUP3);
					setUP3.setText("-2.5");
				}
				else if (index == 4)
				{
					setSelect(setUP4);
				}
				else if (index == 5)
				{
					setSelect(setUP5);
					setUP5.setText("-1.5");
				}
				else if (index == 6)
				{
					setSelect(setUP6);
				}
				else if (index == 7)
				{
					setSelect(setUP7);
					setUP7.setText("-0.5");
				}
				else if (index == 8)
				{
					setSelect(setUP8);
				}
				else if (index == 9)
				{
					setSelect(setUP9);
					setUP9.setText("0.5");
				}
				else if (index == 10)
				{
					setSelect(setUP10);
				}
				else if (index == 11)
				{
					setSelect(setUP11);
					setUP11.setText("1.5");
				}
				else if (index == 12)
				{
					setSelect(setUP12);
				}
				else if (index == 13)
				{
					setSelect(setUP13);
					setUP13.setText("2.5");
				}
				else if (index == 14)
				{
					setSelect(setUP14);
				}
				else if (index == 15)
				{
					setSelect(setUP15);
					setUP15.setText("3.5");
				}
			}
			else
			{
				// In Fahrenheit the offset is index - 8, so cell 1 shows -7, cell 9 shows 1 and
				// cell 15 shows 7.
				if (index == 1)
				{
					setSelect(setUP1);
					setUP1.setText("-7");
				}
				else if (index == 2)
				{
					setSelect(setUP2);
				}
				else if (index == 3)
				{
					setSelect(setUP3);
					setUP3.setText("-5");
				}
				else if (index == 4)
				{
					setSelect(setUP4);
				}
				else if (index == 5)
				{
					setSelect(setUP5);
					setUP5.setText("-3");
				}
				else if (index == 6)
				{
					setSelect(setUP6);
				}
				else if (index == 7)
				{
					setSelect(setUP7);
					setUP7.setText("-1");
				}
				else if (index == 8)
				{
					setSelect(setUP8);
				}
				else if (index == 9)
				{
					setSelect(setUP9);
					setUP9.setText("1");
				}
				else if (index == 10)
				{
					setSelect(setUP10);
				}
				else if (index == 11)
				{
					setSelect(setUP11);
					setUP11.setText("3");
				}
				else if (index == 12)
				{
					setSelect(setUP12);
				}
				else if (index == 13)
				{
					setSelect(setUP13);
					setUP13.setText("5");
				}
				else if (index == 14)
				{
					setSelect(setUP14);
				}
				else if (index == 15)
				{
					setSelect(setUP15);
					setUP15.setText("7");
				}
			}
		}
	}

	/**
	 * Cancel also routes here, so the screen closes without writing anything.
	 */
	public void onBackPressed()
	{
		finish();
	}

	/**
	 * Property name for the pending write; empty until confirm sets it to the calibration key.
	 */
	private String aylaCallParams = "";

	/**
	 * Writes textIndex to the device under aylaCallParams; on success the spinner is dropped and
	 * the screen closes, on error the screen stays open with a toast so the user can choose again.
	 */
	private void updatedevice_getproperties(NorsaTraDevice appdevice)
	{
		appdevice.setProperty(aylaCallParams, textIndex,
				obj ->
				{
					// The dialog may already be gone if onPause ran while the request was pending,
					// hence the showing check.
					if (mProgress != null && mProgress.isShowing())
					{
						mProgress.dismiss();
					}
					finish();
				}, error ->
				{
					if (mProgress != null && mProgress.isShowing())
					{
						mProgress.dismiss();
					}
					Toast.makeText(SetUpActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
				});
	}

	/**
	 * Built with the no-argument constructor, it binds to the looper of the thread that creates
	 * the activity, so handleMessage runs there; msg.obj must be a NorsaTraDevice.
	 */
	private Handler h_updatedevice_getproperties = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			updatedevice_getproperties((NorsaTraDevice) msg.obj);
		}
	};

	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops the spinner when the screen leaves the foreground; nothing cancels the write, so
		// its callbacks can still run afterwards and call finish.
		if (mProgress != null && mProgress.isShowing())
		{
			mProgress.dismiss();
		}
	}
}
