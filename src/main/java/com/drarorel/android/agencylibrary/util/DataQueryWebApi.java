package com.drarorel.android.agencylibrary.util;

import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 网络数据查询类
 */
public class DataQueryWebApi
{
	static final private String TAG = "DataQueryWebApi";
	/**
	 * The single shared worker thread. It is created lazily by startQueryThread and set back to
	 * null by closeQueryThread, so the next query starts a fresh thread.
	 */
	static HttpThreadURL thread = null;
	
	static public void closeQueryThread()
	{
		if (thread != null && thread.isAlive())
		{
			Log.d(TAG, "closeQueryThread");
			thread.close();
			try {
				// Waits at most 100 ms for the worker to exit. The reference is dropped either
				// way, so a slow worker can briefly overlap a new one.
				thread.join(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
	}
	
	static void startQueryThread()
	{
		if (thread == null)
		{
			Log.d(TAG, "startQueryThread");
			thread = new HttpThreadURL();
			thread.start();
			
			// Spins until the thread reports alive, because closeQueryThread skips a thread whose
			// isAlive is still false.
			while (thread != null && !thread.isAlive())
				Thread.yield();
		}
	}
	
	/**
	 * 新建网络查询
	 * @param sUrl 查询的Url
	 * @param handler 回调Handler
	 * @param nMsgIndex 该查询的回调Message.what
	 */
	static public HttpThreadURL.Job addQuery(String sUrl, Handler handler, int nMsgIndex)
	{	
		// A null or empty URL returns null without starting the worker, so callers must handle a
		// null job.
		if (sUrl == null || sUrl.isEmpty()) return null;
		
		// 把url中的空格替换成加号
		sUrl = sUrl.replace(" ", "+");
		// Must come before addJob, because the thread field stays null until the worker is
		// started.
		startQueryThread();
		// If a job for the same URL is already queued, that existing job is returned and this
		// call's handler and arguments are dropped.
		return thread.addJob(sUrl, handler, nMsgIndex, null, null, 0, null, 0);
	}
	
	/**
	 * 新建网络查询
	 * @param sUrl 查询的Url
	 * @param handler 回调Handler
	 * @param nMsgIndex 该查询的回调消息msg.what
	 * @param obj  对象引用
	 */
	static public HttpThreadURL.Job addQuery(String sUrl, Handler handler, int nMsgIndex, Object obj)
	{	
		if (sUrl == null || sUrl.isEmpty()) return null;
		
		// 把url中的空格替换成加号
		sUrl = sUrl.replace(" ", "+");
		startQueryThread();
		return thread.addJob(sUrl, handler, nMsgIndex, obj, null, 0, null, 0);
	}
	
	/**
	 * 新建网络查询(POST方式)
	 * @param sUrl 查询的Url
	 * @param handler 回调Handler
	 * @param nMsgIndex 该查询的回调Message.what
	 * @param postData Post字段
	 */
	static public HttpThreadURL.Job addQuery(String sUrl, Handler handler, int nMsgIndex, String postData)
	{		
		if (sUrl == null || sUrl.isEmpty()) return null;
		
		// 把url中的空格替换成加号
		sUrl = sUrl.replace(" ", "+");
		startQueryThread();
		return thread.addJob(sUrl, handler, nMsgIndex, null, null, 0, postData, 0);
	}

	/**
	 * 新建网络查询(调用时指定的参数)
	 * @param sUrl 查询的Url
	 * @param handler 回调Handler
	 * @param nMsgIndex 该查询的回调Message.what
	 * @param nArg1 调用时指定的参数
	 */
	static public HttpThreadURL.Job addQuery(String sUrl, Handler handler, int nMsgIndex, int nArg1)
	{	
		if (sUrl == null || sUrl.isEmpty()) return null;
		
		// 把url中的空格替换成加号
		sUrl = sUrl.replace(" ", "+");
		startQueryThread();
		return thread.addJob(sUrl, handler, nMsgIndex, null, null, nArg1, null, 0);
	}
	
	/**
	 * 新建网络查询(调用时指定的字符串参数)
	 * @param sUrl 查询的Url
	 * @param handler 回调Handler
	 * @param nMsgIndex 该查询的回调Message.what
	 * @param backString 调用时指定的参数(字符串)
	 */
	static public HttpThreadURL.Job addQuery(String sUrl, Handler handler, String backString, int nMsgIndex)
	{
		if (sUrl == null || sUrl.isEmpty()) return null;
		
		// 把url中的空格替换成加号
		sUrl = sUrl.replace(" ", "+");
		startQueryThread();
		return thread.addJob(sUrl, handler, nMsgIndex, null, backString, 0, null, 0);
	}

	
	/**
	 * 带Post数据的查询
	 * @param sUrl 查询的Url
	 * @param handler 回调Handler
	 * @param nMsgIndex 该查询的回调Message.what
	 * @param obj  对象引用
	 * @param backString 调用时指定的参数
	 * @param postData Post字段
	 */
	static public HttpThreadURL.Job addQuery(String sUrl, Handler handler, int nMsgIndex, Object obj, String backString, String postData)
	{
		if (sUrl == null || sUrl.isEmpty()) return null;
		
		// 把url中的空格替换成加号
		sUrl = sUrl.replace(" ", "+");
		startQueryThread();
		return thread.addJob(sUrl, handler, nMsgIndex, obj, backString, 0, postData, 0);
	}
	
	/**
	 * 从url获取文本数据，不带http头部
	 * @param url 查询的Url
	 */
	public static HttpThreadURL.Job GetUrlWithoutHeader(String url, Handler handler, int msgIndex)
	{
		if (url == null || url.isEmpty())
			return null;
		
		url = url.replace(" ", "+");
		startQueryThread();
		// The other overloads pass 0 (HAS_HEADER) as the last argument.
		return thread.addJob(url, handler, msgIndex, null, null, 0, null, HttpThreadURL.NO_HEADER);
	}
	
	/**
	 * Returns null if UTF-8 is unsupported. URLEncoder turns spaces into "+", e.g. "a b" becomes
	 * "a+b".
	 */
	public static String urlEncodeToUTF8ForChinese(String str) {
		String result = null;
		try {
			result = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
