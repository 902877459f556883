// Stand-in for the Answers analytics service of Crashlytics: a named custom event.
package com.crashlytics.android.answers;

public class CustomEvent {
    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
