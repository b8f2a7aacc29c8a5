package com.pribelix.android.geo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

/**
 * Runs single high-accuracy location polls. It counts them per day and lengthens the delay between
 * polls by stepping through the back-off list.
 */
public class OLPollLocation implements GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener {

	final String TAG = this.getClass().getName();

	/** The location client. */
	LocationClient mLocationClient;
	/** Intent for polling location */
	LocationRequest mLocationRequest;
	/** Entry point to google play services. */
	Context mContext;
	/** settings container */
	OLLocationSettings mLocSettings;
	/** Location Listener for polls */
	OLLocationListener mLocListener;

	public OLPollLocation(Context mContext, OLLocationSettings settings) {
		super();
		this.mContext = mContext;
		mLocSettings = settings;
		// Connect to get updates from Google Play service
		mLocationClient = new LocationClient(mContext, this, this);
	}

	/**
	 * do a poll for the service.
	 */
	void poll(OLLocationListener locationListener) {
		int pollbackOffIndex = mLocSettings.getPollBackOffIndex();
		// Resolve the delay for the index read here before doPoll advances it, so the follow-up
		// poll waits the delay of this index.
		assignCurrentPollbackoff(pollbackOffIndex);
		Log.d(TAG, "Current poll back off index:" + pollbackOffIndex
				+ " with value:" + mLocSettings.currentPollBackOffSeconds);
		doPoll(locationListener);
	}

	/**
	 * do the start up poll for the service
	 */
	void startupPoll(OLLocationListener locationListener) {
		locationListener.mIsStartupPoll = true;
		doPoll(locationListener);
	}

	/**
	 * polling helper for to support startup mode.
	 */
	private void doPoll(OLLocationListener locationListener) {
		// Are there any polls left today?
		int polls = mLocSettings.getPollsToday();
		// The daily count and the back-off index are updated before the limit check, so a refused
		// poll still counts. For example, with maxGpsRequestsPerDay 5 and 4 polls so far, the new
		// count is 5 and no request is made.
		polls = incrementPolls(polls);
		if (polls < mLocSettings.maxGpsRequestsPerDay) {
			mLocListener = locationListener;

			// When not connected, onConnected issues the request after connecting. A connect
			// already in progress is left to finish.
			if (mLocationClient.isConnected()) {
				// If locationClient is already connected, make a location
				// request
				requestLocationUpdates();
			} else if (!mLocationClient.isConnecting()) {
				// If mLocationClient is not connected, connect
				mLocationClient.connect();
			}

		}

	}

	/**
	 * True while a further entry exists. For a list of 3 entries it holds for indices 0 and 1
	 * only, and for an empty list it never holds for a non-negative index.
	 */
	boolean isLessThanLastPollingIndex(int pollBackOffIndex) {
		return pollBackOffIndex < mLocSettings.pollingBackoff.size() - 1;
	}

	/**
	 * Called by Location Services when the request to connect the client
	 * finishes successfully. At this point you can request the current
	 * location or start periodic updates
	 */
	public void onConnected(Bundle dataBundle) {
		// Display the connection status
		Log.v(TAG, ": onConnected (Google GMS Location)");
		requestLocationUpdates();
	}

	void assignCurrentPollbackoff(int pollBackOffIndex) {
		// An index past the end falls back to the last entry, and that index is stored back. With
		// an empty list the current delay is left unchanged.
		if (pollBackOffIndex < mLocSettings.pollingBackoff.size()) {
			mLocSettings.currentPollBackOffSeconds = mLocSettings.pollingBackoff
					.get(pollBackOffIndex).longValue();
		} else if (mLocSettings.pollingBackoff.size() > 0) {
			// Back off until the last back off.
			int lastPollingbackOff = mLocSettings.pollingBackoff.size() - 1;
			mLocSettings.currentPollBackOffSeconds = mLocSettings.pollingBackoff
					.get(lastPollingbackOff).longValue();
			// never increment beyond the polling backoff
			mLocSettings.setPollBackOffIndex(lastPollingbackOff);
		}
	}

	/**
	 * Advances the back-off index by at most one and never past the last entry, then stores and
	 * returns polls + 1.
	 */
	int incrementPolls(int polls) {
		int pollBackOffIndex = mLocSettings.getPollBackOffIndex();
		// NOTE: Use pollingBackoff.size() -1 to avoid going off the end of the
		// array
		if (isLessThanLastPollingIndex(pollBackOffIndex)) {
			pollBackOffIndex++;
		}
		mLocSettings.setPollBackOffIndex(pollBackOffIndex);

		int newPolls = polls + 1;
		mLocSettings.setCurrentNumberOfPolls(newPolls);
		Log.d(TAG, "Current number of polls for today: " + newPolls + " / "
				+ mLocSettings.maxGpsRequestsPerDay);
		return newPolls;
	}

	synchronized void schedulePoll() {
		// Don't schedule if there are no listeners yet
		if (mLocSettings.isLocationUpdatesRegistered()) {
			// The alarm delay is in milliseconds, so 300 seconds becomes 300000.
			OLCommonLocation.delayExecution(mContext, OLPollAlarmReceiver.class,
					mLocSettings.currentPollBackOffSeconds * 1000L);
		} else {
			deschedulePoll();
		}
	}
            
	void deschedulePoll() {
		OLCommonLocation.unregisterDelayedExecution(mContext,
				OLPollAlarmReceiver.class);
	}
        
        /**
         * gplay service calls here after connecting to the client
         */
        void requestLocationUpdates() {
            mLocationRequest = LocationRequest.create();

            // Use high accuracy
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // One fix per request. The listener then schedules the next poll instead of receiving
            // a stream of updates.
            mLocationRequest.setNumUpdates(1);

            // Uses the listener stored by doPoll, so doPoll must run before this request is made.
            mLocationClient.requestLocationUpdates(mLocationRequest, mLocListener);
        }

        /**
         * Called by Location Services when the request to connect the client is
         * lost.
         */
        @Override
        public void onDisconnected() {
            Log.d(TAG, ": onDisconnected (Google GMS Location)");
            // Drops the request of the most recently stored listener; a client whose connection is
            // already lost cannot remove it, and its requests end with the connection.
            if (mLocationClient.isConnected())
                mLocationClient.removeLocationUpdates(mLocListener);
        }

        /**
         * Called by Location Services when the request to connect the client
         * fails.
         */
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d(TAG, ": onConnectionFailed (Google GMS Location)");
        }



    
}
