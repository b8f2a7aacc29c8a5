package com.obnomex.unity3d.plugins.socialnetworking.googleplus;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to asynchronously access the Play people interface and fetch
 * all (visible) circle members for the logged user.
 */
public class PeopleAccessor implements ResultCallback<People.LoadPeopleResult> {

	private static final String LOG_TAG = "GooglePlusClient";
	
	/**
	 * Class with the result of reading the People data.
	 */
	class PeopleAccessorResult implements Result {

		private List<Person> result = new ArrayList<Person>();
		private Status status = null;
		private boolean connected;

		/**
		 * Indicates if this result was retrieved from the 'load connected'
		 * People service method.
		 */
		public boolean getConnected() {
			return connected;
		}

		/**
		 * Creates an instance which result was retrieved from the
		 * 'load connected' or the 'load visible' People service method.
		 * @param connected - retrieved from loadConnected?
		 */
        public PeopleAccessorResult(boolean connected) {
			this.connected = connected;
		}

		public List<Person> getResult() {
			return result;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public boolean append(People.LoadPeopleResult peopleData) {
			// Status is stored before the success check, so after a failed page getStatus reports
			// that failure while persons from earlier pages stay in the list.
			status = peopleData.getStatus();
			if (!status.isSuccess()) {
				Log.e(LOG_TAG, "LoadPeopleResult error=" + status.toString());
				return false;
			}

			PersonBuffer personBuffer = peopleData.getPersonBuffer();
			Log.d(LOG_TAG, personBuffer.getCount() + " persons found");
			try {
				for (Person p : personBuffer) {
					// Frozen copies stay usable after the buffer is closed below; the buffer's own
					// Person objects do not.
					result.add(p.freeze());
				}

				Log.d(LOG_TAG, result.size() + " persons added");
			} finally {
			    // Closed even when copying throws; nothing may read the buffer after this.
			    personBuffer.close();
			}
			return true;
		}
	}

	private PeopleAccessorResult result = null;

	private GoogleApiClient client;
	private boolean connected;
	private ResultCallback<PeopleAccessorResult> callback;

	/**
	 * Creates an instance of PeopleAccessor with both People source and Callback.
	 * @param client - Google API client instance to access the people service
	 * @param connected if the fetch be connected or visible members
	 * @param callback - the class which will receive the value of the operation.
	 */
	public PeopleAccessor(GoogleApiClient client, boolean connected,
			ResultCallback<PeopleAccessorResult> callback) {
		this.client = client;
		this.connected = connected;
		this.callback = callback;
	}

	/**
	 * Starts loading the people asynchronously. Once all pages are loaded
	 * or an error occurs, the callback is called with the result.
	 */
	public void load() {
        Log.d(LOG_TAG, "Going to load friends. Connected? " + connected);
        // Each load starts a fresh result, so persons from a previous load are dropped.
        result = new PeopleAccessorResult(connected);
        if (connected) {
            Plus.PeopleApi.loadConnected(client).setResultCallback(this);
        } else {
            Plus.PeopleApi.loadVisible(client, 1, null).setResultCallback(
                    this);
        }
	}

	@Override
	public void onResult(People.LoadPeopleResult peopleData) {
        Log.d(LOG_TAG, "LoadPeople result: " + peopleData.getStatus());
		// A failed page ends loading at once; the callback receives the partial list with the
		// failing status.
		if (!result.append(peopleData)) {
			callback.onResult(result);
		} else {
			String nextPageToken = peopleData.getNextPageToken();
			// A null page token marks the last page; otherwise this accessor is registered again
			// for the next page, so the callback runs once per load when every page returns.
			if (nextPageToken == null) {
				Log.d(LOG_TAG, "Result is complete");
				callback.onResult(result);
			} else {
				Log.d(LOG_TAG, "Has next page: " + nextPageToken);
				Plus.PeopleApi.loadVisible(client, nextPageToken)
						.setResultCallback(this);
			}
		}
	}
}
