/*
 * Keeps one process-wide wrapper around the private "update_info" preferences file, created on the
 * first getMySharedPreferences call, and reads and writes int and string values in it.
 */
package com.drarorel.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One shared preferences file for the app update state (updateStatus, lastUpdateVersion,
 * lastUpdateVersionName).
 */
public class MySharedPreferences {

	private static final String PREFS_NAME = "update_info";
	private static MySharedPreferences msInstance;
	private SharedPreferences mPreferences;

	private MySharedPreferences(Context context) {
		// Uses the application context, so the singleton never holds on to the Activity it was
		// first created from.
		mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
	}

	public static synchronized MySharedPreferences getMySharedPreferences(Context context) {
		if (msInstance == null) {
			msInstance = new MySharedPreferences(context);
		}
		return msInstance;
	}

	public int getIntValue(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void setIntValue(String key, int value) {
		// commit() writes to disk synchronously before returning.
		mPreferences.edit().putInt(key, value).commit();
	}

	public void setValue(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}
}
