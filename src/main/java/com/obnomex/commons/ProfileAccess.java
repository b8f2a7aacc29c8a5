/*
 * Keeps the selected profile, one of the PROFILES names, in the package-named shared preferences
 * and uses it to pick profile-specific manifest meta-data. Names are upper-cased before they are
 * checked or stored, and an unknown stored name falls back to PROD. getMetadataString() looks for
 * a key with the profile suffix first and falls back to the bare key.
 */
package com.obnomex.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class ProfileAccess {
	
	private final static String TAG = "Unity";
	
	private final static String PREFS_PROFILE = "profile";
	
	private Context context;
	private Bundle bundle;
	private static ProfileAccess instance;
	
	/**
	 * The activity of the first caller stays as the instance's context from then on, even if that
	 * activity is later replaced.
	 */
	public static ProfileAccess getInstance(){
		
		if(instance == null){
			instance = new ProfileAccess(UnityPlayer.currentActivity);
		}
		
		return instance;
	}
	
	enum PROFILES {
		TEST,
		HALFBRICK,
		PROD
	}

	public ProfileAccess(Context context) {
		this.context = context;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none, and getMetadataString() then
			// returns null for every key.
			bundle = ai.metaData;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		}
		catch (NullPointerException e) {
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
	}

	public String getDefaultProfile() {
		return PROFILES.PROD.toString();
	}

	public boolean hasCurrentProfile() {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);

		return prefs.contains(PREFS_PROFILE);
	}


	public String getCurrentProfile() {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);

		// Example: a stored test becomes TEST and is valid. A stored beta fails the check, so PROD
		// is returned while the stored value stays unchanged.
		String current = prefs.getString(PREFS_PROFILE, getDefaultProfile());
		current = sanitizeProfile(current);
		if (!isValidProfile(current)) {
			String defaultProfile = getDefaultProfile();
			Log.e(TAG, "Cannot use stored profile: " +
					current + " Using " + defaultProfile + " instead.");
			current = defaultProfile;
		}

		return current;
	}


	public boolean isValidProfile(String profileName) {
		boolean valid = false;
		try {
			// valueOf is case-sensitive and throws on unknown names and on null, so any exception
			// means the name is invalid.
			PROFILES.valueOf(profileName);
			valid = true;
		}
		catch (Exception e) {
		}
		return valid;
	}

	private String sanitizeProfile(String originalProfileName) {
		return originalProfileName.toUpperCase(Locale.US);
	}


	public void setCurrentProfile(String newProfile) {

		String profileName = sanitizeProfile(newProfile);

		if (!isValidProfile(profileName)) {
			Log.e(TAG, "Invalid profile name received: " + profileName + ". Ignoring");
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		editor.putString(PREFS_PROFILE, profileName);
		editor.commit();
	}

	public void clearCurrentProfile() {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		editor.remove(PREFS_PROFILE);
		editor.commit();

	}


	public String getMetadataString(String key) {
		// Example: key api_url with profile TEST looks up api_url:TEST first and falls back to
		// api_url.
		String keyWithProfile = key + ":" + getCurrentProfile();
		if (bundle == null) {
			return null;
		} else if (bundle.containsKey(keyWithProfile)) {
			return bundle.getString(keyWithProfile);
		} else {
			return bundle.getString(key);
		}
	}
}
