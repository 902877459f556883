/*
 * Shows the signed-in user's devices as a horizontal list of house tiles and keeps that list
 * fresh. getDeviceFromAyla fetches the list through DeviceManager, then rebuilds
 * norsaTraDeviceList and the application's dsn map on the UI thread. It runs at startup, on
 * resume, when the title is tapped, on the periodic mTimer and on the one-shot refreshTimer. In
 * each tile a tap opens MainActivity for that device, while dragging it onto the trash icon asks
 * to unregister it. TouchEventHandler relays delayed messages for back-press exit, long-press,
 * count refresh and timeout back onto the activity.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaProperty;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.CommandManager;
import com.norsatra.frontier.Constants;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.ViewHolder;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.util.DeviceManager;
import com.norsatra.frontier.util.NorsaTraDevice;
import com.norsatra.frontier.view.CustomTextView;
import com.norsatra.frontier.view.HorizontalListView;
import com.norsatra.frontier.view.SafeProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.rendalia.norsatra.SetClockHelper;

/**
 * @title Device Activity
 * @description List user's device and provide function to add and delete device
 */
public class DeviceActivity extends Activity {

    /**
     * Delay before the first periodic fetch in timerTask, and the starting value of the polling
     * period.
     */
    private static final int TIMER_DELAY = 30000;
    private static final String LOG_TAG = "DeviceActivity";
    /**
     * Boxed Integers used both as Handler message codes and as times and sizes; they unbox when
     * compared with msg.what or passed as delays. HANDLER_DELAYED_TIME is the back-press window
     * and LONG_PRESS_TIME the hold time, both 2000 ms; TOUCH_SLOP is the 100 px movement that
     * turns a press into a drag.
     */
    private static final Integer HANDLER_EXIST = 0, REQUEST_ENABLE_BT = 1,
            HANDLER_UPDATE = 2, HANDLER_TIME_OUT = 3, HANDLER_LONG_PRESS = 4,
            HANDLER_DELAYED_TIME = 2000, CONNECT_TIME_OUT = 40000, PAGE_COUNT = 5, TOUCH_SLOP = 100, LONG_PRESS_TIME = 2000;
    public static final String DEFAULT_NAME = "TH-1252";
    /**
     * Static, so the period chosen by adjustingPollingIntervalByDeviceNumbers outlives this
     * instance. timerTask reads it only when it schedules.
     */
    private static int PollingDeviceListIntervalMs = TIMER_DELAY;
    private ImageView trashImageView;
    private CustomTextView versionCustomTextView;
    private TextView countTextView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private ChooseDeviceListAdapter chooseDeviceListAdapter;
    private HorizontalListView chooseDeviceListView;
    private ImageView imageviewDeviceListAdd, imageLogout;
    private boolean isSearch = true, mScanning = true;
    private String defPassword, password;
    private Boolean isReadStatus = false, isExist = false,
            isReceive = false, isInDelete = false,
            isUpdate = true;
    SharedPreferences sharedPreferences;
    private SafeProgressDialog mProgress;
    private boolean isFirstSendPassowrd = true;
    private boolean isDeviceActivityRun = true;
    private boolean isBound = false;
    private PowerManager.WakeLock m_wakeLock = null;

    private String TAG = LOG_TAG;
    private int index;
    private MyApplication myApplication;

    private Dialog connectTimeoutDialog;
    /**
     * Backing data for ChooseDeviceListAdapter; getDeviceFromAyla replaces its contents on each
     * successful fetch.
     */
    private List<NorsaTraDevice> norsaTraDeviceList = new ArrayList<>();

    /**
     * Receives the delayed long-press, exit-window and update messages posted by the touch code
     * and onBackPressed.
     */
    private Handler handler = new TouchEventHandler(this);

    /**
     * Periodic list poller; cancelled and set to null whenever the screen leaves or logs out, and
     * recreated in onResume because a cancelled Timer cannot be reused.
     */
    public Timer mTimer = new Timer();
    /**
     * Holds at most one pending delayed refetch; see refreshDataAfter3sec.
     */
    private Timer refreshTimer = new Timer();

