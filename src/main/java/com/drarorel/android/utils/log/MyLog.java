/*
 * Offers static logging calls that each check one shared flag and, when it is set, pass the same
 * arguments on to the matching method of a single shared printer instance.
 */
package com.drarorel.android.utils.log;

public final class MyLog {
	/**
	 * Created once with this class as its argument and shared by every static method; it is
	 * public, so other code can replace it.
	 */
	public static CnkiPrint mPrint = new CnkiPrint(MyLog.class);
	/**
	 * Gate read by every method; nothing in this class assigns it again, so all calls go through.
	 */
	private static boolean canlog=true;

	public static void d(String TAG, String msg) {
		if(canlog)
		mPrint.d(TAG, msg);
	}

	public static void d(String TAG, Object object) {
		if(canlog)
		mPrint.d(TAG, object);
	}

	public static void e(String TAG, String msg) {
		if(canlog)
		mPrint.e(TAG, msg);
	}

	public static void e(String TAG, Object object) {
		if(canlog)
		mPrint.e(TAG, object);
	}
	
	public static void e(String TAG, String msg, Throwable tr){
		if(canlog)
			mPrint.e(TAG, msg, tr);
	}

	public static void w(String TAG, String msg) {
		if(canlog)
		mPrint.w(TAG, msg);
	}

	public static void w(String TAG, Object object) {
		if(canlog)
		mPrint.w(TAG, object);
	}

	public static void i(String TAG, String msg) {
		if(canlog)
		mPrint.i(TAG, msg);
	}

	public static void i(String TAG, Object object) {
		if(canlog)
		mPrint.i(TAG, object);
	}

	public static void v(String TAG, String msg) {
		if(canlog)
		mPrint.v(TAG, msg);
	}

	public static void v(String TAG, Object object) {
		if(canlog)
		mPrint.v(TAG, object);
	}

	public static void wtf(String TAG, String msg) {
		if(canlog)
		mPrint.wtf(TAG, msg);
	}

	public static void json(String TAG, String msg) {
		if(canlog)
		mPrint.json(TAG, msg);
	}

	public static void xml(String TAG, String msg) {
		if(canlog)
		mPrint.xml(TAG, msg);
	}
}
