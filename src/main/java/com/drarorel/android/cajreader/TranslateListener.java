/*
 * Callback for translating text, given its activity and a serializable object.
 */
package com.drarorel.android.cajreader;

import android.app.Activity;

import java.io.Serializable;

public interface TranslateListener {
	void onTranslate(Activity activity, String text, Serializable translateObject);
}
