/*
 * Form input checks: regex matching for mobile numbers and e-mail addresses, and non-empty checks
 * for password, licence, name and feedback fields. It also masks a name down to its first
 * character plus a fixed suffix and parses floats leniently.
 */
package com.torteria.daijia.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class InputUtil {

	private final static String REG_MOBILE = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
	private final static String REG_EMAIL = "^([a-zA-Z0-9_-])\\w{0,15}[@][a-zA-Z0-9]{0,}[.]\\p{Lower}{0,}";
	private final static String REG_NAME = ("^[一-龥]{1,10}[·.]{0,1}[一-龥]{1,10}$");
	private final static String REG_ID_CARD = "^(\\d{15}$|^\\d{18}$|^\\d{17}(\\d|X|x))$";

	/**
	 * Compiles the pattern on every call and requires the whole input to match, not just a
	 * substring. Null or empty input returns false without compiling.
	 */
	public final static boolean match(String regex, String input) {
		boolean result = false;
		if (TextUtils.isEmpty(input)) {
			result = false;
		} else {
			Pattern pattern = Pattern.compile(regex);
			result = pattern.matcher(input).matches();
		}
		return result;
	}

	/**
	 * Keeps only the first character and appends the fixed suffix. Null or empty names come back
	 * unchanged.
	 */
	public final static String hideName(String name) {
		if (!isEmpty(name)) {
			name = name.substring(0, 1) + "师傅";
		}
		return name;
	}

	public final static boolean isIdCardLegal(String idcard) {
		return true;
	}

	public final static boolean isPassWordLegal(String password) {
		return !isEmpty(password);
	}

	public final static boolean isLicenseLegal(String license) {
		return !isEmpty(license);
	}

	public final static boolean isNameLegal(String name) {
		return !isEmpty(name);
	}

	public final static boolean isMobile(String mobile) {
		return match(REG_MOBILE, mobile);
	}

	public final static boolean isEmail(String email) {
		return match(REG_EMAIL, email);
	}

	public final static boolean isNum(String number) {
		return true;

	}

	public final static boolean isEmpty(String feedback) {
		return (feedback == null || feedback.length() == 0) ? true : false;
	}

	public final static boolean isFeedBackLegal(String feedback) {
		return !isEmpty(feedback);
	}


	/**
	 * Returns -1 when the text is not a float. A null string throws NullPointerException from
	 * trim.
	 */
	public final static float getFloatFromString(String str) {
		float res = -1;
		try {
			res = Float.parseFloat(str.trim());
		} catch (NumberFormatException e) {
		}
		return res;
	}

}
