/*
 * Lists, adds and removes the users a device is shared with, using the device object held by the
 * application as `device2`. The activity fetches the share list when it is created and copies the
 * result into `sharedUserList`. That list is read by both the horizontal list adapter and the
 * count badge. Adding a share through the entry dialog, or confirming a delete after a long press,
 * calls the device and then fetches the whole list again. All three remote calls reuse the single
 * `mProgress` field for their spinner.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aylasdk.AylaShare;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.BuildConfig;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.ViewHolder;
import com.norsatra.frontier.util.AylaSystemUtils;
import com.norsatra.frontier.view.CustomTextView;
import com.norsatra.frontier.view.HorizontalListView;
import com.norsatra.frontier.view.SafeProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @description - 分享記錄的Activity
 *
 */
public class ShareActivity extends Activity {
	/**
	 * Cast from the application object in `onCreate`; its `device2` is the target of every share
	 * call.
	 */
	private MyApplication myApplication=null;

	// Interface
	private HorizontalListView shareListView;
	private TextView countTextView;
	private ImageButton backImageButton;
	private ImageView imageviewDeviceShareAdd;
	
	private SafeProgressDialog mProgress;
	private EditText nameEdit=null;
	
	private ShareListAdapter shareListAdapter;
	
	/**
	 * Holds the last fetched shares. The adapter reads it by position, so it is replaced in place
	 * with clear and addAll and never reassigned.
	 */
	private List<AylaShare> sharedUserList = new ArrayList<AylaShare>();
	private String deviceName;
	private String startTemp,endTemp;
	private String calibrationState;
	private String setUpValue;
	private boolean isCelsius;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.displayStatusBar(getWindow());
		setContentView(R.layout.share);
		Crashlytics.log("enter ShareActivity");
		Crashlytics.setString("now screen","ShareActivity");
		Answers.getInstance().logContentView(new ContentViewEvent().putContentName("ShareActivity"));
		
