/*
 * Receives broadcasts that change the current profile through ProfileAccess, choosing by the
 * "action" extra: "set" stores the "profile" extra and "clear" removes the current profile.
 * Intents with no extras or with any other action are only logged.
 */
package com.obnomex.commons.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obnomex.commons.ProfileAccess;

public class ProfileReceiver extends BroadcastReceiver {
	
	private static final String TAG = "Unity";
	
	public static final String ACTION = "action";
	public static final String PROFILE = "profile";
	public static final String ACTION_SET = "set";
	public static final String ACTION_CLEAR = "clear";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.w(TAG,"Receive broadcast");
	    
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// A fresh ProfileAccess is built for each broadcast using the receiving context.
			ProfileAccess profileAccess = new ProfileAccess(context);
			
			String action = extras.getString(ACTION);
			Log.w(TAG,"Receved action is "+action);
			if(ACTION_SET.equals(action)){
				// The value is null when the "profile" extra is absent, and it is passed on
				// unchanged.
				String newProfile = extras.getString(PROFILE);
				Log.w(TAG,"Receved profile is "+newProfile);
				profileAccess.setCurrentProfile(newProfile);
			}else if(ACTION_CLEAR.equals(action)){
				Log.w(TAG,"Clearing current profile");
				profileAccess.clearCurrentProfile();
			}
		}
	}

}
