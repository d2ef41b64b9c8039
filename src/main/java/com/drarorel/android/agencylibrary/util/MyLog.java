/*
 * Forwards each log level to android.util.Log only while the static canlog flag is true, so that
 * one flag silences every level at once.
 */
package com.drarorel.android.agencylibrary.util;

import android.util.Log;

public class MyLog {
	private static boolean canlog = true;

	public static void e(String tag, String msg) {
		if (canlog)
			Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (canlog)
			Log.w(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (canlog)
			Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (canlog)
			Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (canlog) {
			Log.v(tag, msg);
		}
	}
}
