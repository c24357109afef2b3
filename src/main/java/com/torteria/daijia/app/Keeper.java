/*
 * Thin static wrapper over SharedPreferences in which every call names its file, so the same key
 * can live separately in, for example, "driver_info" and "PHONE_INFO". Each put opens its own
 * editor and commits at once, so values are written one key at a time. Reads fall back to the
 * given default.
 */
package com.torteria.daijia.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * Keeps small values in the SharedPreferences file named by each call.
 */
public class Keeper {

	private static SharedPreferences prefs(Context context, String file) {
		// Private mode: only this app can read the file.
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean def, String file) {
		return prefs(context, file).getBoolean(key, def);
	}

	public static String getString(Context context, String key, String def, String file) {
		return prefs(context, file).getString(key, def);
	}

	/**
	 * Returns null when the key is absent.
	 */
	public static String getString(Context context, String key, String file) {
		return getString(context, key, null, file);
	}

	public static int getInt(Context context, String key, int def, String file) {
		return prefs(context, file).getInt(key, def);
	}

	public static float getFloat(Context context, String key, float def, String file) {
		return prefs(context, file).getFloat(key, def);
	}

	public static void putBoolean(Context context, String key, boolean value, String file) {
		// commit writes before returning, so a read straight after sees the value.
		prefs(context, file).edit().putBoolean(key, value).commit();
	}

	public static void putString(Context context, String key, String value, String file) {
		prefs(context, file).edit().putString(key, value).commit();
	}

	public static void putInt(Context context, String key, int value, String file) {
		prefs(context, file).edit().putInt(key, value).commit();
	}

	public static void putFloat(Context context, String key, float value, String file) {
		prefs(context, file).edit().putFloat(key, value).commit();
	}

	public static void remove(Context context, String key, String file) {
		prefs(context, file).edit().remove(key).commit();
	}

	/**
	 * True only the first time it is asked on this install.
	 */
	public static boolean isFirstStart(Context context) {
		// Reads then clears the flag: a first call gets true and stores false, so every later call
		// gets false.
		boolean first = getBoolean(context, "FIRST_START", true, "PHONE_INFO");
		if (first) {
			putBoolean(context, "FIRST_START", false, "PHONE_INFO");
		}
		return first;
	}

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		putString(context, "token", token.getToken(), "weibo_info");
		// The expiry is stored as a long under "expiresTime" in a second commit, after the token.
		prefs(context, "weibo_info").edit().putLong("expiresTime", token.getExpiresTime()).commit();
	}
}
