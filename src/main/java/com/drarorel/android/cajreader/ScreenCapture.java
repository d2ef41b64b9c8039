package com.drarorel.android.cajreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenCapture {
	/**
	 * y is relative to below the status bar, so frame.top is added before cropping from the decor
	 * view. Null if the box then runs past the bottom of the decor view or the crop runs out of
	 * memory.
	 */
	private static Bitmap captureBitmap(Activity activity, int x, int y, int width, int height) {
		View v = activity.getWindow().getDecorView();
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		Bitmap sourceBmp = v.getDrawingCache();

		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		Bitmap bmp = null;
		try {
			if (y + statusBarHeight + height <= sourceBmp.getHeight())
				bmp = Bitmap.createBitmap(sourceBmp, x, y + statusBarHeight, width, height);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		v.destroyDrawingCache();
		return bmp;
	}

	/**
	 * Corners may come in either order: x1=300, x2=100 gives startx 100, width 200. Null when the
	 * box is empty or leaves the display or capture or saving fails.
	 */
	public static Bitmap saveScreenshot(Activity activity, String path, int x1, int y1, int x2, int y2) {
		int startx;
		int width;
		if(x2 > x1){
			startx = x1;
			width = x2 - x1;
		}
		else{
			startx = x2;
			width = x1 - x2;
		}
		
		int starty;
		int height;
		if(y2 > y1){
			starty = y1;
			height = y2 - y1;
		}
		else{
			starty= y2;
			height = y1 - y2;
		}
		
		Bitmap bmp = null;
		if(startx >= 0 && starty >= 0 && width > 0 && height > 0){
			if(startx + width <= activity.getWindowManager().getDefaultDisplay().getWidth() &&
					starty + height <= activity.getWindowManager().getDefaultDisplay().getHeight()){
				bmp = captureBitmap(activity, startx, starty, width, height);
				if (bmp == null || !saveBitmap(bmp, path))
					bmp = null;
			}
		}
		return bmp;
	}
	
	/**
	 * Replaces any existing file with a JPEG at quality 90; false on I/O failure.
	 */
	private static boolean saveBitmap(Bitmap bmp, String PicturePath) {
		File picture = new File(PicturePath);
		boolean ret = true;
		try {
			if (picture.exists()) {
				picture.delete();
			}
			FileOutputStream pictureOut = new FileOutputStream(PicturePath);
			if (pictureOut != null) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, pictureOut);
				pictureOut.flush();
				pictureOut.close();
			} else
				ret = false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
}
