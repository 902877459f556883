/*
 * Settings hub for the current device that forwards its launch data to the sub-screens. onCreate
 * copies six extras from the incoming intent into fields, then binds and wires the buttons only
 * when device2 is set. Each of the four feature buttons starts its screen with the same extras
 * through putExtra, and the share button is enabled only when device2 reports the user as owner.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

public class SettingActivity extends Activity
{
	private ImageButton editNameImageButton;
	private ImageButton setUpImageButton;
	private ImageButton conversionImageButton;
	private ImageButton shareImageButton;
	private ImageButton backImageButton;
	private String deviceName;
	private String startTemp;
	private String endTemp;
	private String calibrationState;
	private String setUpValue;
	/**
	 * Defaults to true when the extra is missing, the same default SetUpActivity uses.
	 */
	private boolean isCelsius;
	private MyApplication myApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.displayStatusBar(getWindow());
		setContentView(R.layout.setting);

		Crashlytics.log("enter SettingActivity");
		Crashlytics.setString("now screen", "SettingActivity");
		Answers.getInstance().logContentView(new ContentViewEvent().putContentName("SettingActivity"));

		Intent intent = getIntent();
		deviceName = intent.getStringExtra("deviceName");
		startTemp = intent.getStringExtra("startTemp");
		endTemp = intent.getStringExtra("endTemp");
		calibrationState = intent.getStringExtra("calibrationState");
		setUpValue = intent.getStringExtra("setUpValue");
		isCelsius = intent.getBooleanExtra("isCelsius", true);
		myApplication = (MyApplication) getApplication();
		// Without device2 no view is looked up or wired, so every button stays inert.
		if (myApplication.device2 != null)
		{
			findViewsById();
			setOnListener();
		}
	}

	private void findViewsById()
	{
		editNameImageButton = (ImageButton) findViewById(R.id.edit_name_image_button);
		setUpImageButton = (ImageButton) findViewById(R.id.set_up_image_button);
		conversionImageButton = (ImageButton) findViewById(R.id.conversion_image_button);
		shareImageButton = (ImageButton) findViewById(R.id.share_image_button);
		// Non-owners get the pressed artwork and a disabled button, so the share screen cannot be
		// opened from here.
		if (myApplication.device2.amOwner())
		{
			shareImageButton.setBackgroundResource(R.drawable.share);
			shareImageButton.setEnabled(true);
		}
		else
		{
			shareImageButton.setBackgroundResource(R.drawable.share_pressed);
			shareImageButton.setEnabled(false);
		}
		backImageButton = (ImageButton) findViewById(R.id.back_image_button);
	}

	private void setOnListener()
	{
		editNameImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SettingActivity.this,
						EditNameActivity.class);
				putExtra(intent);
				startActivity(intent);
			}
		});

		// Opens the calibration screen, which needs the start and end temperatures among these
		// extras or it wires nothing.
		setUpImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SettingActivity.this,
						SetUpActivity.class);
				putExtra(intent);
				startActivity(intent);
			}
		});

		conversionImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SettingActivity.this,
						ConversionActivity.class);
				putExtra(intent);
				startActivity(intent);
			}
		});

		shareImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SettingActivity.this,
						ShareActivity.class);
				putExtra(intent);
				startActivity(intent);
			}
		});

		backImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	/**
	 * Copies the fields back under the same keys they were read from, which are also the keys
	 * SetUpActivity reads; a null field is passed on as a null extra.
	 */
	private void putExtra(Intent intent)
	{
		intent.putExtra("deviceName", deviceName);
		intent.putExtra("startTemp", startTemp);
		intent.putExtra("endTemp", endTemp);
		intent.putExtra("calibrationState", calibrationState);
		intent.putExtra("setUpValue", setUpValue);
		intent.putExtra("isCelsius", isCelsius);
	}

	/**
	 * The back key and the back button both just close this screen.
	 */
	public void onBackPressed()
	{
		finish();
	}
}
