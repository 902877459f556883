/*
 * Guides the phone through putting a new device on the home Wi-Fi network, starting from the
 * device's own setup network. onCreate reads the target SSID and calls progress, which joins the
 * device's network. On success getDeviceScanForAPs fills wifiInfoList, which ListAdapter shows.
 * Tapping a row (or a network added by hand) asks for a password, and confirming runs
 * connectToHomeWiFi, then reconnectToHomeWiFi, confirmDeviceConnected and registerNewDevice, which
 * ends in DeviceActivity. Most failures before the home network step leave setup and return to
 * SearchActivity. The steps share the fields wifiInfo, password and loadingAlert, and the
 * RegisterGun singleton polls registration alongside them.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.setup.AylaWifiScanResults;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.view.CustomButton;
import com.norsatra.frontier.view.CustomEditText;
import com.norsatra.frontier.view.CustomTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import tw.rendalia.norsatra.SetupManager;

public class DeviceAPSettingActivity extends Activity {
    private static final String LOG_TAG = "DeviceAPSettingActivity";
    /**
     * Intent extra key for the device's setup SSID; onCreate passes its value, possibly null if
     * the extra is absent, straight to connectToNewDevice.
     */
    public static final String TARGET_SSID = "TARGET_SSID";
    private static String TAG = "DeviceAPSettingActivity";


    private ListView listviewDeviceApList;

    /**
     * Backs ListAdapter directly, so each change must be followed by notifyDataSetChanged. A scan
     * clears and refills it, and networks added by hand are inserted at index 0.
     */
    private List<MyWifiInfo> wifiInfoList = new ArrayList<MyWifiInfo>();

    /**
     * Row picked in the list, set by the item click handler and read by connectToHomeWiFi together
     * with password; both must be set before progressForConnection runs.
     */
    private MyWifiInfo wifiInfo;
    private Double longitude = 0.0;
    private Double latitude = 0.0;
    private String ssid;
    private String password;
    private ListAdapter myListAdapter;


    /**
     * Security label given to networks the user adds by hand, since no scan result supplies one.
     */
    private String DEFAULT_ADD_WIFI_SECURITY = "WPA2 Personal AES";
    Handler getAPHandler = null;
    Runnable getAPRunnable = null;
    Boolean hasRetried = false;
    /**
     * The single loading dialog on screen, or null; showLoading replaces it and dismissLoading
     * clears it.
     */
    AlertDialog loadingAlert = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.device_ap_setting);
        Log.d(LOG_TAG, "onCreate:");
        Crashlytics.log("enter DeviceAPSettingActivity");
        Crashlytics.setString("now screen", "DeviceAPSettingActivity");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("DeviceAPSettingActivity"));

        ssid = getIntent().getStringExtra(TARGET_SSID);
        Log.d(TAG, "got target ssid: " + ssid);

        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Asks the system to prefer Wi-Fi as the active network while setup talks to the device
        // over it.
        mConnectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);

        listviewDeviceApList = (ListView) findViewById(R.id.listview_device_ap_list);
        myListAdapter = new ListAdapter();
        listviewDeviceApList.setAdapter(myListAdapter);


        listviewDeviceApList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: AP");
                //为了得到传回的数据，我们必须利用相应的Adapter的实例来调用getItemAtPosition()方法
                wifiInfo = (MyWifiInfo) parent.getItemAtPosition(position);

                Log.d(TAG, "wifi info: " + wifiInfo);

                final AlertDialog dialog = new AlertDialog.Builder(DeviceAPSettingActivity.this).create();
                LinearLayout templateEditSSID = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.device_ap_setting_password_edit, null);
                dialog.setView(templateEditSSID);
                dialog.show();
                // The window content is replaced after show(), so the lookups below find views in
                // this second inflation of the layout rather than in templateEditSSID.
                dialog.getWindow().setContentView(R.layout.device_ap_setting_password_edit);
                ImageView wifiRSSI = (ImageView) dialog.findViewById(R.id.imageview_wifi_rssi);
                final CustomEditText wifiPassword = (CustomEditText) dialog.findViewById(R.id.edittext_wifi_password_input);
                CustomButton wifiConfirm = (CustomButton) dialog.findViewById(R.id.button_wifi_confirm);
                CustomTextView wifiName = (CustomTextView) dialog.findViewById(R.id.textview_wifi_name);
                View showPassword = dialog.findViewById(R.id.show_password);

                // signal is kept as a decimal string and parsed back here; a hand-added network
                // holds "-1", which passes the -70 test and shows wifi_4.
                int rssi = Integer.parseInt(DeviceAPSettingActivity.this.wifiInfo.signal);
                wifiRSSI.setImageResource(getImageResourceByRssi(rssi));


                wifiName.setText(DeviceAPSettingActivity.this.wifiInfo.ssid);
                wifiConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses the dialog and keyboard before connecting, so only the loading
                        // dialog stays on screen during setup.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        password = wifiPassword.getText().toString();
                        dismissKeyboard(wifiPassword);
                        progressForConnection();
                    }

                });

                // A null transformation method means the text is visible, so a tap hides it and
                // shows eye_hide; otherwise the method is cleared and eye_show appears.
                showPassword.setOnClickListener(v -> {
                    ImageView imgV = (ImageView) v;
                    //判断是否隐藏了密码
                    TransformationMethod tfm = wifiPassword.getTransformationMethod();
                    if (tfm == null) {
                        //设置文本 编码方式，隐藏密码
                        wifiPassword.setTransformationMethod(new PasswordTransformationMethod());
                        imgV.setImageResource(R.drawable.eye_hide);
                    } else {
                        //设置文本 编码方式，显示密码
                        wifiPassword.setTransformationMethod(null);
                        imgV.setImageResource(R.drawable.eye_show);
                    }
                    //设置光标到文本的最后一个字符处
                    int len = wifiPassword.getText().toString().length();
                    wifiPassword.setSelection(len);
                });

            }
        });
        // Lets the user type an SSID that the device's scan did not list, such as a hidden
        // network.
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onItemClick: AP");
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("new hide ap"));

                final AlertDialog addWifiDialog = new AlertDialog.Builder(DeviceAPSettingActivity.this).create();
                // root only supplies layout parameters for the inflation below; attachToRoot is
                // false, so the view is not added to the activity.
                ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

                LayoutInflater inflater = (LayoutInflater) DeviceAPSettingActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater == null) {
                    Crashlytics.log("inflater == null");
                    return;
                }
                RelativeLayout templateAddAp = (RelativeLayout) inflater.inflate(R.layout.device_ap_setting_add_ap, root, false);
                addWifiDialog.setView(templateAddAp);
                addWifiDialog.show();
                Window window = addWifiDialog.getWindow();
                if (window == null) {
                    Crashlytics.log("window == null");
                    return;
                }
                // Same pattern as the password dialog: the layout is set again after show(), and
                // the buttons are looked up in that copy.
                window.setContentView(R.layout.device_ap_setting_add_ap);
                final CustomEditText newWifiName = (CustomEditText) addWifiDialog.findViewById(R.id.edittext_add_ap);
                final CustomButton confirm = (CustomButton) addWifiDialog.findViewById(R.id.btn_confirm);
                CustomButton cancel = (CustomButton) addWifiDialog.findViewById(R.id.btn_cancel);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addWifiDialog.dismiss();
                    }
                });

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //edit ssid and set wifi rssi = -1, and security is the default
                        wifiInfoList.add(0, new MyWifiInfo(newWifiName.getText().toString(), -1, DEFAULT_ADD_WIFI_SECURITY));
                        myListAdapter.notifyDataSetChanged();
                        addWifiDialog.dismiss();
                        dismissKeyboard(newWifiName);
                    }
                });

            }
        });
        // Setup starts as soon as the screen is created, with no user action.
        progress();
    }

    @DrawableRes
    private int getImageResourceByRssi(int rssi) {
        // Maps signal strength to an icon: 0 gives wifi_0, -70 and above gives wifi_4, down to -90
        // gives wifi_3, down to -110 gives wifi_2, and lower gives wifi_1. For example -85 fails
        // the first test but passes -90, so it gives wifi_3, and -120 gives wifi_1.
        return rssi == 0 ? R.drawable.wifi_0 : rssi >= -70 ? R.drawable.wifi_4 : rssi >= -90 ? R.drawable.wifi_3 : rssi >= -110 ? R.drawable.wifi_2 : R.drawable.wifi_1;
    }

    /**
     * Returns null unless the supplicant state is COMPLETED; otherwise it strips one pair of
     * surrounding double quotes, so "\"Home\"" becomes Home.
     */
    private String getCurrentSSID() {
        String ssid = null;
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = manager.getConnectionInfo();
        if (info.getSupplicantState() == android.net.wifi.SupplicantState.COMPLETED) {
            ssid = info.getSSID();
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }

    /**
     * Both loading messages are shown in a row; because showLoading dismisses the previous dialog,
     * only "connect to device..." remains. On error, setup exits and SearchActivity opens from the
     * exit callback; on success the device's AP scan starts.
     */
    public void progress() {
        //now is connect to device wifi
        showLoading((String) getResources().getText(R.string.progress_loading));

        Log.d(TAG, "start connectToNewDevice");
        Log.d(TAG, "want to connect " + ssid);
        showLoading("connect to device...");

        SetupManager.getInstance().connectToNewDevice(DeviceAPSettingActivity.this, ssid, (result, error) -> {
            dismissLoading();
            if (error != null) {
                Log.d(TAG, "error: " + error);
                Toast.makeText(DeviceAPSettingActivity.this, R.string.setting_device_setting_connect_device_fail, Toast.LENGTH_LONG).show();

                SetupManager.getInstance().exitSetup(DeviceAPSettingActivity.this, aylaError -> {
                    Intent i = new Intent(DeviceAPSettingActivity.this, SearchActivity.class);
                    startActivity(i);
                    finish();
                    return Unit.INSTANCE;
                });
            } else {
                Toast.makeText(DeviceAPSettingActivity.this, R.string.setting_device_setting_connect_device_success, Toast.LENGTH_LONG).show();

                Log.d(TAG, "ConnectToNewDeviceHandler: getNewDeviceScanForAPs");
                getDeviceScanForAPs();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Asks the device, now reached over its own network, for the access points it can see, and
     * fills wifiInfoList from the results.
     */
    private void getDeviceScanForAPs() {
        showLoading("get Wi-Fi list from device...");
        SetupManager.getInstance().scanForHomeAccessPoints(DeviceAPSettingActivity.this, (scanResults, err) -> {

            dismissLoading();

            if (err != null) {
                Toast.makeText(DeviceAPSettingActivity.this, R.string.setting_device_setting_no_wifi, Toast.LENGTH_LONG).show();

                // scan list fail, maybe the phone connect fail.
                SetupManager.getInstance().reconnectToOriginalNetwork(DeviceAPSettingActivity.this, aylaError -> {
                    // The loading dialog was already dismissed at the top of this callback, so
                    // this only matters if another one was shown meanwhile.
                    dismissLoading();
                    SetupManager.getInstance().exitSetup(DeviceAPSettingActivity.this, aylaError1 -> null);
                    Intent i = new Intent(DeviceAPSettingActivity.this, SearchActivity.class);
                    startActivity(i);
                    finish();
                    return Unit.INSTANCE;
                });
            } else {
                AylaWifiScanResults.Result[] results = scanResults.results;
                // Cleared first, so rows added by hand earlier are dropped when new results
                // arrive.
                DeviceAPSettingActivity.this.wifiInfoList.clear();
                for (AylaWifiScanResults.Result ap : results) {
                    MyWifiInfo wifiInfo = new MyWifiInfo(ap.ssid, ap.signal, ap.security);
                    Log.d(TAG, "sec: " + ap.security);
                    DeviceAPSettingActivity.this.wifiInfoList.add(wifiInfo);
                }
                // An empty result is treated like a failure: the phone rejoins its network, setup
                // ends and SearchActivity opens.
                if (DeviceAPSettingActivity.this.wifiInfoList.size() > 0) {
                    myListAdapter.notifyDataSetChanged();
                    Toast.makeText(DeviceAPSettingActivity.this, R.string.setting_device_setting_scan_wifi_success, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(DeviceAPSettingActivity.this, R.string.setting_device_setting_no_wifi, Toast.LENGTH_LONG).show();
                    SetupManager.getInstance().reconnectToOriginalNetwork(DeviceAPSettingActivity.this, aylaError -> {
                        SetupManager.getInstance().exitSetup(DeviceAPSettingActivity.this, aylaError1 -> null);
                        Intent i = new Intent(DeviceAPSettingActivity.this, SearchActivity.class);
                        startActivity(i);
                        finish();
                        return Unit.INSTANCE;
                    });
                }
            }
            return Unit.INSTANCE;
        });
    }


    /**
     * The current SSID is read only for the log, and the flow always goes on to connectToHomeWiFi.
     */
    public void progressForConnection() {

        //now is under device ap
        final String currentSSID = getCurrentSSID();

        Log.d(TAG, "currentSSID = " + currentSSID);
        connectToHomeWiFi();

    }

    /**
     * Sends the selected SSID and the typed password to the device so it can join the home
     * network, then branches on the error message text.
     */
    public void connectToHomeWiFi() {
        Log.d(TAG, "lan ssid: " + wifiInfo.ssid + " security: " + wifiInfo.security);

        showLoading("Establishing Connection with Local WIFI Network");

        // The shared RegisterGun gets an empty listener, so a poll that succeeds only stops its
        // own timer, and the flow here carries on through the callbacks.
        RegisterGun.getGun(getApplicationContext()).listener = () -> {
        };
        // The first registration attempt runs at once, then every 3000 ms until stop() is called.
        RegisterGun.getGun(getApplicationContext()).start();
        // Registration polling runs in parallel with this call and keeps running into the
        // whitelisted error branch. The InvalidKey and unknown-error branches, the success branch
        // and the end of registerNewDevice stop it.
        SetupManager.getInstance().makeDeviceConnectToHomeAccessPoints(DeviceAPSettingActivity.this, wifiInfo.ssid, password, (wifiStatus, error) -> {
            dismissLoading();
            if (error != null) {
                Log.d(TAG, "connectToHomeWiFi error: " + error.toString());
                Crashlytics.log("connectToHomeWiFi error " + wifiInfo.ssid);
                SetupManager.getInstance().logCurrentSSID(this);

                //error.localizedMessage might be null.
                if (error.getLocalizedMessage() == null) {
                    Crashlytics.log("error.localizedMessage == null");
                    Crashlytics.logException(error);
                }

                String errorString = error.getLocalizedMessage();
                Crashlytics.log("exception: " + errorString);

                //白名單 例外狀況, 忽略錯誤
                if (errorString == null || (
                        errorString.contains("ENETUNREACH") ||
                                errorString.contains("Software caused connection abort") ||
                                errorString.contains("Network state changed while polling") ||
                                errorString.contains("ConnectException") ||
                                errorString.contains("SocketException"))) {
                    Crashlytics.log("white list");
                    reconnectToHomeWiFi();
                }
                // If error contains the word "InvalidKey", then the device WiFi setup mode password is incorrect
                else if (errorString.contains("InvalidKey")) {
                    RegisterGun.getGun(DeviceAPSettingActivity.this).stop();
                    showAlertDialog("Info", "Device password incorrect", (dialog, which) -> {
                    });
                }
                // Otherwise system error here.
                else {
                    RegisterGun.getGun(DeviceAPSettingActivity.this).stop();
                    Crashlytics.logException(error);
                    showAlertDialog("Info", "Unknown error: " + errorString, (dialog, which) -> {
                    });
                }
            } else {
                // Polling stops before the reconnect, because registerNewDevice registers the
                // device again at the end of the chain.
                RegisterGun.getGun(DeviceAPSettingActivity.this).stop();
                Crashlytics.setString("now connect dsn: ", wifiStatus.getDsn());
                Crashlytics.log("new device: " + wifiStatus.toString());
                reconnectToHomeWiFi();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Returns the phone to its original network, checks that the device came online, and registers
     * it. A timeout asks the user to switch networks by hand, and confirmation runs only when they
     * press OK. Other reconnect errors just show an alert and leave the user on this screen.
     */
    private void reconnectToHomeWiFi() {
        showLoading("reconnect to original network");

        SetupManager.getInstance().reconnectToOriginalNetwork(DeviceAPSettingActivity.this, err -> {
            dismissLoading();
            if (err != null) {
                // Error of reconnect is tough to read.
                // Expect its literal message changed.
                // Now handle white list for reconnect error.
                String message = err.getMessage();
                // The reconnect error is recognised only by these substrings in its message; a
                // null message falls to the generic error alert.
                if (message != null && (message.contains("Timeout") || message.contains("Timed out"))) {
                    Log.d(TAG, "reconnectToHomeWiFi: Timeout");
                    Crashlytics.setString("note_timeout", "can not reconnect home wifi in 10 sec");
                    Answers.getInstance().logCustom(new CustomEvent("timeout"));

                    // Cancel closes the dialog with no further step, so the flow stops here until
                    // the user acts again.
                    showConfirmDialog("Info", "please connect to home Wi-Fi " + SetupManager.getInstance().getLastHomeWifi() + " manually.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Crashlytics.log("user click ok for connect to home wifi");
                            SetupManager.getInstance().logCurrentSSID(DeviceAPSettingActivity.this);
                            SetupManager.getInstance().confirmDeviceConnected(DeviceAPSettingActivity.this, (result, err2) -> {

                                dismissLoading();
                                if (err2 != null) {
                                    Crashlytics.logException(err2);
                                    showAlertDialog("error", "confirm device error: " + err2.getLocalizedMessage(), (d, w) -> {
                                    });
                                } else {
                                    registerNewDevice();
                                }
                                return Unit.INSTANCE;
                            });
                        }
                    }, (dialog, which) -> {
                    });
                } else {
                    showAlertDialog("error", "connect network error: " + err.getLocalizedMessage(), (dialog, which) -> {
                    });
                }
                // Logged for both the timeout and the generic branch, after the dialog has been
                // shown.
                Crashlytics.logException(err);

            } else {

                // Reached only when the reconnect succeeded; the device must then be confirmed
                // online before it is registered.
                showLoading("confirm device is connected");

                SetupManager.getInstance().confirmDeviceConnected(DeviceAPSettingActivity.this, (result, err2) -> {

                    dismissLoading();
                    if (err2 != null) {
                        Crashlytics.logException(err2);
                        showAlertDialog("error", "confirm device error: " + err2.getLocalizedMessage(), (dialog, which) -> {
                        });
                    } else {
                        registerNewDevice();
                    }
                    return Unit.INSTANCE;
                });
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Registration is the last step. Whether it fails or succeeds, polling stops and the screen
     * moves on to DeviceActivity; an error only shows a short toast.
     */
    private void registerNewDevice() {
        showLoading("Registering...");
        SetupManager.getInstance().registerDevice(DeviceAPSettingActivity.this, (result, error) -> {
            dismissLoading();
            RegisterGun.getGun(DeviceAPSettingActivity.this).stop();

            if (error != null) {
                AylaError aylaError = error;
                Toast.makeText(DeviceAPSettingActivity.this, aylaError.getMessage(), Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(DeviceAPSettingActivity.this, R.string.setting_device_register_success, Toast.LENGTH_LONG).show();
            }

            Intent intent = new Intent(DeviceAPSettingActivity.this, DeviceActivity.class);
            startActivity(intent);
            finish();
            return Unit.INSTANCE;
        });
    }


    /**
     * Rows come straight from wifiInfoList, and each row's item id is its position.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return wifiInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return wifiInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View view = convertView;
            // Reuses the recycled row when one is given, and inflates a new one only when
            // convertView is null.
            if (view == null) {
                view = inflater.inflate(R.layout.device_ap_setting_item, parent, false);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView name = (TextView) view.findViewById(R.id.name);

            MyWifiInfo wifiInfo = wifiInfoList.get(position);
            // Same string-to-int round trip as the password dialog, so the icon thresholds in
            // getImageResourceByRssi apply.
            int rssi = Integer.parseInt(wifiInfo.signal);
            icon.setImageResource(getImageResourceByRssi(rssi));

            name.setText(wifiInfo.ssid);

            return view;
        }

    }

    /**
     * super.onBackPressed is not called; the screen closes only from the exitSetup callback. If
     * the phone is still on the device's network, it first rejoins the original one, and the
     * reconnect result is ignored either way.
     */
    @Override
    public void onBackPressed() {
        showLoading("Exiting...");
        if (SetupManager.getInstance().isUnderDeviceWiFi(DeviceAPSettingActivity.this)) {
            // reconnect to home wifi
            SetupManager.getInstance().reconnectToOriginalNetwork(DeviceAPSettingActivity.this, aylaError -> {
                dismissLoading();
                SetupManager.getInstance().exitSetup(DeviceAPSettingActivity.this, aylaError1 -> {
                    Intent i = new Intent(DeviceAPSettingActivity.this, SearchActivity.class);
                    startActivity(i);
                    finish();
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            });

        } else {
            SetupManager.getInstance().exitSetup(DeviceAPSettingActivity.this, aylaError1 -> {
                dismissLoading();
                Intent i = new Intent(DeviceAPSettingActivity.this, SearchActivity.class);
                startActivity(i);
                finish();
                return Unit.INSTANCE;
            });
        }
    }

    private void dismissKeyboard(CustomEditText customEditText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(customEditText.getWindowToken(), 0);
            // Also sets the window's soft input state to hidden, so the keyboard does not come
            // back when focus returns.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A process-wide singleton that retries device registration on a Timer thread. Each getGun
     * call replaces the stored context with the caller's, so polling uses the most recent one.
     */
    static class RegisterGun {
        private static RegisterGun instance;
        Context context = null;
        /**
         * Period between registration attempts; start() also runs the first attempt with no delay.
         */
        private int RegisterIntervalMs = 3000;
        Timer timer = new Timer();
        @NonNull
        public OnSuccessListener listener = () -> {
        };

        public static RegisterGun getGun(@NonNull Context context) {
            if (instance == null) {
                instance = new RegisterGun();
            }
            instance.context = context;
            return instance;
        }

        /**
         * Each call adds another repeating task to the current timer; it does not check whether
         * one is already running.
         */
        public void start() {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    doRegister();
                }
            }, 0, RegisterIntervalMs);
        }

        /**
         * A cancelled java.util.Timer cannot schedule new tasks, so a fresh Timer is created to
         * let start() work again.
         */
        public void stop() {
            timer.cancel();
            timer = new Timer();
        }

        /**
         * Runs on the timer's thread. A failed attempt is only logged, with the current SSID, and
         * the next tick retries; success stops polling and calls listener.
         */
        private void doRegister() {
            Log.d(TAG, "RegisterGun::doRegister");
            SetupManager.getInstance().registerDevice(context, (result, error) -> {
                if (error != null) {
                    Log.d(TAG, "RegisterGun::doRegister miss: " + error + " now ssid: " + getCurrentSSID());
                } else {
                    Log.d(TAG, "RegisterGun::success");
                    stop();
                    listener.onSuccess();
                }

                return Unit.INSTANCE;
            });
        }

        @NonNull
        private String getCurrentSSID() {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                return "";
            }
            android.net.wifi.WifiInfo info = manager.getConnectionInfo();
            String ssid = null;
            if (info.getSupplicantState() == android.net.wifi.SupplicantState.COMPLETED) {
                ssid = info.getSSID();
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
            return ssid;
        }

        interface OnSuccessListener {
            void onSuccess();
        }
    }


    /**
     * Holds one row's data; signal is kept as a string, for example -65 becomes "-65", and
     * consumers parse it back with Integer.parseInt.
     */
    private static class MyWifiInfo {
        String ssid;
        String signal;
        String security;

        MyWifiInfo(String ssid, int signal, String security) {
            this.ssid = ssid;
            this.security = security;
            this.signal = String.valueOf(signal);
        }

        @Override
        public String toString() {
            return "MyWifiInfo{" +
                    "ssid: " + ssid +
                    " signal: " + signal +
                    " security: " + security +
                    '}';
        }
    }

    private void showLoading() {
        showLoading("Loading...");
    }

    /**
     * The dialog cannot be cancelled by the user, so it stays until dismissLoading runs or the
     * next showLoading call replaces it.
     */
    private void showLoading(String message) {
        if (loadingAlert != null) {
            dismissLoading();
        }
        loadingAlert = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).show();
    }

    private void dismissLoading() {
        if (loadingAlert != null) {
            loadingAlert.dismiss();
            loadingAlert = null;
        }
    }

    /**
     * The OK listener runs after the user taps the button; callers here pass empty listeners, so
     * the dialog only informs the user.
     */
    void showAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .show();
    }

    /**
     * Not cancellable, so the user must choose OK or Cancel to close it.
     */
    void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", negativeListener)
                .setCancelable(false)
                .show();
    }

}
