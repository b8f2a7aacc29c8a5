/*
 * Stand-in for the Fabric SDK (not served): with logs the kits it is given, under the tag
 * "Fabric", as "with [KitName, ...]".
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    /**
     * Returns nothing and starts no kits here; Fabric returns its instance after initializing
     * them.
     */
    public static void with(Context context, Kit... kits) {
        List<String> names = new ArrayList<String>();
        for (Kit kit : kits) {
            names.add(kit.getClass().getSimpleName());
        }
        Log.i("Fabric", "with " + names);
    }
}
