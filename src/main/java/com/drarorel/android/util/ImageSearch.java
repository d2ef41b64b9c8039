/*
 * Uploads the file at a path with Httputil.httpFilePost on a new thread. The reply is decoded as
 * UTF-8 and sent to the handler as msg.obj with what = backId, and obj is null when no response
 * bytes came back.
 */
package com.drarorel.android.util;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;

public class ImageSearch {

	private static class ImageSearchThread extends Thread {
		private Handler mParentHandler;
		private int mBackId;
		private String mPath = null;

		/**
		 * The constructor starts the thread itself.
		 */
		public ImageSearchThread(String path, Handler handler, int backId) {
			mPath = path;
			mParentHandler = handler;
			mBackId = backId;
			start();
		}

		@Override
		public void run() {
			String s = httpPost("http://image.search.example/cajpost.ashx?fileName=&Description=", mPath);
			Message msg = mParentHandler.obtainMessage();
			msg.what = mBackId;
			msg.obj = s;
			mParentHandler.sendMessage(msg);
		}
	}

	private static String httpPost(String url, String path) {
		String sb = null;

		byte[] myBuffer = Httputil.httpFilePost(url, path);
		if (myBuffer != null) {
			sb = "";
			try {
				sb = new String(myBuffer, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return sb;
	}

	public static void ImageSearchThread(String path, Handler handler, int backId) {
		new ImageSearchThread(path, handler, backId);
	}
}
