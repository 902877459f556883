// Stand-in for the Answers analytics service of Crashlytics: events are written to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", "content view: " + event.contentName);
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom event: " + event.name);
    }
}
