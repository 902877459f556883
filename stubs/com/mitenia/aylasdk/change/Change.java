// Stand-in for the vendor SDK: a change of a device, handed to its change listeners.
package com.mitenia.aylasdk.change;

public class Change {
}
