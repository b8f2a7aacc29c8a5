package com.pribelix.android.geo;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationListener;

/**
 * Receives single location fixes from the polls in OLPollLocation and passes each one to the
 * shared location handler.
 */
public class OLLocationListener implements LocationListener {

    final String TAG = this.getClass().getName();

    /** Keep a reference to CommonLocation */
    OLCommonLocation mCommonLocation;
    /** Keep a reference to PollLocation */
    OLPollLocation mPollLocation;
    /** Keep a reference to the context. */
    Context mContext;
    /** Are we performing the initial service poll? */
    boolean mIsStartupPoll;

    OLLocationListener(Context context, OLCommonLocation commonLocation, OLPollLocation pollLocation) {
            mContext = context;
            mCommonLocation = commonLocation;
            mPollLocation = pollLocation;
    }
    
    /**
     * A new location update is received.
     *
     */
    public void onLocationChanged(Location location) {
        Log.v(TAG, ": onLocationChanged (Google GMS Location)");
        Log.v(TAG, "Location : " + location.toString());
        try {
            // Any exception, including one from scheduling, is logged here and goes no further
            // than this callback.
            mCommonLocation.receivedLocation(mContext, location);

            // Now schedule polling unless this is the startup poll.
            if (!mIsStartupPoll) {
                // Only fixes from a non-startup poll chain the next poll, using the current
                // back-off delay.
                mPollLocation.schedulePoll();
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception caught in the poll gps location listener: " + e);
        }
    }
}
