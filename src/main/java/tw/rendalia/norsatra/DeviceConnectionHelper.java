/*
 * Keeps one shared helper that stores a caller's connection callback and reports the result of a
 * connection test through it. doTest records the callback and, when bypass is set, signals success
 * at once; otherwise it returns without calling either callback method.
 */
package tw.rendalia.norsatra;

import android.app.Activity;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;

@Deprecated
public class DeviceConnectionHelper {

    private final static String TAG = "DeviceConnectionHelper";
    private static DeviceConnectionHelper helper = null;
    @NonNull
    private ConnectionCallback callback;

    /**
     * Defaults to 10000 ms, which is 10 seconds; setTimeoutMilliSecond replaces it with any int.
     */
    private int timeoutMilliSecond = 10000;
    private int cloudPollingMilliSecond = 1000;
    private int pollingMilliSecond = 200;

    /**
     * The first call creates the shared instance; every later call returns that same object.
     */
    public static DeviceConnectionHelper getHelper() {
        if (helper == null)
            helper = new DeviceConnectionHelper();
        return helper;
    }

    public void setTimeoutMilliSecond(int value) {
        timeoutMilliSecond = value;
    }

    String startTime = "";
    String oldStartTime = "";
    private Timer deviceInfoTimer = null;
    private Timer timeoutTimer = null;
    private Timer refreshTimer = null;
    private SimpleDateFormat ISO8601_DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            Locale.ENGLISH);

    /**
     * onSuccess runs synchronously on the calling thread, so call this from the main thread to
     * honour the callback's annotation.
     */
    public void doTest(@NonNull Activity activity, @NonNull String dsn, boolean bypass, @NonNull ConnectionCallback callback) {
        this.callback = callback;
        if (bypass)
            callback.onSuccess();
    }

    public interface ConnectionCallback {
        @MainThread
        void onSuccess();

        @MainThread
        void onFailure();
    }
}