    /**
     * Dismisses any spinner already shown before creating a new one, so mProgress always refers to
     * the visible dialog. setCancelable(false) keeps the user from closing it until a fetch
     * callback or lifecycle method calls dismissLoading.
     */
    private void showLoading() {
        if (mProgress != null) mProgress.dismiss();
        mProgress = new SafeProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getText(R.string.progress_loading));
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * Called from both fetch callbacks and from onDestroy; a null check covers calls before any
     * spinner was created.
     */
    private void dismissLoading() {
        if (mProgress != null) mProgress.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must be found before listeners are set, and the adapter must exist
        // before getDeviceFromAyla's callback notifies it.
        super.onCreate(savedInstanceState);

        Util.displayStatusBar(this.getWindow());
        setContentView(R.layout.device);

        // 使用crashlytics 記錄進入activity
        Crashlytics.log("enter DeviceActivity");
        Crashlytics.setString("now screen", "DeviceActivity");
        // 使用answers 記錄進入activity
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("DeviceActivity"));

        findViewsById();
        setOnListener();

        chooseDeviceListAdapter = new ChooseDeviceListAdapter(this);
        chooseDeviceListView.setAdapter(chooseDeviceListAdapter);

        // Needed before the first fetch, whose callback fills myApplication.aylaDeviceMap.
        myApplication = (MyApplication) getApplication();

