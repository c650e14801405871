/*
 * Gives one id per device for the process. The first getInstance call reads ANDROID_ID and, when
 * that is empty, uses a random UUID kept in private preferences, so later runs get the same one.
 * Later calls return that same instance and ignore their context.
 */
package com.norvavel.pushmsg.pull.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * This device's id: ANDROID_ID, else one made once and kept.
 */
public class DIdUtil {

	private static final String PREFS = "tompushmsgdid";
	private static final String PREFS_DID = "did";

	private static DIdUtil instance;

	private final String dId;

	private DIdUtil(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			id = sp.getString(PREFS_DID, "");
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString();
				// commit() writes synchronously, so the id is stored before the constructor
				// returns.
				sp.edit().putString(PREFS_DID, id).commit();
			}
		}
		dId = id;
	}

	public static synchronized DIdUtil getInstance(Context context) {
		if (instance == null) {
			instance = new DIdUtil(context);
		}
		return instance;
	}

	public String getDId() {
		return dId;
	}
}
