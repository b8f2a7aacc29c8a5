package com.pribelix.android.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.CountDownLatch;

/**
 * Keeps two standing location requests, one triggered by distance and one by time. Each delivers
 * its updates through a PendingIntent to its own receiver.
 */
public class OLSigLocation implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener {

    final String TAG = this.getClass().getName();

    /** A request to connect to Location Services */
    LocationRequest mLocationRequest;
    /** The location client. */
    public LocationClient mLocationClient;

    OLLocationSettings mLocSettings;
    Context mContext;
    PendingIntent mSigDistanceReceiverIntent;
    PendingIntent mSigTimeReceiverIntent;

    /**
     * Released on the first successful connection so other threads can wait for it. Later
     * reconnects leave it at zero.
     */
    public final CountDownLatch mIsConnected = new CountDownLatch(1);
    
    public OLSigLocation(Context mContext, OLLocationSettings settings) {
        super();
        mLocSettings = settings;
        this.mContext = mContext;
        mLocationClient = new LocationClient(mContext, this, this);
    }
     
    
    /**
     * When already connected, updates are registered again at once. Otherwise onConnected
     * registers them once the connection completes.
     */
    void connectIfNotConnected() {
        if (mLocationClient.isConnected()) {
            // Make the location updates occur 
            configureLocationUpdates();
        } else if (!mLocationClient.isConnecting()) {
            // connect so we can later make the location updates occur.
            mLocationClient.connect();
        }
    }    

    /**
     * Removes the requests tied to both receiver intents.
     */
    void removeLocationUpdates() {
        mLocationClient.removeLocationUpdates(mSigDistanceReceiverIntent);
        mLocationClient.removeLocationUpdates(mSigTimeReceiverIntent);
    }    
    
    /**
     * Called by Location Services when the request to connect the client
     * finishes successfully. At this point you can request the current location
     * or start periodic updates
     */
    public void onConnected(Bundle dataBundle) {
        // Display the connection status
        Log.d(TAG, ": onConnected (Google GMS Location)");
        // Make pending intents, and request the location updates
        configureLocationUpdates();
        // Counted down after registration, so threads waiting on the latch find the requests in
        // place.
        mIsConnected.countDown();
    }

    void configureLocationUpdates() {
        // Make PendingIntents to use when calling location services. 
        mSigDistanceReceiverIntent = OLCommonLocation.createPendingIntent(mContext, OLSigDistanceListener.class);
        mSigTimeReceiverIntent = OLCommonLocation.createPendingIntent(mContext, OLSigTimeListener.class);

        // Always (de)register listeners after setting up the pending
        // intents because the pending intent is the key that ties
        // the request to the receiver.
        removeLocationUpdates();

        // Only register new listeners when location updates are enabled.
        if (mLocSettings.isLocationUpdatesRegistered()) {
            // Low power check for significant distance
            mLocationRequest = LocationRequest.create();
            // Fires when the device has moved at least significantDistanceMeters, at balanced
            // power.
            mLocationRequest
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mLocationRequest
                    .setSmallestDisplacement(mLocSettings.significantDistanceMeters);
            mLocationClient.requestLocationUpdates(mLocationRequest,
                    mSigDistanceReceiverIntent);

            // ~low power check for significant time
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            // Seconds are converted to milliseconds, so 900 becomes 900000. The fastest interval
            // equals the interval, so time updates arrive no more often than that.
            mLocationRequest.setInterval(mLocSettings.significantTimeSeconds * 1000L);
            mLocationRequest.setFastestInterval(mLocSettings.significantTimeSeconds * 1000L);
            mLocationClient.requestLocationUpdates(mLocationRequest,
                    mSigTimeReceiverIntent);
        }

    }

    /**
     * Called by Location Services when the request to connect the client is
     * lost.
     */
    @Override
    public void onDisconnected() {
        Log.d(TAG, ": onDisconnected (Google GMS Location)");
    }

    /**
     * Called by Location Services when the request to connect the client fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectResult) {
        Log.d(TAG, ": onConnectionFailed (Google GMS Location)");
    }
}