        // getVersionName throws if the package lookup fails; the version label is then left as it
        // is rather than stopping startup.
        try {
            versionCustomTextView.setText(getVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The spinner stays up until getDeviceFromAyla's success or error callback dismisses it.
        showLoading();
        getDeviceFromAyla();
    }

    /**
     * Wraps the framework save so that an exception thrown while saving state is printed instead
     * of crashing the activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the versionName of this app's own package; flag 0 requests no extra package details.
     */
    private String getVersionName() throws Exception {
        // 取得packagemanager對象
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你當前類的包名，0代表完整的類目
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packInfo.versionName;
    }

    /**
     * The casts assume the device layout uses these widget types for these ids; a mismatch throws
     * ClassCastException in onCreate.
     */
    private void findViewsById(){
        chooseDeviceListView = (HorizontalListView) findViewById(R.id.choose_device_list_view);
        trashImageView = (ImageView) findViewById(R.id.trash_image_view);
        imageLogout = (ImageView) findViewById(R.id.image_logout);
        imageviewDeviceListAdd = (ImageView) findViewById(R.id.imageview_device_list_add);
        versionCustomTextView = (CustomTextView) findViewById(R.id.version_text_view);
        countTextView = (TextView) findViewById(R.id.count_text_view);
    }

    private void setOnListener() {
        // The add button hands over to SearchActivity and finishes this screen, so returning
        // requires starting DeviceActivity again.
        imageviewDeviceListAdd.setOnClickListener(v -> {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
            finish();
        });
        // Logout first loads the preferences that userLogout edits, then stops polling so no fetch
        // fires against a signed-out account.
        imageLogout.setOnClickListener(v -> {
            // message log out ayla
            sharedPreferences = getSharedPreferences("use_info", MODE_PRIVATE);

            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = null;

            showLoading();
            userLogout();
        });
        TextView tv = (TextView)findViewById(R.id.text_device_list_title);
        // Tapping the list title forces an immediate refetch outside the polling schedule.
        tv.setOnClickListener(v -> {
            Log.d(TAG, "refresh did clicked");
            Crashlytics.log("refresh device list did clicked");
            getDeviceFromAyla();
        });
    }

    /**
     * Relies on sharedPreferences having been assigned by the logout click handler before this
     * runs. CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back from the
     * login screen cannot return here.
     */
    void userLogout() {
        AccountManager.getInstance().logout(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("oauthType", "");
        editor.apply();
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Stops polling, stores the chosen device in myApplication.device2 and waits for
     * SetClockHelper's callback before opening MainActivity and finishing. The spinner stays up
     * for the whole wait.
     */
    private void connectDevice(int position) {
        Log.d(TAG, "connectDevice: enter");
        // Static flag on MainActivity, set before it is started so that it treats its next start
        // as a first load.
        MainActivity.isFirstLoading = true;
        // List.get throws for a position outside the list; callers pass the tile's adapter
        // position.
        NorsaTraDevice appDevice = this.norsaTraDeviceList.get(position);
        if (appDevice != null){
            // go to main activity

            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = null;
            showLoading();

            // index records which tile was opened. device2 is how MainActivity receives the
            // device, because the intent below carries no extras.
            index = position;
            myApplication.device2 = appDevice;

            // 設定時間給device
            SetClockHelper.Companion.setClock(appDevice, (e) -> {
                // Runs as the setClock callback: only after it is called is the spinner removed
                // and MainActivity started. The callback returns null because the helper expects a
                // value back.
                dismissLoading();
                // 設定完成時間之後，再進入main activity
                Intent intent = new Intent(DeviceActivity.this, MainActivity.class);
                DeviceActivity.this.startActivity(intent);
                finish();

                return null;
            });
        }
    }

    /**
     * May be called from the fetch callback's thread, so the view update is posted to the UI
     * thread. For example, 3 devices shows "3", and an empty list hides the badge.
     */
    private void showCount() {
        Log.d(TAG, "someone call showCount on Thread: "+Thread.currentThread());
        runOnUiThread(() -> {
            if (norsaTraDeviceList.size() > 0) {
                countTextView.setVisibility(View.VISIBLE);
                countTextView.setText(norsaTraDeviceList.size() + "");
            } else if (norsaTraDeviceList.size() == 0) {
                countTextView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each resume discards any old poller and starts a fresh one, then fetches at once. The
     * timer's first run waits TIMER_DELAY.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        timerTask();
        getDeviceFromAyla();
    }

    /**
     * Polling stops whenever the screen is no longer visible. onResume restarts it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Double-press to quit. The first press shows a toast and sets isExist, and HANDLER_EXIST
     * clears the flag 2000 ms later. A second press inside that window calls onDestroy and ends
     * the process with System.exit.
     */
    @Override
    public void onBackPressed() {
        if (!isExist) {
            Toast.makeText(this, getString(R.string.exit_toast),
                    Toast.LENGTH_SHORT).show();
            isExist = true;
            handler.sendEmptyMessageDelayed(HANDLER_EXIST,
                    HANDLER_DELAYED_TIME);
        } else {
            this.onDestroy();
            System.exit(0);
        }
    }

    /**
     * Cancels both timers so that no scheduled fetch runs after destruction, and removes any
     * spinner still attached to the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
        refreshTimer.cancel();

        isSearch = false;
        isFirstSendPassowrd = true;
        Log.d(TAG, "onDestroy");

        dismissLoading();
    }

    /**
     * Schedules one fetch three seconds later on a background Timer thread. UpdateDeviceUI calls
     * it whenever a tile's info value starts with fourteen zeros.
     */
    private void refreshDataAfter3sec() {
        Log.d(TAG, "refreshDataAfter3sec");
        // One timer for this screen: a new request replaces the pending one, so redraws do not
        // pile up threads and fetches.
        refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getDeviceFromAyla();
            }
        }, 3000);
    }

    /**
     * Shared entry point for every refresh. The success callback dismisses the spinner, ignores a
     * null list and otherwise rebuilds the list and map, then adjusts the polling period and the
     * count. The error callback logs the user out and returns to LoginActivity.
     */
    public void getDeviceFromAyla(){
        Log.d(TAG, "getDeviceFromAyla");
        Crashlytics.log("getDeviceFromAyla");
        // Empties SearchActivity's static selection list on every refresh, so no selection made
        // there survives a return to this screen.
        SearchActivity.listSelect.clear();

        DeviceManager.getInstance().getDeviceList((list) -> {
            dismissLoading();
            // A null list keeps the previous tiles and count as they were; only the spinner is
            // dismissed.
            if (list == null) {
                Crashlytics.log("device list == null");
                return;
            }

            // The list is rebuilt on the UI thread because the adapter reads it there. The map is
            // keyed by dsn, so if two devices share a dsn the later one is the one kept in the
            // map.
            runOnUiThread(() -> {
                norsaTraDeviceList.clear();
                myApplication.aylaDeviceMap.clear();
                for (NorsaTraDevice aylaDevice : list) {
                    norsaTraDeviceList.add(aylaDevice);
                    myApplication.aylaDeviceMap.put(aylaDevice.dsn, aylaDevice);
                }
            });

            // Posted after the rebuild, and the UI thread runs posted tasks in order, so the
            // adapter sees the new list.
            runOnUiThread(()->{
                chooseDeviceListAdapter.notifyDataSetChanged();
            });
            // Runs on the callback's own thread, not inside the posted tasks above.
            adjustingPollingIntervalByDeviceNumbers();
            showCount();

        }, (error) -> {
            dismissLoading();
            toastAndGoBackToLogin(R.string.main_get_device_fail);
        });
    }

    /**
     * Maps the device count to a polling period: 0 to 5 gives 10000 ms, 6 to 10 gives 20000, 11 to
     * 20 gives 40000, and more than 20 gives 60000. For example, 7 devices gives 20000 ms. Because
     * timerTask reads the value only when it schedules, a new period takes effect at the next
     * onResume.
     */
    private void adjustingPollingIntervalByDeviceNumbers() {
        if(norsaTraDeviceList.size() <= 5) {
            PollingDeviceListIntervalMs = 10000;
        } else if(norsaTraDeviceList.size() > 5 && norsaTraDeviceList.size() <= 10) {
            PollingDeviceListIntervalMs = 20000;
        } else if(norsaTraDeviceList.size() > 10 && norsaTraDeviceList.size() <= 20) {
            PollingDeviceListIntervalMs = 40000;
        } else if(norsaTraDeviceList.size() > 20) {
            PollingDeviceListIntervalMs = 60000;
        }

    }

    /**
     * Used when the device list cannot be loaded. The account is logged out before the login
     * screen opens, and this activity finishes.
     */
    private void toastAndGoBackToLogin(int msgResourceID){
        AccountManager.getInstance().logout(this);
        Toast.makeText(this, msgResourceID, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(DeviceActivity.this, LoginActivity.class));
        finish();
    }

    /** 定時器，定時去讀取裝置狀態 */
    public void timerTask() {
        // The first run comes TIMER_DELAY (30000 ms) after scheduling, then it repeats every
        // PollingDeviceListIntervalMs. mTimer must be non-null here, which onResume ensures.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getDeviceFromAyla();
            }
        }, TIMER_DELAY, PollingDeviceListIntervalMs);
    }

