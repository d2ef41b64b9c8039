package com.drarorel.android.util;

import android.net.Uri;
import android.os.Environment;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads a file asynchronously to <external storage>/<saveDir>/<decoded last URL segment>.
 * It uses the client configured through OkHttpUtils. The listener is called on okhttp's worker
 * thread.
 */
public class DownloadUtil {

	private static DownloadUtil downloadUtil;

	public interface OnDownloadListener {
		void onDownloadSuccess() throws IOException;

		/**
		 * @param progress percent downloaded, 0..100
		 */
		void onDownloading(int progress);

		void onDownloadFailed();
	}

	public static synchronized DownloadUtil get() {
		if (downloadUtil == null) {
			downloadUtil = new DownloadUtil();
		}
		return downloadUtil;
	}

	public void download(final String url, final String saveDir, final OnDownloadListener listener) {
		Request request = new Request.Builder().url(url).build();
		OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				listener.onDownloadFailed();
			}

			@Override
			public void onResponse(Response response) throws IOException {
				boolean ok = false;
				try {
					File dir = new File(Environment.getExternalStorageDirectory(), saveDir);
					File file = new File(dir, getNameFromUrl(url));
					if (response.isSuccessful()) {
						dir.mkdirs();
						ok = save(response, file, listener);
					}
				} finally {
					response.body().close();
				}
				if (ok) {
					listener.onDownloadSuccess();
				} else {
					listener.onDownloadFailed();
				}
			}
		});
	}

	/**
	 * Writes the body to file; on failure the partial file is removed, since it would later be
	 * taken for a finished download.
	 */
	private static boolean save(Response response, File file, OnDownloadListener listener) {
		FileOutputStream fos = null;
		try {
			long total = response.body().contentLength();
			InputStream is = response.body().byteStream();
			fos = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long sum = 0;
			int len;
			int percent = -1;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				sum += len;
				if (total > 0 && (int) (sum * 100 / total) != percent) {
					percent = (int) (sum * 100 / total);
					listener.onDownloading(percent);
				}
			}
			fos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
			file.delete();
			return false;
		}
	}

	/**
	 * The name PDFLoadActivity.getLocalPath looks for: everything after the last '/', decoded.
	 */
	private static String getNameFromUrl(String url) {
		return Uri.decode(url.substring(url.lastIndexOf("/") + 1));
	}
}
