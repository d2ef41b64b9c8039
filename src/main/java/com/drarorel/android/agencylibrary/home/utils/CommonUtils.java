/*
 * Thin static wrappers: the network check goes to GeneralUtil.isNetworkConnected, and show and
 * showToast both display the text as a short Toast.
 */
package com.drarorel.android.agencylibrary.home.utils;

import android.content.Context;
import android.widget.Toast;

import com.drarorel.android.util.GeneralUtil;

public class CommonUtils {

	public static boolean isNetworkConnected(Context context) {
		return GeneralUtil.isNetworkConnected(context);
	}

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String text) {
		show(context, text);
	}
}