    /**
     * Removes a visible spinner when the screen pauses, for example while a connect is waiting for
     * its setClock callback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");

        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /**
     * Holds the activity directly and changes its private fields, so every message is handled on
     * the thread that created it, the activity's main thread.
     */
    static class TouchEventHandler extends Handler {
        DeviceActivity activity;

        TouchEventHandler(DeviceActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Ends the back-press window opened by onBackPressed.
            if (msg.what == HANDLER_EXIST) {
                activity.isExist = false;
            }

            else if (msg.what == HANDLER_UPDATE) {
                Log.v("xchyxchyxchy", "running");
                // Sent after a successful unregister. The adapter is only notified when isUpdate
                // is true, that is when no tile is being touched, because rebuilding rows
                // mid-gesture would replace the touched view.
                activity.showCount();
                if (activity.isUpdate)
                    activity.chooseDeviceListAdapter.notifyDataSetChanged();
            }

            else if (msg.what == HANDLER_TIME_OUT) {
                // Sets the read and receive flags, then shows connectTimeoutDialog inside
                // try/catch so that an exception from show is printed instead of crashing.
                activity.isReadStatus = true;
                activity.isReceive = false;

                try { activity.connectTimeoutDialog.show(); }
                catch (Exception e) { e.printStackTrace(); }
            }

            else if (msg.what == HANDLER_LONG_PRESS) {
                // Fires when a press has been held LONG_PRESS_TIME without moving past TOUCH_SLOP,
                // and shows the drag overlay.
                activity.chooseDeviceListAdapter.showDrag();
                Log.v("xchyxchyxchy", "longpress");
            }
        }
    }

    /**
     * Inner adapter, so it reads the activity's list, handler, flags and windowParams directly.
     * Besides building tiles, it runs the touch, drag and delete flow on each tile.
     */
    public class ChooseDeviceListAdapter extends BaseAdapter{
        private LayoutInflater layoutInflater = null;

        /**
         * Non-null only while the drag overlay is attached to the WindowManager. actionCancel uses
         * this to tell a tap from a drag.
         */
        private ImageView dragImageView;
        private RelativeLayout relativeLayout;

