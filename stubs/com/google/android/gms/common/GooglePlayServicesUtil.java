/*
 * Stand-in for Google Play services' older availability helper (see GoogleApiAvailability); its
 * error dialog asks the user to install Play services.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // This dialog has no buttons and does not use requestCode; Play services' dialog has a
        // button that starts the install with that request code.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("This game needs Google Play services (error " + errorCode + "). Install them?")
                .create();
    }
}
