/*
 * Declares six logging levels, each taking a tag and a message string.
 */
package com.drarorel.android.utils.log;

public interface ILog {
	void v(String tag, String msg);

	void d(String tag, String msg);

	void i(String tag, String msg);

	void w(String tag, String msg);

	void e(String tag, String msg);

	void wtf(String tag, String msg);
}
