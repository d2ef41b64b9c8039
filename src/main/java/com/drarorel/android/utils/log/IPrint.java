/*
 * Declares a printing contract with one tag-plus-message method per level, where every level
 * except wtf also accepts an arbitrary object. It adds json and xml entry points and a generic log
 * call that takes an int level and a throwable.
 */
package com.drarorel.android.utils.log;

public abstract interface IPrint {

	public abstract void v(String paramString, Object paramObject);

	public abstract void v(String paramString1, String paramString2);

	public abstract void d(String paramString, Object paramObject);

	public abstract void d(String paramString1, String paramString2);

	public abstract void i(String paramString, Object paramObject);

	public abstract void i(String paramString1, String paramString2);

	public abstract void w(String paramString, Object paramObject);

	public abstract void w(String paramString1, String paramString2);

	public abstract void e(String paramString, Object paramObject);

	public abstract void e(String paramString1, String paramString2);
	
	/**
	 * Among the per-level methods, only error also carries a throwable.
	 */
	public abstract void e(String paramString1, String paramString2,
			Throwable paramThrowable);


	public abstract void wtf(String paramString1, String paramString2);

	public abstract void json(String paramString1, String paramString2);

	public abstract void xml(String paramString1, String paramString2);

	public abstract void log(int paramInt, String paramString1, String paramString2,
			Throwable paramThrowable);
}
