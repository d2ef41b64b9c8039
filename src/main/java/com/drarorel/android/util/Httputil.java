package com.drarorel.android.util;

import com.drarorel.android.cajreader.utils.HttpFetcher;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Synchronous POSTs to a full URL. Only HTTP 200 counts: its body is returned, anything else
 * gives null. Call them off the UI thread.
 */
public class Httputil {

	/**
	 * POST without a body; the parameters travel in the URL's query string.
	 */
	public static JSONTokener httpPost(String url) {
		return httpPost(url, null);
	}

	/**
	 * POST of a JSON text, sent as UTF-8.
	 */
	public static JSONTokener httpPost(String url, String postString) {
		HttpPost httppost = new HttpPost(url);
		try {
			if (postString != null) {
				StringEntity entity = new StringEntity(postString, "UTF-8");
				entity.setContentType("application/json; charset=UTF-8");
				httppost.setEntity(entity);
			}
			byte[] body = execute(httppost);
			if (body != null) {
				return new JSONTokener(new String(body, "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uploads the file at filePath as multipart/form-data, in one part named "file", and returns
	 * the reply bytes; the reader's HttpFetcher does exactly this.
	 */
	public static byte[] httpFilePost(String url, String filePath) {
		return HttpFetcher.fetch(url, filePath);
	}

	private static byte[] execute(HttpPost httppost) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(
				HttpProtocolParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		try {
			// 超时设置
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 15000);
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toByteArray(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
}
