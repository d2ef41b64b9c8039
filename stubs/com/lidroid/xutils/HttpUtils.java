// Stand-in for xUtils 2's HttpUtils: plain HTTP GET through HttpURLConnection on a background
// thread, with every RequestCallBack call posted to the main thread. send delivers the reply body
// as UTF-8 text; download writes the reply into a file, resuming with a Range request when asked.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	private static final int TIMEOUT = 15000;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Runs the request; onSuccess gets the reply body decoded as UTF-8 (the callers use T = String).
	 */
	public <T> HttpHandler<T> send(final HttpRequest.HttpMethod method, final String url, final RequestCallBack<T> callBack) {
		new Thread() {
			public void run() {
				postStart(callBack);
				HttpURLConnection conn = null;
				try {
					conn = open(url);
					conn.setRequestMethod(method.name());
					int code = conn.getResponseCode();
					if (code < 200 || code >= 300) {
						postFailure(callBack, new HttpException("HTTP " + code), conn.getResponseMessage());
						return;
					}
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					copy(conn.getInputStream(), body, conn.getContentLength(), 0, callBack);
					@SuppressWarnings("unchecked")
					T text = (T) new String(body.toByteArray(), "UTF-8");
					postSuccess(callBack, new ResponseInfo<T>(text));
				} catch (IOException e) {
					postFailure(callBack, new HttpException(e), e.getMessage());
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}.start();
		return new HttpHandler<T>();
	}

	/**
	 * Downloads url into the file target. With autoResume and an existing file, only the missing
	 * bytes are asked for (Range); a server that answers 200 instead gets the file rewritten, and
	 * 416 means the file is already whole. With autoRename, a file name given by the reply's
	 * Content-Disposition header replaces the target's name (same folder) at the end.
	 */
	public HttpHandler<File> download(final String url, final String target, final boolean autoResume, final boolean autoRename, final RequestCallBack<File> callback) {
		new Thread() {
			public void run() {
				postStart(callback);
				File file = new File(target);
				long have = (autoResume && file.exists()) ? file.length() : 0;
				HttpURLConnection conn = null;
				try {
					conn = open(url);
					if (have > 0)
						conn.setRequestProperty("Range", "bytes=" + have + "-");
					int code = conn.getResponseCode();
					if (code == 416 && have > 0) {
						postSuccess(callback, new ResponseInfo<File>(file));
						return;
					}
					if (code < 200 || code >= 300) {
						postFailure(callback, new HttpException("HTTP " + code), conn.getResponseMessage());
						return;
					}
					if (code != HttpURLConnection.HTTP_PARTIAL)
						have = 0;
					if (file.getParentFile() != null)
						file.getParentFile().mkdirs();
					long length = conn.getContentLength();
					OutputStream out = new FileOutputStream(file, have > 0);
					try {
						copy(conn.getInputStream(), out, length < 0 ? -1 : have + length, have, callback);
					} finally {
						out.close();
					}
					String name = autoRename ? fileNameOf(conn.getHeaderField("Content-Disposition")) : null;
					if (name != null) {
						File renamed = new File(file.getParentFile(), name);
						if (file.renameTo(renamed))
							file = renamed;
					}
					postSuccess(callback, new ResponseInfo<File>(file));
				} catch (IOException e) {
					postFailure(callback, new HttpException(e), e.getMessage());
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}.start();
		return new HttpHandler<File>();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/** The bare file name in filename="..." of a Content-Disposition value, or null. */
	private static String fileNameOf(String disposition) {
		if (disposition == null)
			return null;
		int i = disposition.indexOf("filename=");
		if (i < 0)
			return null;
		String name = disposition.substring(i + 9).trim();
		int semi = name.indexOf(';');
		if (semi >= 0)
			name = name.substring(0, semi).trim();
		name = name.replace("\"", "");
		name = new File(name).getName();
		return name.length() > 0 ? name : null;
	}

	/** Copies in to out, reporting progress at most every 200 ms and once at the end. */
	private void copy(InputStream in, OutputStream out, long total, long current, RequestCallBack<?> callback) throws IOException {
		byte[] buf = new byte[8192];
		long last = 0;
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				current += n;
				long now = System.currentTimeMillis();
				if (now - last >= 200) {
					last = now;
					postLoading(callback, total, current);
				}
			}
			postLoading(callback, total, current);
		} finally {
			in.close();
		}
	}

	private void postStart(final RequestCallBack<?> callback) {
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onStart();
			}
		});
	}

	private void postLoading(final RequestCallBack<?> callback, final long total, final long current) {
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onLoading(total, current, false);
			}
		});
	}

	private <T> void postSuccess(final RequestCallBack<T> callback, final ResponseInfo<T> info) {
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onSuccess(info);
			}
		});
	}

	private void postFailure(final RequestCallBack<?> callback, final HttpException error, final String msg) {
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onFailure(error, msg);
			}
		});
	}
}
