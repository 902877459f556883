/*
 * Scans for nearby device access points and lets the user pick one to configure. Each time the
 * screen resumes, it checks for coarse location permission. If permission is granted, it posts
 * message 0 to ScanDeviceHandler after 100 ms, and the handler calls scanDevice. scanDevice shows
 * a blocking loading dialog and asks SetupManager for access points. The scan callback closes the
 * dialog, refills the shared scanResults list, updates the count label and refreshes the
 * horizontal list adapter. Tapping an item opens DeviceAPSettingActivity with that network's SSID.
 */
package com.norsatra.frontier.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.ViewHolder;
import com.norsatra.frontier.moudle.Device;
import com.norsatra.frontier.view.CustomTextView;
import com.norsatra.frontier.view.HorizontalListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import tw.rendalia.norsatra.SetupManager;

public class SearchActivity extends FragmentActivity {
    private static final String TAG = "SearchActivity";
    private static final int REQUEST_LOCATION = 0;
    public static List<Device> listSelect = new ArrayList<>();
    static int lastSetupStep;

    /**
     * The adapter reads this list directly, so every change to it must be followed by
     * notifyDataSetChanged before the list view redraws.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    private DeviceListAdapter deviceListAdapter;
    /**
     * Message what 0 means "start a scan"; onResume posts it and onStop removes it.
     */
    private final Handler scanDeviceHandler = new ScanDeviceHandler(this);

    private HorizontalListView deviceListView;
    private ImageButton backImageButton;
    private TextView countTextView;
    /**
     * Holds the single loading dialog currently shown, or null when none is open.
     */
    AlertDialog loadingAlert = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.displayStatusBar(getWindow());
        setContentView(R.layout.search);
        Crashlytics.log("enter SearchActivity");
        Crashlytics.setString("now screen", "SearchActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("SearchActivity"));
        // Views must be looked up before the listener and adapter are attached, since both use
        // these fields.
        findViewsById();
        setOnListener();
        deviceListAdapter = new DeviceListAdapter(this);
        deviceListView.setAdapter(deviceListAdapter);
        // The list is still empty here, so this hides the count label until the first scan
        // returns.
        showCount(scanResults);
    }

    private void scanDevice() {
        // On API 10 and below, the AsyncTask class is loaded by name first; if the class is not
        // found, the error is only printed and the scan still starts.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The dialog is opened before the scan starts so that the callback's dismissLoading has a
        // dialog to close.
        showLoading();
        startSetup();
    }


    public void startSetup() {
        // An exception from starting the scan closes the loading dialog and shows its message.
        try {
            mdaReturnHostScanForNewDevices();
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    private void mdaReturnHostScanForNewDevices() {
        Log.d(TAG, "mdaReturnHostScanForNewDevices");
        scanResults.clear();
        // The callback is a Kotlin function type, which is why it must return Unit.INSTANCE.
        SetupManager.getInstance().scanForDeviceAccessPoints(this, (list, error) -> {
            Log.d(TAG, "scanForDeviceAccessPoints return");
            dismissLoading();
            // Clearing again makes each scan replace the previous results instead of appending. An
            // error is shown as a toast, but a non-null list is still used. With a null list, the
            // list stays empty and the count is hidden.
            scanResults.clear();
            if (error != null) {
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
            if (list != null) {
                Collections.addAll(scanResults, list);
            }
            showCount(scanResults);
            deviceListAdapter.notifyDataSetChanged();
            return Unit.INSTANCE;
        });
    }


    private void findViewsById() {
        deviceListView = (HorizontalListView) findViewById(R.id.device_list_view);
        backImageButton = (ImageButton) findViewById(R.id.back_image_button);
        countTextView = (TextView) findViewById(R.id.count_text_view);

    }

    private void setOnListener() {
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void showCount(List<ScanResult> scanResults) {
        // For example, three results make the label visible with the text "3". Locale.US keeps the
        // digits in ASCII whatever the device language.
        if (scanResults.size() > 0) {
            countTextView.setVisibility(View.VISIBLE);
            countTextView.setText(String.format(Locale.US, "%d",
                    scanResults.size()));
        } else if (scanResults.size() == 0) {
            // INVISIBLE hides the label but keeps its layout space, so the screen does not shift
            // when results arrive.
            countTextView.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Instead of the default back behaviour, this always goes to DeviceActivity and finishes this
     * screen. The back button and the rationale dialog's NO button use the same path.
     */
    public void onBackPressed() {
        Intent intent = new Intent(SearchActivity.this, DeviceActivity.class);
        startActivity(intent);
        finish();
    }

    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The check prevents a second scan from being queued when onResume runs again before
            // the pending message fires.
            if (!scanDeviceHandler.hasMessages(0)) {
                scanDeviceHandler.sendEmptyMessageDelayed(0, 100);
            }
        } else {
            Log.d(TAG, "no location permission");
            Crashlytics.log("no location permission");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //at least Android 6
                Log.d(TAG, "SDK >= M");
                // When the system says a rationale should be shown, the user sees an explanation
                // first. OK requests the permission, and NO leaves through onBackPressed.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    new AlertDialog.Builder(this)
                            .setMessage("We need location permission for finding devices.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //at least Android 6
                                        requestPermissions(
                                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                REQUEST_LOCATION);
                                    }
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onBackPressed();
                                }
                            }).show();
                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_LOCATION);
                }
            } else {
                Log.d(TAG, "SDK < M");
                // Before Android 6, the compat helper is used because Activity.requestPermissions
                // does not exist on those versions.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This cancels only a scan that has not started yet; a scan already running still delivers
        // its callback.
        if (scanDeviceHandler.hasMessages(0)) {
            scanDeviceHandler.removeMessages(0);
        }
    }


