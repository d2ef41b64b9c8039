/*
 * Callback for sharing a serializable object from an activity.
 */
package com.drarorel.android.cajreader;

import android.app.Activity;

import java.io.Serializable;

public interface ShareListener {
	void onShare(Activity activity, Serializable shareObject);
}
