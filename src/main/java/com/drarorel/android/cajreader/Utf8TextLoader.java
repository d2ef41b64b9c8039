/*
 * Fetches a resource from the image upload URL on a background thread, decodes the bytes as UTF-8
 * and hands the string to the given Handler as the obj of a message carrying the caller's what
 * code. The obj is null when the fetch returns null, and an empty string if the charset is
 * unsupported.
 */
package com.drarorel.android.cajreader;

import android.os.Handler;
import android.os.Message;

import com.drarorel.android.cajreader.utils.HttpFetcher;

import java.io.UnsupportedEncodingException;

public class Utf8TextLoader  {
	
	public Utf8TextLoader()
	{
	}
	public static void load(String path, Handler handler, int what)
	{
		// LoadThread starts itself in its constructor, so load returns at once and the result
		// arrives only through the handler.
		new LoadThread(path, handler, what);
	}
	private static String decodeText(String url, String path)
	{
		String result = null;		
		byte[] bytes = HttpFetcher.fetch(url, path);		
		
		if (bytes != null)
		{
			try {		
					// Malformed UTF-8 sequences are replaced with replacement characters rather
					// than causing an error.
					result = new String(bytes, "utf-8");
				} 
				catch (UnsupportedEncodingException e)
				{					
					e.printStackTrace();
					result = "";
				}	
		}	
		return result;
	}
	private static class LoadThread extends Thread
	{
		private String path = null;
		private Handler handler;
		private int what;
		public LoadThread(String path, Handler handler, int what)
		{
			this.path = path;
			this.handler = handler;
			this.what = what;
			start();
		}
		public void run()
		{
			String result = Utf8TextLoader.decodeText(AppConfig.imageUploadUrl, path);

			// The message is handled on the handler's looper thread, so receivers can update views
			// there.
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
}
