/*
 * Reads phone and SIM details from the system TelephonyManager, always through the application
 * context. Two getters return the line number and the SIM serial, falling back to null when the
 * call throws. tm reads many call, data, network, cell and SIM values and writes a subset of them
 * to the log through L.logi.
 */
package com.torteria.daijia.util;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;

public class MobileUtil {

	/**
	 * Any exception, such as a missing phone-state permission, leaves the result null. The
	 * platform call itself may also return null or an empty string.
	 */
	public final static String getLocalMobileNumber(Context context) {
		TelephonyManager tm = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
		String mobileNumber = null;
		try {
			mobileNumber = tm.getLine1Number();
		} catch (Exception e) {
		}

		return mobileNumber;
	}

	/**
	 * Same fallback as getLocalMobileNumber: null when the SIM serial cannot be read.
	 */
	public final static String getSimId(Context context) {
		TelephonyManager telephonemanage = ((TelephonyManager) context
				.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
		String simId = null;
		try {
			simId = telephonemanage.getSimSerialNumber();
		} catch (Exception e) {
		}
		return simId;
	}

	/**
	 * Diagnostic dump. Unlike the getters, these calls have no try block, so an exception from any
	 * of them ends the method early. Each logged value goes out at INFO with its call name as
	 * prefix.
	 */
	public final static void tm(Context context) {
		TelephonyManager tm = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
		int type = tm.getCallState();
		int activity = tm.getDataActivity();
		L.logi("tm.getDataActivity()", activity);
		int state = tm.getDataState();
		L.logi("tm.getDataState()", state);
		String deviceId = tm.getDeviceId();
		L.logi("tm.getDeviceId();", deviceId);
		String softVersion = tm.getDeviceSoftwareVersion();
		L.logi("tm.getDeviceSoftwareVersion();", softVersion);
		String line1Number = tm.getLine1Number();
		L.logi("tm.getLine1Number();", line1Number);
		// The list is null where the device gives no neighbouring cells.
		List<NeighboringCellInfo> infos = tm.getNeighboringCellInfo();
		// For each neighbouring cell, the area code, network type, scrambling code and signal
		// strength are logged.
		for (NeighboringCellInfo info : infos != null ? infos : Collections.<NeighboringCellInfo>emptyList()) {
			int cid = info.getCid();
			int lac = info.getLac();
			int networktype = info.getNetworkType();
			int pcs = info.getPsc();
			int rssi = info.getRssi();
			L.logi("info.getLac();", lac);
			L.logi("info.getNetworkType();", networktype);
			L.logi("info.getPsc();", pcs);
			L.logi("info.getRssi();", rssi);
		}
		String countryIso = tm.getNetworkCountryIso();
		String networkOperator = tm.getNetworkOperator();
		L.logi("tm.getNetworkOperator()", networkOperator);
		String networkOperatorName = tm.getNetworkOperatorName();
		L.logi("tm.getNetworkOperatorName()", networkOperatorName);
		int tmType = tm.getNetworkType();
		int phoneType = tm.getPhoneType();
		String simCountryIso = tm.getSimCountryIso();
		String simOperatorCode = tm.getSimOperator();
		String simOperatorName = tm.getSimOperatorName();
		String simSerialNumber = tm.getSimSerialNumber();
		L.logi("tm.getSimSerialNumber()", simSerialNumber);
		int simState = tm.getSimState();
		String subscriberId = tm.getSubscriberId();
		String voiceAlertTag = tm.getVoiceMailAlphaTag();
		String voiceNumber = tm.getVoiceMailNumber();
		boolean isIccCardAlble = tm.hasIccCard();
		boolean isRoaming = tm.isNetworkRoaming();
	}
}
