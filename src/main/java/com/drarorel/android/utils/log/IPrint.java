/*
 * Declares a logging interface with Android-style level methods (v, d, i, w, e, wtf), each level
 * taking a String or any Object, plus JSON and XML formatting entries and a generic priority-based
 * log call.
 */
package com.drarorel.android.utils.log;

public interface IPrint {

	void v(String tag, Object object);

	void v(String tag, String msg);

	void d(String tag, Object object);

	void d(String tag, String msg);

	void i(String tag, Object object);

	void i(String tag, String msg);

	void w(String tag, Object object);

	void w(String tag, String msg);

	void e(String tag, Object object);

	void e(String tag, String msg);
	
	void e(String tag, String msg, Throwable tr);


	void wtf(String tag, String msg);

	void json(String tag, String json);

	void xml(String tag, String xml);

	void log(int priority, String tag, String msg, Throwable tr);
}
