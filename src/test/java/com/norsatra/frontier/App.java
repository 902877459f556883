package com.norsatra.frontier;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.norsatra.frontier.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

/** Drives the app's screens as a user does. */
public final class App {
    private App() {
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent());
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity activity, Class<T> expected) {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
        }
        return open(expected, next);
    }

    /** Forgets the screens started so far. */
    public static void drain() {
        while (Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Lets the main thread and the app's own threads run until done holds, for 5 s at most. */
    public static void idleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The token or code of the last mail the cloud stand-in wrote to the log. */
    public static String mailedToken() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AylaCloud");
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    public static String newEmail() {
        return "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Signs up through the sign-up screen and confirms by the mailed deep link. */
    public static void signUp(String email, String password) {
        open(LoginActivity.class);
        submitSignUp(email, password);
        open(LoginActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("smartki://user_sign_up_token?token=" + mailedToken())));
    }

    /** Fills in and sends the sign-up screen; returns it. */
    public static Activity submitSignUp(String email, String password) {
        Activity signUp = open(com.norsatra.frontier.activity.SignUpActivity.class);
        type(signUp, R.id.edittext_signup_account_input, email);
        type(signUp, R.id.edittext_signup_password_input, password);
        type(signUp, R.id.edittext_signup_confirm_password_input, password);
        type(signUp, R.id.edittext_signup_last_name_input, "Doe");
        type(signUp, R.id.edittext_signup_first_name_input, "Jane");
        type(signUp, R.id.edittext_signup_country_input, "DE");
        click(signUp, R.id.button_signup);
        return signUp;
    }

    /** Logs in on the login screen; returns the login screen. */
    public static LoginActivity logIn(String email, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edittext_login_account, email);
        type(login, R.id.edittext_login_password, password);
        click(login, R.id.button_login);
        return login;
    }
}
