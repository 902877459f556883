// Stand-in for the Answers analytics service of Crashlytics: a screen-view event.
package com.crashlytics.android.answers;

public class ContentViewEvent {
    String contentName;

    public ContentViewEvent putContentName(String name) {
        contentName = name;
        return this;
    }
}
