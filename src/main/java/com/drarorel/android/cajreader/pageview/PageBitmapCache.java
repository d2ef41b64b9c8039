/*
 * Keeps rendered page bitmaps in a list in memory and copies them as PNG files into a disk LRU
 * cache in the app's cache directory. The disk cache opens on a background task at construction.
 * Disk access takes diskLock, and lookups wait until opening has finished. getPage returns a
 * matching page from memory; failing that, for a page found on disk it adds an empty entry, fills
 * the bitmap on a background task and asks PageRender to redraw that page once it has arrived.
 */
package com.drarorel.android.cajreader.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.drarorel.android.cajreader.PageRender;
import com.drarorel.android.cajreader.PixmapObject;
import com.drarorel.android.cajreader.utils.GeneralUtil;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PageBitmapCache {
	public static int maxPixmapSize = 1500;
	/**
	 * Past this count, addPage drops one page that is not in view.
	 */
	public static int maxCachedPages = 500;
	public static int diskCacheSize = 100*1024*1024;	// 100 MB 
	
	List<PageBitmap> cachedPages = new ArrayList<PageBitmap>();
	
	public PageBitmapCache(Context context)
	{
		File diskCacheDir = getCacheSubdir(context, "thumbnails");
		new DiskOpenTask().execute(new File[]{diskCacheDir});
	}
	
	public static File getCacheSubdir(Context context, String subdir) {
	    final String cachePath;
	    File cacheDir = null;
	    // External cache is used when mounted or built in; if getExternalCacheDir still gives
	    // null, the internal cache directory is used.
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
	        cacheDir = context.getExternalCacheDir();
	    }
	    cachePath = cacheDir == null ? context.getCacheDir().getPath() : cacheDir.getPath();
	    return new File(cachePath + File.separator + subdir);
	}

	class DiskOpenTask extends AsyncTask
	{
		protected Void openDiskCache(File... params) 
		{
			synchronized (diskLock) {
				File cacheDir = params[0];
				try {
					// Version 1 with one value per key; a failed open leaves diskLruCache null,
					// and the read and write methods then skip the disk.
					diskLruCache = DiskLruCache.open(cacheDir, 1, 1, diskCacheSize);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Cleared even when the open fails, so waiting readers wake.
				diskCacheOpening = false;
				diskLock.notifyAll();
			}
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return openDiskCache((File[])params);
		}
	}
	
	class DiskLoadTask extends AsyncTask
	{
		protected PageBitmap loadInBackground(PageBitmap... pages) 
		{
			PageBitmap pageBitmap = pages[0];
			// The page may have left the list while the task waited; then no disk read is made.
			if (containsPage(pageBitmap)) {
				String key = pageBitmap.path;
				Bitmap bitmap = readDiskCache(key);
				if (bitmap != null)
					Log.d("CacheQueue", "getBitmapFromDiskCache success");
				pageBitmap.bitmap.setBitmap(bitmap);
			}
			return pageBitmap;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((PageBitmap[])params);
		}
		
		protected void refreshPage(PageBitmap page) {
			if (page.bitmap.getBitmap() != null) {
				PageRender.UpdatePage(page.pageIndex);
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			refreshPage((PageBitmap)result);
		}
	}
	
	public PageBitmap getPage(int pageIndex, float scale, boolean dirty) {
		// Searches newest first and matches index and dirty flag only; scale is not compared.
		for (int i = cachedPages.size()-1; i >= 0; i--) {
			PageBitmap bitmap = cachedPages.get(i);
			if (bitmap != null && bitmap.pageIndex == pageIndex && bitmap.dirty == dirty)
				return bitmap;
		}
		
		PageBitmap pageBitmap;
		// Scale is keyed in hundredths with the fraction truncated: 1.5 becomes 150 and 1.234
		// becomes 123.
		String key = GeneralUtil.getHashKey(PageRender.Instance().getFileObject().getPathName(), pageIndex, (int) (100 * scale));
		if (existsOnDisk(key)) {
			Log.d("CacheQueue", "in disk cache " + pageIndex + ", " + scale);
			pageBitmap = new PageBitmap();
			pageBitmap.scale = scale;
			pageBitmap.pageIndex = pageIndex;
			pageBitmap.tileIndex = 1;
			pageBitmap.dirty = false;
			pageBitmap.bitmap = new PixmapObject();
			pageBitmap.path = key;
			
			// Adding the entry before its bitmap loads lets a repeat getPage return it instead of
			// starting a second disk load.
			addPage(pageBitmap);	
			new DiskLoadTask().execute(new PageBitmap[]{pageBitmap});
		} else {
			pageBitmap = null;
		}
		
		return pageBitmap;
	}
	
	public void clearPages() {
		while (0 < cachedPages.size()) {
			cachedPages.get(0).bitmap.recycle();
			this.cachedPages.remove(0);
		}
	}
	
	public void removePagesOutside(int startPage, int endPage) {
		// i advances only when nothing is removed, since removal shifts the next entry into slot
		// i.
		for (int i = 0; i < cachedPages.size(); ) {
			PageBitmap bitmap = cachedPages.get(i);
			if (bitmap.pageIndex < startPage || bitmap.pageIndex > endPage) {
				bitmap.bitmap.recycle();
				this.cachedPages.remove(i);
			} else {
				i++;
			}
		}
	}
	
	public void addPage(PageBitmap page) {
		cachedPages.add(page);
		if (page.bitmap.getKey() != null) {
			writeDiskCache(page.bitmap.getKey(), page.bitmap.getBitmap());
		}
		if (cachedPages.size() > maxCachedPages) {
			// The newest entry at the end is never checked, and at most one page is evicted per
			// call.
			for (int i = 0; i < cachedPages.size()-1; i++) {
				PageBitmap bitmap = cachedPages.get(i);
				if (PageRender.Instance().pageInView(bitmap.pageIndex) == false) {
					bitmap.bitmap.recycle();
					this.cachedPages.remove(i);
					break;
				}
			}
		}
	}
	
	private final Object diskLock = new Object();
	private DiskLruCache diskLruCache;
	private boolean diskCacheOpening = true;
	
	public void writeDiskCache(String key, Bitmap bitmap) {
		synchronized (diskLock) {
		    // Add to disk cache
		    try {
		        // An existing key keeps its file. A null editor means another edit on the key is
		        // open, and the write is skipped.
		        if (diskLruCache != null && diskLruCache.get(key) == null) {
		            DiskLruCache.Editor editor = diskLruCache.edit(key);
		            if (editor != null) {
		                OutputStream outputStream = editor.newOutputStream(0);
		                try {
		                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		                } finally {
		                    outputStream.close();
		                }
		                editor.commit();
		            }
		            diskLruCache.flush();
		        }
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
	}
	
	public boolean existsOnDisk(String key) {
		synchronized (diskLock) {
		    // Waiting in a loop covers spurious wakeups; interrupts are swallowed and the wait
		    // resumes.
		    while (diskCacheOpening) {
		    	try {
		    		diskLock.wait();
		    		} catch (InterruptedException e) {}
		    }
		    if (diskLruCache != null) {
		        try {
		            DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
		            if (snapshot == null) {
		            	return false;
		            }
		            snapshot.close();
		            return true;
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
		    }
		    return false;
		}
	}
	
	public Bitmap readDiskCache(String key) {
		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;
		
		synchronized (diskLock) {
		    // Wait for disk cache to initialize
		    while (diskCacheOpening) {
		    	try {
		    		diskLock.wait();
		    		} catch (InterruptedException e) {}
		    }
		    try {
		        if (diskLruCache != null) {
		            snapshot = diskLruCache.get(key);
		            if (snapshot != null) {
		            	// verify, otherwise we can OOM
		            	long memAvail = GeneralUtil.getAvailMem();
		            	BitmapFactory.Options o = new BitmapFactory.Options();
		            	o.inJustDecodeBounds = true;
		            	BitmapFactory.decodeStream(snapshot.getInputStream(0), null, o);
		            	// The first pass decodes only the size, at 4 bytes per pixel: 1000 by 1500
		            	// needs 6,000,000 bytes. With less memory free, the page cache is cleared
		            	// and null is returned without decoding.
		            	if (o.outHeight > 0) {
			            	long needed = o.outWidth * 4 * o.outHeight;
			            	Log.d("CacheQueue", "availmem=" + memAvail + ", need=" +needed);
			            	if (memAvail < needed) {
			            		PageRender.Instance().clearCache();
			            	} else {
			                    // The bounds decode used up the first stream, so a fresh snapshot
			                    // supplies one for the real decode.
			                    snapshot.close();
			                    snapshot = diskLruCache.get(key);
			                    final InputStream bitmapIn = snapshot.getInputStream(0);
			                    o.inPurgeable = true;
			                    o.inJustDecodeBounds = false;
			                    bitmap = BitmapFactory.decodeStream(bitmapIn, null, o);
			            	}
		            	}
		            }
		        }
		    } catch (IOException e) {
		    	e.printStackTrace();
		    } finally {
		    	if (snapshot != null)
		    		snapshot.close();
		    }
		}
        return bitmap;
	}

	public boolean containsPage(PageBitmap page) {
		return cachedPages.contains(page);
	}
}
