/*
 * Forwards debug and error messages to android.util.Log only while a shared static flag is set;
 * the one-argument overloads log under a fixed default tag.
 */
package com.norvavel.pushmsg.pull.utils;

import android.util.Log;

public class TomPushMsgLog {

	/**
	 * While false, every method here returns without logging.
	 */
	static boolean isdebugable = true;
	static String TAG = "TOMPUSHMSG-SDK";

	public static void d(String msg) {
		if (isdebugable) {
			Log.d(TAG, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isdebugable) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (isdebugable) {
			Log.e(tag, msg);
		}
	}

	public static void e(String msg) {
		if (isdebugable) {
			Log.e(TAG, msg);
		}
	}
}
