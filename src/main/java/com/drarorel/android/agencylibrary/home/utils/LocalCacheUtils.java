package com.drarorel.android.agencylibrary.home.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.drarorel.android.util.GeneralUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps downloaded pictures in a cache folder on the external storage, one PNG per URL, named by
 * the MD5 of the URL.
 */
public class LocalCacheUtils {

	private static final String CACHE_PATH = Environment.getExternalStorageDirectory()
			+ "/TTKN/AgencyLibrary/ImageCache";

	/**
	 * The cached picture of url, or null when there is none.
	 */
	public static Bitmap getBitmapFromLocal(String url) {
		File file = new File(CACHE_PATH, GeneralUtil.CalcMd5(url));
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	public static void putBitmapToLocal(String url, Bitmap bitmap) {
		File dir = new File(CACHE_PATH);
		dir.mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, GeneralUtil.CalcMd5(url)));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