        /**
         * Press position: x is relative to the touched view, y is the raw screen coordinate.
         */
        private int mLastMotionX, mLastMotionY;
        private Bitmap bm;
        /**
         * Size of the pressed tile, used to place the overlay.
         */
        private int dragWidth, dragHeight;

        public ChooseDeviceListAdapter(Context context){
            layoutInflater = LayoutInflater.from(context);
        }

        /**
         * Called twice per row. The info property sets temperature, battery, heat and the house
         * background. The name property sets the label and attaches the touch handler. A missing
         * info property or value shows the gray house.
         */
        private void UpdateDeviceUI(NorsaTraDevice device, String propname, ViewHolder finalHolder, View finalView, int position) {
            Log.d(TAG, "update device ui: "+device.dsn+" prop: "+propname);
            // getProperty looks up the named property on the wrapped device; a null result is
            // handled in each branch.
            AylaProperty property = device.getAylaDevice().getProperty(propname);
            if (propname.equals(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO)){
                if (property != null && property.getValue() != null){
                    String temperature;
                    String propertyValue = property.getValue().toString();
                    Log.d(TAG, "propertyValue: "+propertyValue);

                    // Schedules a refetch, and the tile is still drawn below from the same value.
                    if (propertyValue.startsWith("00000000000000")){
                        DeviceActivity.this.refreshDataAfter3sec();
                    }
                    // show temperature
                    if (CommandManager.getTemperatureFormat(propertyValue)){
                        // CommandManager.getTemperatureFormat chooses the unit. Celsius shows the
                        // full number.
                        temperature = CommandManager.getTemperature(propertyValue)+"℃";
                        finalHolder.temperatureCustomTextView.setText(temperature);
                    } else {
                        // Fahrenheit is shown without decimals
                        temperature = String.valueOf(CommandManager.getTemperature(propertyValue)).split("\\.")[0]+"℉";
                        // Keeps the text before the first dot, so a value of 72.5 shows as "72℉".
                        finalHolder.temperatureCustomTextView.setText(temperature);
                    }
                    // show battery icon
                    finalHolder.batteryImageView.setBackgroundResource(getBatteryResource(CommandManager.getBattery(propertyValue)));
                    // The heat icon is shown only when the flag decoded by CommandManager is the
                    // string "1".
                    if (CommandManager.getDeviceIsHeat(propertyValue).equals("1")){
                        finalHolder.heatImageView.setVisibility(View.VISIBLE);
                    } else {
                        finalHolder.heatImageView.setVisibility(View.INVISIBLE);
                    }

                    // battery 是否可以感應
                    if (device.getAylaDevice().getConnectionStatus() == AylaDevice.ConnectionStatus.Online){
                        // Online device: a battery value above 100 hides the circle and heat icon
                        // and uses the notify background, otherwise the normal house and circle
                        // are shown.
                        finalHolder.deviceHouseRelativeLayout.setBackgroundResource(R.drawable.device_home);

                        if (CommandManager.getBattery(propertyValue)>100) {
                            finalHolder.circleRelativeLayout.setVisibility(View.GONE);
                            finalHolder.deviceHouseRelativeLayout.setBackgroundResource(R.drawable.main_device_temp_notify_selector);
                            finalHolder.heatImageView.setVisibility(View.INVISIBLE);
                        } else {
                            finalHolder.circleRelativeLayout.setVisibility(View.VISIBLE);
                            finalHolder.deviceHouseRelativeLayout.setBackgroundResource(R.drawable.device_home);
                        }
                    } else {
                        // Offline devices keep their readings but get the gray house.
                        finalHolder.deviceHouseRelativeLayout.setBackgroundResource(R.drawable.device_home_gray);
                        finalHolder.circleRelativeLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    finalHolder.deviceHouseRelativeLayout.setBackgroundResource(R.drawable.device_home_gray);
                    finalHolder.circleRelativeLayout.setVisibility(View.VISIBLE);
                }
            } else if (propname.equals(Constants.DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME)) {
                // 更新Device name
                if (property != null) {

                    // sys_device_name 可能為空
                    Log.d(TAG, "sys_device_name: "+property.getValue());
                    // A property with no value gets the fixed name "Smart-KI", which is also
                    // recorded for crash reports under this device's dsn.
                    String propertyValue;
                    if (property.getValue() != null) {
                        propertyValue = property.getValue().toString();
                    } else {
                        // device name 為空，使用預設名稱
                       propertyValue = "Smart-KI";
                    }
                    // 記錄device name到crashlytics
                    Crashlytics.setString("device_name_"+device.dsn, propertyValue);

                    // deviceNameValue keeps the full name for the delete confirmation, while the
                    // label may be cut. A 25-character name shows as its first 19 characters plus
                    // "...".
                    String deviceName = propertyValue;
                    final String deviceNameValue = deviceName;
                    if (deviceName.length() > 20) {
                        deviceName = deviceName.substring(0, 19)+"...";
                    }
                    finalHolder.deviceNameCustomTextView.setText(deviceName);

                    // Replaced on each getView, so the listener always captures the current
                    // device, position and full name.
                    finalHolder.deviceHouseRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            int x = (int) event.getX();
                            // Mixed frames: x from getX is relative to the tile, y from getRawY is
                            // in screen coordinates. onDrag repeats the same mix.
                            int y = (int) event.getRawY();

                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    // Blocks adapter refreshes from HANDLER_UPDATE until
                                    // actionCancel sets isUpdate back to true.
                                    isUpdate = false;
                                    mLastMotionX = x;
                                    mLastMotionY = y;
                                    // Removed again by a move past TOUCH_SLOP or by actionCancel;
                                    // if neither happens within 2000 ms the overlay appears.
                                    handler.sendEmptyMessageDelayed(HANDLER_LONG_PRESS, LONG_PRESS_TIME);

                                    relativeLayout = (RelativeLayout) finalView.findViewById(R.id.device_house_relative_layout);

                                    // Builds the overlay image from the gray house drawable,
                                    // scaled to the pressed tile's current size.
                                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.device_home_gray);
                                    bmp = Bitmap.createScaledBitmap(bmp, relativeLayout.getWidth(), relativeLayout.getHeight(), true);

                                    bm = Bitmap.createBitmap(bmp);
                                    Log.d(TAG, "bitmap: "+ bm.getWidth()+" h: "+ bm.getHeight());
                                    // Only prepares windowParams; the overlay view is added later
                                    // by showDrag.
                                    startDrag(x, y, relativeLayout, position);
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                    // A cancelled gesture is ended like a lift: state is restored,
                                    // and a drop on the trash still triggers the delete flow.
                                    actionCancel(device, position, deviceNameValue);
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    // Either axis moving more than 100 px turns the press into a
                                    // drag. The first such move shows the overlay, and later moves
                                    // reposition it.
                                    if(Math.abs(mLastMotionX-x) > TOUCH_SLOP || Math.abs(mLastMotionY-y) > TOUCH_SLOP) {
                                        handler.removeMessages(HANDLER_LONG_PRESS);
                                        if(dragImageView == null){
                                            showDrag();
                                        } else {
                                            onDrag(event, position);
                                        }
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // Lifting ends the gesture. With no overlay shown it is
                                    // treated as a tap.
                                    actionCancel(device, position, deviceNameValue);
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }
        }

        @Override
        public int getCount() {
            // One tile per device. An empty list shows no tiles.
            return norsaTraDeviceList.size();
        }

        @Override
        public NorsaTraDevice getItem(int position) {
            // Position equal to size returns null instead of throwing. Any other out-of-range
            // position still throws from List.get.
            if (position == norsaTraDeviceList.size()){
                return null;
            }
            return norsaTraDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh holder is built and tagged on every call, so the views are looked up again
            // even when a recycled view is passed in.
            ViewHolder holder = null;

            if (holder == null) {
                holder = new ViewHolder();
                // A recycled row view is reused; only a missing one is inflated.
                if (view == null){
                    view = layoutInflater.inflate(R.layout.choose_device_list_item, null);
                }

                holder.temperatureCustomTextView = (CustomTextView) view.findViewById(R.id.temperature_text_view);
                holder.deviceNameCustomTextView = (CustomTextView) view.findViewById(R.id.device_name_text_view);
                holder.deviceHouseRelativeLayout = (RelativeLayout) view.findViewById(R.id.device_house_relative_layout);
                holder.circleRelativeLayout = (RelativeLayout) view.findViewById(R.id.circle_relative_layout);
                holder.batteryImageView = (ImageView) view.findViewById(R.id.battery_image_view);
                holder.heatImageView = (ImageView) view.findViewById(R.id.heat_image_view);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Both property passes below use the same device, and both run on every call.
            NorsaTraDevice device= getItem(position);

            // Update UI and help to update button
            UpdateDeviceUI(device, Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO, holder, view, position);
            // Must run after the info pass. The info pass sets the house background and the name
            // pass then attaches the touch handler.
            UpdateDeviceUI(device, Constants.DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME, holder, view, position);

            return view;
        }

        /**
         * Ends a gesture. It restores updates and cancels any pending long-press. With no overlay,
         * it opens the device unless it is offline. It then removes any overlay, and if the drop
         * was on the trash it asks for confirmation before unregistering.
         */
        public void actionCancel(NorsaTraDevice device, int position, String deviceName) {
            isUpdate = true;
            handler.removeMessages(HANDLER_LONG_PRESS);

            // No overlay means the finger never dragged, so this is a tap.
            if (dragImageView == null) {
                if (device.getAylaDevice().getConnectionStatus() == AylaDevice.ConnectionStatus.Offline) {
                    Toast.makeText(DeviceActivity.this, "Device is offline", Toast.LENGTH_SHORT).show();
                    return;
                }
                // No return after the connect, so the steps below still run.
                connectDevice(position);
            }

            // Removes the overlay before any dialog is shown.
            stopDrag();

            // isInDelete is set by onDrag when the last move was inside the widened trash area.
            if (isInDelete) {
                String messageStr = getResources().getString(R.string.device_unregister_confirm_message);
                // Without a dsn no dialog is shown; the trash icon closes and delete mode is
                // cleared.
                if (device.dsn != null) {
                    String message = String.format(messageStr, deviceName);
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);
                    builder.setTitle(R.string.device_unregister_confirm_title);
                    builder.setMessage(message);

                    // Confirm shows a non-cancelable spinner and calls DeviceManager.deleteDevice.
                    // Both callbacks dismiss it, close the trash icon and clear isInDelete.
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mProgress = new SafeProgressDialog(DeviceActivity.this);
                            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mProgress.setMessage(getResources().getText(R.string.progress_loading));
                            mProgress.setCancelable(false);
                            mProgress.show();

                            // objectIgnored: the success result is not used.
                            DeviceManager.getInstance().deleteDevice(device, (objectIgnored)->{
                                if (mProgress != null && mProgress.isShowing())
                                    mProgress.dismiss();

                                Toast.makeText(getApplicationContext(), R.string.unregister_success, Toast.LENGTH_SHORT).show();
                                trashImageView.setBackgroundResource(R.drawable.trash_close);

                                // The row is removed by its dsn, so a refresh that replaced the list
                                // meanwhile still loses the right one. HANDLER_UPDATE then
                                // refreshes the count and, unless a touch is in progress, the
                                // adapter.
                                norsaTraDeviceList.remove(myApplication.aylaDeviceMap.remove(device.dsn));
                                // If the dsn was no longer in the map, the map returns null and
                                // the list is left unchanged.
                                isInDelete = false;
                                // The list change reaches the screen through the handler so that
                                // the count and adapter update on the main thread.
                                handler.sendEmptyMessage(HANDLER_UPDATE);
                            }, (error)->{
                                if (mProgress != null && mProgress.isShowing())
                                    mProgress.dismiss();
                                trashImageView.setBackgroundResource(R.drawable.trash_close);
                                isInDelete = false;
                                Toast.makeText(getApplicationContext(), R.string.unregister_fail, Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling leaves the device registered and only resets the trash
                            // state.
                            trashImageView.setBackgroundResource(R.drawable.trash_close);
                            isInDelete = false;
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    trashImageView.setBackgroundResource(R.drawable.trash_close);
                    isInDelete = false;
                }
            }
        }

        /**
         * Adds an ImageView showing bm to the window with the current windowParams. Reached from
         * the long-press message or the first move past TOUCH_SLOP, each of which follows a press
         * whose startDrag created windowParams.
         */
        public void showDrag(){
            ImageView imageView = new ImageView(DeviceActivity.this);
            imageView.setImageBitmap(bm);

            // Kept in the activity field, so that stopDrag removes the view through the same
            // WindowManager.
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(imageView, windowParams);

            dragImageView = imageView;
        }

        /**
         * Moves the overlay with the finger and toggles delete mode depending on whether the raw
         * touch point is inside the widened trash area.
         */
        private void onDrag(MotionEvent ev, int position) {
            int x = (int) ev.getX();
            int y = (int) ev.getRawY();

            windowParams.alpha = 0.8f;
            windowParams.gravity= Gravity.TOP|Gravity.START;

            // The tile-relative x is shifted by position tile widths to reach the screen. For
            // example, x 150, dragWidth 200, position 2 gives 150 - 100 + 60 + 400 = 510.
            windowParams.x = x-dragWidth/2+60+dragWidth*position;
            windowParams.y = y+60;

            windowManager.updateViewLayout(dragImageView, windowParams);

            // Delete mode follows the finger: leaving the area before lifting turns it off again.
            if(isEventWithinView(ev, trashImageView)){
                isInDelete = true;

                trashImageView.setBackgroundResource(R.drawable.trash_open);
            } else {
                isInDelete = false;

                trashImageView.setBackgroundResource(R.drawable.trash_close);
            }
        }

        /**
         * Uses raw screen coordinates against a box around the trash icon widened 300 px left, 200
         * px right and 200 px below. For example, an icon at (400, 1000) sized 100 by 100 gives
         * the box (100, 1000) to (700, 1300).
         */
        private boolean isEventWithinView(MotionEvent e, View child) {
            Rect viewRect = new Rect();
            int[] childPosition = new int[2];
            child.getLocationOnScreen(childPosition);

            int left = childPosition[0]-300;
            int right = left + child.getWidth()+500;
            int top = childPosition[1];
            int bottom = top + child.getHeight()+200;
            viewRect.set(left, top, right, bottom);
            return viewRect.contains((int)e.getRawX(), (int)e.getRawY());
        }

        /**
         * Called on each press. Because stopDrag has just cleared dragImageView, the block below
         * always rebuilds windowParams for this tile.
         */
        public void startDrag(int x, int y, RelativeLayout relativeLayout, int position){
            stopDrag();

            if(dragImageView == null){
                dragWidth = relativeLayout.getWidth();
                dragHeight = relativeLayout.getHeight();

                windowParams = new WindowManager.LayoutParams();
                windowParams.gravity= Gravity.TOP|Gravity.LEFT;

                // Same x formula as onDrag. The y starts one tile height above the finger plus 60
                // px, while onDrag later uses finger y plus 60.
                windowParams.x = x-dragWidth/2+60+dragWidth*position;
                windowParams.y = y-dragHeight+60;
                windowParams.alpha=0.8f;

                windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            }
        }

        /**
         * Safe to call repeatedly: the view is removed only while it is attached, and the field is
         * cleared so that later calls do nothing.
         */
        public void stopDrag(){
            if(dragImageView != null){
                windowManager.removeView(dragImageView);
                dragImageView = null;
            }
        }

        /**
         * Maps a battery percentage to one of 13 icons by upper bounds. For example, 45 is below
         * 52 and gives battery50, 100 gives battery100. Exactly 0 gives battery0, and 101 or more
         * returns 0, which is not a drawable id.
         */
        @Deprecated
        private int getBatteryResource(double value) {
            if (value == 0)
                return R.drawable.battery0;
            else if (value < 12)
                return R.drawable.battery10;
            else if (value < 22)
                return R.drawable.battery20;
            else if (value < 27)
                return R.drawable.battery25;
            else if (value < 32)
                return R.drawable.battery30;
            else if (value < 42)
                return R.drawable.battery40;
            else if (value < 52)
                return R.drawable.battery50;
            else if (value < 62)
                return R.drawable.battery60;
            else if (value < 72)
                return R.drawable.battery70;
            else if (value < 77)
                return R.drawable.battery75;
            else if (value < 82)
                return R.drawable.battery80;
            else if (value < 92)
                return R.drawable.battery90;
            else if (value < 101)
                return R.drawable.battery100;
            return 0;
        }

        /**
         * Index-based removal from SearchActivity's static selection list; this adapter never
         * calls it.
         */
        public void removeDevice(int position){
            // This removes from the search selection, not from norsaTraDeviceList.
            SearchActivity.listSelect.remove(position);
        }
   }

}
