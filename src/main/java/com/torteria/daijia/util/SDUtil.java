/*
 * Checks that external storage is mounted and builds paths on it. The image path ends in a slash
 * so a file name can be appended directly, and no directory is created.
 */
package com.torteria.daijia.util;

import android.os.Environment;

public class SDUtil {
	public static final boolean isSDAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static final String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static final String getSDImagePath() {
		return getSDPath() + "/SoDaiJia/image/";
	}

}
