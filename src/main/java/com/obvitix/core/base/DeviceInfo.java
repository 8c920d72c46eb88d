/*
 * Reports telephony and build details about the device as a Bundle, and reports whether mobile
 * data is connected. The constructor stores the Context and TelephonyManager in static fields.
 * Every instance therefore shares the most recently passed ones, and both methods need a
 * constructor call first.
 */
package com.obvitix.core.base;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class DeviceInfo {

	public static final String TAG = "DeviceInfo";
	
	public static final String KEY_IMEI = "imei";
	public static final String KEY_MODEL = "model";
	public static final String KEY_OS_BUILD 	 = "os_build";
	public static final String KEY_OS_VERSION	 = "os_version";
	public static final String KEY_SW_VERSION 	 = "software_version";
	public static final String KEY_BB_VERSION 	 = "baseband_version";
	public static final String KEY_FW_VERSION 	 = "firmware_version";
	public static final String KEY_HW_VERSION 	 = "hardware_version";
	public static final String KEY_RELEASE 		 = "release";
	public static final String KEY_BRAND		 = "brand";
	public static final String KEY_MFGR			 = "mfgr";
	public static final String KEY_BOARD		 = "board";
	public static final String KEY_RADIO		 = "radio";

	private static Context mContext;
	private static TelephonyManager teleManager;
	
	public DeviceInfo(Context context) {
		mContext = context;
		teleManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public boolean dataConnected() {
		return teleManager.getDataState() == TelephonyManager.DATA_CONNECTED;
	}
	
	/**
	 * Fills only imei, model, os_build and os_version, plus empty baseband and firmware entries;
	 * the other KEY_ constants get no value here. os_build takes the SDK string and os_version
	 * takes SDK_INT as text, so on API level 19 both read "19".
	 */
	public Bundle getDeviceInfo() {		
		Bundle deviceInfo = new Bundle();
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		deviceInfo.putString(KEY_IMEI, telephonyManager.getDeviceId());
		deviceInfo.putString(KEY_MODEL, android.os.Build.MODEL);
		deviceInfo.putString(KEY_OS_BUILD, android.os.Build.VERSION.SDK);
		deviceInfo.putString(KEY_OS_VERSION, Integer.toString(android.os.Build.VERSION.SDK_INT));
		deviceInfo.putString(KEY_BB_VERSION, "");
		deviceInfo.putString(KEY_FW_VERSION, "");
		Trail.pitstop(TAG, "getDeviceInfo", "imei: " + deviceInfo.getString(KEY_IMEI));
		return deviceInfo;
	}
}
