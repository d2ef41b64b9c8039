/*
 * Reads the app's own version name from the package manager, returning an empty string when the
 * lookup throws.
 */
package com.drarorel.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class ErrorUtil {

	private final Context myContext;

	public ErrorUtil(Context context) {
		myContext = context;
	}
	
	public String getVersionName() {
		String versionName = "";
		try {
			PackageInfo i = myContext.getPackageManager().getPackageInfo(
					myContext.getPackageName(), 0);
			versionName = i.versionName;
		} catch (Exception e) {
			// Unable to get version name
		}
		return versionName;
	}
}
