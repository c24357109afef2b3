/*
 * Device checks an activity runs before location or network work: whether the GPS provider is on
 * and whether an active network is connected. It also offers a jump to the system location
 * settings so the user can switch GPS on.
 */
package com.torteria.daijia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class CheckUtil {

	public final static boolean isGpsEnable(Activity activity) {
		LocationManager locationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Opens the system location source settings screen in a new task. The method returns at once
	 * and does not report whether the user enabled anything.
	 */
	public final static void enableLocationSettings(Activity activity) {
		Intent settingsIntent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(settingsIntent);
	}

	public final static boolean isNetAvailable(Context context) {
		boolean isNetAvailalbe = false;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which counts as unavailable, as does an active network
		// that is not yet connected.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			isNetAvailalbe = true;
		}
		return isNetAvailalbe;
	}
}
