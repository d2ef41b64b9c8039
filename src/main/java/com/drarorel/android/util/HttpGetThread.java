/*
 * Wraps a single blocking GET: run calls the static httpGet on this worker thread, decodes the
 * returned bytes and passes the string to the listener. httpGet keeps no state between calls, so
 * it can also be called directly from any background thread.
 */
package com.drarorel.android.util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * GETs one URL on its own thread and hands the body, read as UTF-8, to the listener on that
 * thread. A failed request hands over "".
 */
public class HttpGetThread extends Thread {

	public interface HttpGetListener {
		void getHttpResult(String result);
	}

	private HttpGetListener mListener;
	private String mUrl;

	public HttpGetThread(HttpGetListener listener, String url) {
		mListener = listener;
		mUrl = url;
	}

	@Override
	public void run() {
		String result = "";
		byte[] body = httpGet(mUrl);
		if (body != null) {
			try {
				result = new String(body, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Reached on every path, so the listener is called exactly once per run.
		mListener.getHttpResult(result);
	}

	/**
	 * Synchronous GET: the body on HTTP 200, otherwise null.
	 */
	public static byte[] httpGet(String url) {
		// Each call builds its own client; the shutdown in finally closes it even when the body is
		// returned from inside try.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(
				HttpProtocolParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		try {
			HttpGet httpget = new HttpGet(url);
			// 超时设置
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 15000);
			HttpResponse response = httpclient.execute(httpget);
			// Any other status falls through to the null return.
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toByteArray(response.getEntity());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
}
