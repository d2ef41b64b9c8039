/*
 * The reader's comment button calls this with the reader Activity and the CommentObject intent
 * extra.
 */
package com.drarorel.android.cajreader;

import android.app.Activity;

import java.io.Serializable;

public interface CommentListener {
	void onComment(Activity activity, Serializable commentObject);
}