		myApplication=(MyApplication) getApplication();
		// Views, listeners and the adapter are set up only when a device is present. Without one,
		// the layout shows with no data and no handlers.
		if (null != myApplication.device2) {
			Intent intent = getIntent();
			deviceName=intent.getStringExtra("deviceName");
			startTemp=intent.getStringExtra("startTemp");
			endTemp=intent.getStringExtra("endTemp");
			calibrationState=intent.getStringExtra("calibrationState");
			setUpValue=intent.getStringExtra("setUpValue");
			isCelsius=intent.getBooleanExtra("isCelsius", true);
			
			findViewsById();
			setOnListener();
			shareListAdapter = new ShareListAdapter(this);
			shareListView.setAdapter(shareListAdapter);
			
			showCount(sharedUserList);
			
			// 長按後刪除所選到的holder，holder的名稱以username呈現在ListView
			shareListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					// The network check comes first, so offline users get a toast and the long
					// press is consumed without a dialog.
					if (AylaSystemUtils.networkIsReachable(ShareActivity.this) == false) {
						Toast.makeText(getApplicationContext(), R.string.device_delete_share_error, Toast.LENGTH_SHORT).show();
						return true;
					}
					final AylaShare aylaShare = sharedUserList.get(position);
					String message = getResources().getString(R.string.device_delete_share_message);
					// Returning false here leaves the long press unconsumed, and no dialog is
					// shown when the caller passed no device name.
					if (deviceName == null) {
						return false;
					}
					// The message resource takes two arguments, filled in order with the device
					// name and the e-mail of the pressed share.
					message = String.format(message, deviceName, aylaShare.getUserEmail());
					AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
					builder.setTitle(R.string.device_delete_share_title);
					builder.setMessage(message);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteDeviceShare(aylaShare);
						}
					});
					builder.setNegativeButton(R.string.dialog_cancel, null);
					Dialog dlg = builder.create();
					dlg.show();
					return true;
				}
			});
			getAndDisplayDeviceShares();
		}
	}

	/**
	 * Shows a non-cancelable spinner, then asks the device for its shares. On success the list,
	 * badge and adapter are refreshed together. A null result leaves the previous list untouched.
	 * On failure only a toast is shown.
	 */
	private void getAndDisplayDeviceShares() {
		          
		mProgress = new SafeProgressDialog(this);
		
		mProgress.setProgressStyle(SafeProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(getResources().getText(R.string.load));
		mProgress.setCancelable(false);
		mProgress.show();

		myApplication.device2.getShareList(shares ->{
			
			// The check guards against the dialog already being closed, for example by `onPause`,
			// before the reply arrives.
			if(mProgress!=null&&mProgress.isShowing()){
				mProgress.dismiss();
			}
			if (null != shares) {
				// Clearing before adding keeps a refetch from duplicating entries that are already
				// shown.
				sharedUserList.clear();
				sharedUserList.addAll(shares);
				showCount(sharedUserList);
				shareListAdapter.notifyDataSetChanged();
			}
		}, error ->{
			if(mProgress!=null&&mProgress.isShowing()){
				mProgress.dismiss();
			}
			Toast.makeText(getApplicationContext(), R.string.device_get_shares_fail,Toast.LENGTH_SHORT).show();
		});
	}
	
	private void findViewsById() {
		shareListView = (HorizontalListView) findViewById(R.id.share_list_view);
		backImageButton = (ImageButton) findViewById(R.id.back_image_button);
		imageviewDeviceShareAdd = (ImageView) findViewById(R.id.imageview_device_share_add);
		countTextView = (TextView) findViewById(R.id.count_text_view);
	}
	
	private void setOnListener() {
		imageviewDeviceShareAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new layout is inflated on each tap, and `nameEdit` is repointed to its field.
				// `dismissKeyboard` later reads that field.
				View view = getLayoutInflater().inflate(R.layout.device_share_edit, null);
				nameEdit = (EditText) view.findViewById(R.id.nameEdit);
				// atmoz 版本使用版面內的確認/取消按鈕
				if(BuildConfig.APPLICATION_ID.contains("atmoz")){
					AlertDialog dialog=new AlertDialog.Builder(ShareActivity.this)
							.setView(view)
							.show();
					view.findViewById(R.id.cancel_image_button).setOnClickListener(button -> {
						dialog.cancel();
					});
					view.findViewById(R.id.confirm_image_button).setOnClickListener(button -> {
						// The dialog is closed before the text is read. The inflated view is still
						// referenced here, so `nameEdit` keeps its content.
						dialog.cancel();
						String emailStr = nameEdit.getText().toString();
						if (!TextUtils.isEmpty(emailStr)) {
							// Close keyboard
							dismissKeyboard();
							// Do share and reload share list
							addDeviceShare(emailStr,"write");
						} else {
							Toast.makeText(getApplicationContext(),R.string.device_share_input_null, Toast.LENGTH_SHORT).show();
						}
					});
				}else {
					new AlertDialog.Builder(ShareActivity.this)
							.setTitle(R.string.device_share_title)
							.setView(view)
							.setNegativeButton(R.string.dialog_cancel, null)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									String emailStr = nameEdit.getText().toString();
									if (!TextUtils.isEmpty(emailStr)) {
										// Close keyboard
										dismissKeyboard();
										// Do share and reload share list
										addDeviceShare(emailStr,"write");
									} else {
										Toast.makeText(getApplicationContext(),R.string.device_share_input_null, Toast.LENGTH_SHORT).show();
									}
								}
							})
							.show();
				}
			}
		});
		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * For 3 shares the badge shows "3". For an empty list it becomes INVISIBLE, so it keeps its
	 * layout space instead of collapsing.
	 */
	private void showCount(List<AylaShare> shareList) {
		if (shareList.size() > 0) {
			countTextView.setVisibility(View.VISIBLE);
			countTextView.setText("" + shareList.size());
		} else if (shareList.size() == 0) {
			countTextView.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * Every caller in this class passes "write" as the permission. On success the list is fetched
	 * again, and that fetch replaces `mProgress` with a new spinner.
	 */
	private void addDeviceShare(String emailAddress,String permissions) {
			
		mProgress = new SafeProgressDialog(this);
			
		mProgress.setProgressStyle(SafeProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(getResources().getText(R.string.load));
		mProgress.setCancelable(false);
		mProgress.show();

		myApplication.device2.shareWith(emailAddress , permissions,obj ->{
			
			if(mProgress!=null&&mProgress.isShowing()){
				mProgress.dismiss();
			}
			
			Toast.makeText(getApplicationContext(), R.string.device_share_success,Toast.LENGTH_SHORT).show();
			
			getAndDisplayDeviceShares();
			
		}, error ->{
			if(mProgress!=null&&mProgress.isShowing()){
				mProgress.dismiss();
			}
			Toast.makeText(this, R.string.device_shares_fail, Toast.LENGTH_SHORT).show();
		});
	}
	
	/**
	 * Deletes by the share's id rather than by e-mail, then reloads the full list so positions in
	 * `sharedUserList` match the server again.
	 */
	private void deleteDeviceShare(AylaShare aylaShare) {

		mProgress = new SafeProgressDialog(this);
		
		mProgress.setProgressStyle(SafeProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(getResources().getText(R.string.load));
		mProgress.setCancelable(false);
		mProgress.show();

		myApplication.device2.deleteShare(aylaShare.getId() , obj ->{
				if(mProgress!=null&&mProgress.isShowing()){
					mProgress.dismiss();
				}
				Toast.makeText(getApplicationContext(), R.string.device_delete_share_success,Toast.LENGTH_SHORT).show();
				// Reload share list
				getAndDisplayDeviceShares();

		}, error ->{
			if(mProgress!=null&&mProgress.isShowing()){
				mProgress.dismiss();
			}
			Toast.makeText(getApplicationContext(), R.string.device_delete_shares_fail,Toast.LENGTH_SHORT).show();
		});

	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	/**
	 * Relies on `nameEdit` having been set by the add dialog, and is only called from that
	 * dialog's confirm handlers.
	 */
	private void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 保持鍵盤隱藏狀態
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any spinner left from a pending call. When that call's callback runs, its own
		// `isShowing` check skips a second dismiss.
		if (null != mProgress && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}
	
	/**
	 * Adapter over the shared `sharedUserList`; it keeps no copy, so `notifyDataSetChanged` is
	 * enough after the list changes.
	 */
	private class ShareListAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = null;

		public ShareListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return sharedUserList.size();
		}

		@Override
		public String getItem(int position) {
			return sharedUserList.get(position).getUserEmail();
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, matching how the long-press handler indexes
			// `sharedUserList`.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// `holder` starts null, so the first branch runs on every call. A given row view is
			// reused, but a new holder is looked up and tagged onto it each time.
			ViewHolder holder = null;
			if (null == holder) {
				holder = new ViewHolder();

				if (null == view) {
					view = layoutInflater.inflate(R.layout.device_share_item, null);
				}

				holder.deviceNameCustomTextView = (CustomTextView) view.findViewById(R.id.user_name_text_view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			String userName = getItem(position);
			holder.deviceNameCustomTextView.setText(userName);
			return view;
		}
	}
	
}
