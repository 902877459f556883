// Stand-in for the Fabric crash-reporting start-up: it only records which kits were started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
    }
}
