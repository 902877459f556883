// Stand-in for the vendor SDK: what changed on a device (the names of the changed properties).
package com.mitenia.aylasdk.change;

import java.util.Set;

public class Change {
    private final Set<String> changedPropertyNames;

    public Change(Set<String> changedPropertyNames) {
        this.changedPropertyNames = changedPropertyNames;
    }

    public Set<String> getChangedPropertyNames() {
        return changedPropertyNames;
    }
}
