/*
 * Hashes a string to a 32-character hex digest.
 */
package com.torteria.daijia.util;

import java.security.MessageDigest;

public class MD5Util {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0 to 255 so each gives two digits, e.g. byte
				// -1 becomes ff.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
