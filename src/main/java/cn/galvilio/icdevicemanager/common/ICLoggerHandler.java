package cn.galvilio.icdevicemanager.common;

import android.util.Log;

// Logs under the tag "ICDevice", prefixed with the device's MAC address.
public class ICLoggerHandler {
	private static final String TAG = "ICDevice";

	public static void logInfo(String mac, String format, Object... args) {
		Log.i(TAG, mac + " " + String.format(format, args));
	}

	public static void logWarn(String mac, String format, Object... args) {
		Log.w(TAG, mac + " " + String.format(format, args));
	}
}
