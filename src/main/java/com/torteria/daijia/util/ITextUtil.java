/*
 * String helpers: null-safe trimming and joining, a multi-byte character test, and GZIP
 * compression of UTF-8 text and back. They also offer lenient number parsing that returns -1 on
 * bad input, and range rules for money and rate inputs.
 */
package com.torteria.daijia.util;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ITextUtil {
	/**
	 * Step that money inputs must be a whole multiple of.
	 */
	private static final int cell_money = 50;

	public final static String trimNull(String str) {
		return str == null ? "" : str.trim();
	}

	/**
	 * Null and empty parts are skipped, and the separator goes only between kept parts, so a comma
	 * with "a", null, "b" gives "a,b".
	 */
	public final static String concatWith(String split, String... strs) {
		if (strs == null || strs.length == 0) {
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (String str : strs) {
			if (!TextUtils.isEmpty(str)) {
				if (stringBuilder.length() > 0) {
					stringBuilder.append(split);
				}
				stringBuilder.append(str);
			}
		}
		return stringBuilder.toString();
	}

	// Multi-byte characters make the byte length differ from the char length.
	public final static boolean containChinese(String string) {
		boolean result = false;
		if (!TextUtils.isEmpty(string)) {
			// getBytes uses the platform default charset, so any character that encodes to more
			// than one byte makes this true, not only Chinese ones.
			if (string.getBytes().length != string.length()) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	public final static boolean isEmpty(String input) {
		if (input == null || input.length() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	public final static byte[] compress(String str) throws IOException {
		byte[] res = null;
		if (str != null && str.length() > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes("UTF-8"));
			// Closing before toByteArray is needed because close writes the GZIP trailer; without
			// it the bytes could not be decompressed. Null or empty input returns null, not an
			// empty array.
			gzip.close();
			res = out.toByteArray();
		}
		return res;
	}

	/**
	 * Inverse of compress for non-empty input. Null or empty input gives an empty string, and
	 * bytes that are not GZIP data raise IOException.
	 */
	public final static String unCompress(byte[] bytes) throws IOException {
		String res = "";
		if (bytes != null && bytes.length > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			GZIPInputStream gzip = new GZIPInputStream(in);
			byte[] buffer = new byte[256];
			int n;
			while ((n = gzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			res = out.toString("UTF-8");
		}
		return res;

	}

	/**
	 * -1 marks unparsable text, so it cannot be told apart from the input "-1". A null string
	 * throws NullPointerException from trim, which is not caught.
	 */
	public final static int getIntFromString(String str) {
		int res = -1;
		try {
			res = Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
		}
		return res;
	}

	public final static float getFloatFromString(String str) {
		float res = -1;
		try {
			res = Float.parseFloat(str.trim());
		} catch (NumberFormatException e) {
		}
		return res;
	}

	/**
	 * True for multiples of 50, including 0 and negatives such as -100.
	 */
	public final static boolean isMoneyInputLegal(int money) {
		return money % cell_money == 0 ? true : false;
	}

	/**
	 * Both ends are excluded, so 0 and 100 fail and 99.5 passes.
	 */
	public final static boolean isRateInputLegal(float rate) {
		return rate > 0 && rate < 100 ? true : false;
	}
}
