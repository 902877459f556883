/*
 * Builds LogoActivity from a launcher intent, advances the main looper two seconds so the splash's
 * queued start of the next screen runs, then builds that screen from the recorded intent. Each
 * screen's visible text is printed after its class name by a recursive walk of its views.
 */
package com.norsatra.frontier;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsatra.frontier.activity.LogoActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


/**
 * Starts the app as Android does, under Robolectric: the launcher activity with storage
 * permission granted, through the splash, printing each screen reached. Not a test: run it with
 * mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Granted before the logo screen is set up, so its permission check already sees storage
        // access.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity logo = Robolectric.buildActivity(LogoActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        print(logo);
        // If nothing is started within these two seconds, next is null and the run stops with an
        // exception.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = Shadows.shadowOf(logo).getNextStartedActivity();
        // Any screen other than LoginActivity maps to a null class, so buildActivity fails instead
        // of printing the wrong screen.
        Activity login = Robolectric.buildActivity(next.getComponent().getClassName().endsWith("LoginActivity")
                ? com.norsatra.frontier.activity.LoginActivity.class : null, next).setup().get();
        ShadowLooper.idleMainLooper();
        print(login);
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // Each visible TextView, buttons included, adds its text, or its hint in brackets when the
        // text is empty; only the view's own visibility is checked, not its parents'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) texts.append(" | ").append(text);
            else if (hint != null) texts.append(" | [").append(hint).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public static void main(String[] args) {
        // Exit code 0 when the run succeeds and 1 otherwise.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }
}