    /**
     * Has no data of its own; its count and items come straight from the enclosing activity's
     * scanResults.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater = null;

        DeviceListAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public ScanResult getItem(int position) {
            return scanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across rescans.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is built, and the child views are looked up again, on every call,
            // whether or not convertView was recycled.
            final ViewHolder viewHolder = new ViewHolder();

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.device_list_item, parent, false);
            }

            viewHolder.deviceImageView = (ImageButton) convertView.findViewById(R.id.device_image_view);
            viewHolder.deviceNameCustomTextView = (CustomTextView) convertView.findViewById(R.id.device_name_text_view);

            convertView.setTag(viewHolder);
            final ScanResult scanResult = getItem(position);

            viewHolder.deviceImageView.setBackgroundResource(R.drawable.device_home_search_selector);

            String deviceName = getSuitableDisplayName(scanResult.SSID);
            viewHolder.deviceNameCustomTextView.setText(deviceName);

            // The clicked SSID is passed as the TARGET_SSID extra, and this screen is finished so
            // back does not return to the stale scan.
            viewHolder.deviceImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "deviceImageView on click");
                    Intent intent = new Intent();
                    intent.setClass(SearchActivity.this, DeviceAPSettingActivity.class);
                    intent.putExtra("TARGET_SSID",scanResult.SSID);
                    startActivity(intent);
                    finish();
                }
            });
            return convertView;
        }

        private String getSuitableDisplayName(String deviceName) {
            Log.d(TAG, "getSuitableDisplayName: " + deviceName + ", len: " + deviceName.length());
            // Only the last 18 characters are kept. For example, a 25-character SSID becomes "..."
            // plus characters 7 to 24, which is 21 characters in all. An SSID of exactly 18
            // characters is shown unchanged.
            return (deviceName.length() > 18)? "..." + deviceName.substring(deviceName.length() - 18) : deviceName;
        }
    }

    private void showLoading() {
        showLoading("Loading...");
    }

    private void showLoading(String message) {
        // Any open dialog is closed first, so at most one loading dialog exists at a time.
        if (loadingAlert != null) {
            dismissLoading();
        }
        // A non-cancelable dialog blocks the screen until dismissLoading is called from the scan
        // callback or the error path.
        loadingAlert = new AlertDialog.Builder(this).setMessage(message).setCancelable
                (false).show();
    }

    private void dismissLoading() {
        if (loadingAlert != null) {
            loadingAlert.dismiss();
            // Clearing the field makes repeated calls harmless and lets showLoading tell that
            // nothing is open.
            loadingAlert = null;
        }
    }

    /**
     * Being static and holding only a weak reference, a pending message does not keep a finished
     * activity alive.
     */
    static class ScanDeviceHandler extends Handler {
        private static final String TAG = "ScanDeviceHandler";
        private WeakReference<SearchActivity> activityReference;

        ScanDeviceHandler(SearchActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message message) {
            Log.d(TAG, "handle scan device handler");
            // If the activity has already been collected, the message is dropped and no scan
            // starts.
            if(activityReference.get() == null) {
                Log.d(TAG, "SearchActivity not exist");
                return;
            }
            activityReference.get().scanDevice();
        }
    }
}
