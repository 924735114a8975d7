/*
 * Holds geofencing, location-update and accuracy settings as public fields backed by a private
 * SharedPreferences file. load() builds an instance and fills it through refresh(), which reads
 * each key with a fallback default. Callers change the fields directly and call save() to write
 * them back with commit(). hashCode() is derived from the same fields save() writes.
 */
package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.LocationUtil;

import java.util.UUID;

/**
 * Generic geofence configuration
 */
public class GeofenceConfig {

	public static final String SHARED_PREFS = "inmarket.geofencing";

	/**
	 * Set only in load(), and the constructor is private, so every instance has the context that
	 * refresh() and save() need.
	 */
	private Context context;

	//Sleep Info
	public int sleepSeconds;

	//Geofence info
	public int geofenceExpiryInterval;
	public int boundaryRegionRadius;
	public int minDwellTimeForValidEntry;
	public int minDistanceForLocationUpdate;
	public int locationUpdateFastestInterval;
	public int topOppRange;
	public boolean locationExitsEnabled;

	//Notification Info
	public String notificationSecret;

	//Accuracy Info
	public int desiredAccuracy;
	public int desiredAccuracyTimeout;

	//Location update priority
	public int locationUpdatePriority;

	//location refresh accuracy check
	public boolean locationRefreshAccuracyCheckEnabled;


	public static synchronized GeofenceConfig load(Context context) {
		GeofenceConfig geofenceSettings = new GeofenceConfig();
		geofenceSettings.context = context;

		geofenceSettings.refresh();

		return geofenceSettings;
	}


	private GeofenceConfig() {
	}


	// restores values in memory from persisted files
	public synchronized void refresh() {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

		// Each read falls back to its default when the key is absent, so a first run gets these
		// values.
		sleepSeconds = preferences.getInt("sleepSeconds", 30);
		// Defaults are the int-truncated results of LocationUtil.convertFeetToMeters for 300 and
		// 100 feet.
		topOppRange = preferences.getInt("topOppRange", (int) LocationUtil.convertFeetToMeters(300.0));
		desiredAccuracy = preferences.getInt("desiredAccuracy", (int) LocationUtil.convertFeetToMeters(100.0));
		desiredAccuracyTimeout = preferences.getInt("desiredAccuracyTimeout", 10);
		// With no stored value a new random UUID is made on each refresh; saving it on the first
		// run keeps later refreshes returning that same value.
		notificationSecret = preferences.getString("notificationSecret", UUID.randomUUID().toString());
		locationUpdatePriority = preferences.getInt("locationUpdatePriority", 102);
		// Stored under minDistanceBeforeUpdate, and the dwell field under dwellTime; save() must
		// keep using these same key names or refresh() falls back to the defaults.
		minDistanceForLocationUpdate = preferences.getInt("minDistanceBeforeUpdate", 1000);
		geofenceExpiryInterval = preferences.getInt("geofenceExpiryInterval", 3600);
		minDwellTimeForValidEntry = preferences.getInt("dwellTime", 0);
		boundaryRegionRadius = preferences.getInt("boundaryRegionRadius", 500);
		locationExitsEnabled = preferences.getBoolean("locationExitsEnabled", false);
		locationUpdateFastestInterval = preferences.getInt("locationUpdateFastestInterval", 0);
		locationRefreshAccuracyCheckEnabled = preferences.getBoolean("locationRefreshAccuracyCheckEnabled", false);

		if (!preferences.contains("notificationSecret")) {
			// write prefs to memory, if it's the first time we've saved the generated notification secret string
			save();
		}
	}


	//saves values in memory to persistent files
	public synchronized void save() {
		// Writes 11 fields; desiredAccuracy and desiredAccuracyTimeout are only read in refresh(),
		// so their defaults apply unless the keys were written elsewhere.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("sleepSeconds", sleepSeconds);
		editor.putInt("dwellTime", minDwellTimeForValidEntry);
		editor.putInt("topOppRange", topOppRange);
		editor.putInt("locationUpdatePriority", locationUpdatePriority);
		editor.putInt("minDistanceBeforeUpdate", minDistanceForLocationUpdate);
		editor.putInt("geofenceExpiryInterval", geofenceExpiryInterval);
		editor.putString("notificationSecret", notificationSecret);
		editor.putInt("boundaryRegionRadius", boundaryRegionRadius);
		editor.putBoolean("locationExitsEnabled", locationExitsEnabled);
		editor.putInt("locationUpdateFastestInterval", locationUpdateFastestInterval);
		editor.putBoolean("locationRefreshAccuracyCheckEnabled", locationRefreshAccuracyCheckEnabled);

		//we use commit() instead of apply() since apply() is ASYNC. This way the entire "refresh" is synchronous
		editor.commit();
	}


	@Override
	//hash code based on the saved settings
	public int hashCode() {
		// Joins the 11 saved fields as text in save() order and returns that string's hash, so two
		// instances with equal saved fields give equal hashes. Changing a field's format or the
		// order changes every hash.
		String hashCodeString = "";
		hashCodeString += String.valueOf(sleepSeconds);
		hashCodeString += String.valueOf(minDwellTimeForValidEntry);
		hashCodeString += String.valueOf(topOppRange);
		hashCodeString += String.valueOf(locationUpdatePriority);
		hashCodeString += String.valueOf(minDistanceForLocationUpdate);
		hashCodeString += String.valueOf(geofenceExpiryInterval);
		hashCodeString += notificationSecret;
		hashCodeString += String.valueOf(boundaryRegionRadius);
		hashCodeString += String.valueOf(locationExitsEnabled);
		hashCodeString += String.valueOf(locationUpdateFastestInterval);
		hashCodeString += String.valueOf(locationRefreshAccuracyCheckEnabled);
		Log.v("GeofenceConfig", "hashCodeString = " + hashCodeString);
		return hashCodeString.hashCode();
	}


}
