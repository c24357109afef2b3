/*
 * Reads the app's own versionName and parses it as a float.
 */
package com.torteria.daijia.util;

import android.content.Context;

public class VersionUtil {

	/**
	 * The package's versionName read as a number, e.g. "1.0" gives 1.0.
	 */
	public static float getVersionName(Context context) throws Exception {
		// A name with two dots, such as "1.2.3", throws NumberFormatException.
		return Float.parseFloat(context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).versionName);
	}
}
