/*
 * Implements IPrint on top of android.util.Log. Every level method turns into one call to log()
 * with the matching priority, and objects go through String.valueOf. json and xml are printed at
 * DEBUG exactly as given. log() adds any throwable's stack trace to the message and uses the
 * class-derived default tag when the tag is null.
 */
package com.drarorel.android.utils.log;

import android.util.Log;

/**
 * IPrint over android.util.Log. A null tag falls back to the simple name of the class given to
 * the constructor.
 */
public class CnkiPrint implements IPrint {

	private String mDefaultTag;

	public CnkiPrint(Class<?> clazz) {
		mDefaultTag = clazz.getSimpleName();
	}

	@Override
	public void v(String tag, Object object) {
		// String.valueOf turns a null object into the text "null", not a NullPointerException.
		log(Log.VERBOSE, tag, String.valueOf(object), null);
	}

	@Override
	public void v(String tag, String msg) {
		log(Log.VERBOSE, tag, msg, null);
	}

	@Override
	public void d(String tag, Object object) {
		log(Log.DEBUG, tag, String.valueOf(object), null);
	}

	@Override
	public void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	@Override
	public void i(String tag, Object object) {
		log(Log.INFO, tag, String.valueOf(object), null);
	}

	@Override
	public void i(String tag, String msg) {
		log(Log.INFO, tag, msg, null);
	}

	@Override
	public void w(String tag, Object object) {
		log(Log.WARN, tag, String.valueOf(object), null);
	}

	@Override
	public void w(String tag, String msg) {
		log(Log.WARN, tag, msg, null);
	}

	@Override
	public void e(String tag, Object object) {
		log(Log.ERROR, tag, String.valueOf(object), null);
	}

	@Override
	public void e(String tag, String msg) {
		log(Log.ERROR, tag, msg, null);
	}

	@Override
	public void e(String tag, String msg, Throwable tr) {
		log(Log.ERROR, tag, msg, tr);
	}

	@Override
	public void wtf(String tag, String msg) {
		log(Log.ASSERT, tag, msg, null);
	}

	@Override
	public void json(String tag, String json) {
		// The JSON text is not pretty-printed; it is logged at DEBUG like any other message.
		log(Log.DEBUG, tag, json, null);
	}

	@Override
	public void xml(String tag, String xml) {
		log(Log.DEBUG, tag, xml, null);
	}

	@Override
	public void log(int priority, String tag, String msg, Throwable tr) {
		if (tr != null) {
			// The trace follows a newline; with a null msg the result starts with the text "null".
			msg = msg + '\n' + Log.getStackTraceString(tr);
		}
		// String.valueOf keeps a null message from reaching Log.println, which requires a non-null
		// message.
		Log.println(priority, tag != null ? tag : mDefaultTag, String.valueOf(msg));
	}
}
