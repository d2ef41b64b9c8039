/*
 * Keeps a page image as a Bitmap, built from ARGB pixels or decoded lazily from stored encoded
 * bytes, together with a string key.
 */
package com.drarorel.android.cajreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class PixmapObject {
	Bitmap bitmap=null;
	String key=null;
	byte[] data=null;

	/**
	 * These decode options are shared by every instance.
	 */
	static BitmapFactory.Options options=new BitmapFactory.Options();

	public void SetPixmap(int width,int height, int xres, int yres, int[] pixmap) {
		Bitmap bm = Bitmap.createBitmap(pixmap, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The pixels go through a PNG round trip and are decoded again as purgeable and unscaled;
		// the temporary bitmap is then recycled.
		bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		bm.recycle();
		byte[] bdt=stream.toByteArray();
		PixmapObject.options.inPurgeable=true;
		PixmapObject.options.inScaled=false;
		bitmap= BitmapFactory.decodeByteArray(bdt, 0, bdt.length, PixmapObject.options);
	}


public void SetPixmap1(byte[] dat)
{
	Log.d("PixmapObject", "SetPixmap1 length="+dat.length);

	// Only copies the bytes; decoding waits until getBitmap is called.
	data = new byte[dat.length];
	System.arraycopy(dat, 0,data, 0, dat.length);
}

public Bitmap getBitmap()
{
	// Decodes only once. After recycle, the next call decodes data again.
	if (bitmap==null && data!=null)
	{
		PixmapObject.options.inPurgeable=true;
		PixmapObject.options.inScaled=false;
		bitmap= BitmapFactory.decodeByteArray(data, 0, data.length, PixmapObject.options);
		Log.d("PixmapObject", "getBitmap length="+data.length+", size="+bitmap.getByteCount());
	}
	return bitmap;
}

public String getKey(){
	return key;
}

public void recycle(){
	if(bitmap!=null){
		bitmap.recycle();
		bitmap=null;
	}
}

public void setBitmap(Bitmap bitmap){
	this.bitmap=bitmap;
}

public void setKey(String key){
	this.key=key;
}
}
