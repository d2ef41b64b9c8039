/*
 * Keeps the set of documents opened through the native ReaderExLib library and FBReader, keyed by
 * the name each open request used, and guards that map with one reentrant lock. Open requests go
 * to a single background worker thread that opens the file, stores the object and reports to the
 * caller's OpenListener. Native notifications and a timer-driven poll on the UI handler then
 * deliver download progress and a one-time completion callback. The reader-start methods record
 * the current document and listeners and launch PageRender or FBReader for a result; init must run
 * before opening, and shutdown cancels the timer that init creates.
 */
package com.drarorel.android.cajreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarorel.android.cajreader.note.AnnotationObject;
import com.drarorel.android.cajreader.note.Bookmark;
import com.drarorel.android.cajreader.pageview.PageBitmapCache;
import com.drarorel.android.cajreader.utils.DownloadUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.book.Book;

public class CAJReaderManager {
	/**
	 * 对CAJ文件进行操作管理类，由Java调用C库函数，由C库函数回调到Java
	 */
	private CommentListener commentListener = null;
	private ShareListener shareListener = null;
	private TranslateListener translateListener = null;
	/**
	 * Maps the name passed to open, before any cnki: to http: rewrite, to its CAJObject; every
	 * reader casts the values to CAJObject. The lookup, insert, close and progress paths take lock
	 * around it.
	 */
	private Map<String, Object> openObjects = new HashMap<String, Object>();
	/**
	 * Reentrant, so an OpenListener called from notifyDownloadProgress while the lock is held can
	 * call back into getObjectFromFileName or close on the same thread without deadlocking.
	 */
	private Lock lock = new ReentrantLock();
	
	
	private  DownloadUtility downloader = new DownloadUtility();
	
	
	/**
	 * Document given to the last reader-start call; native messages for it are forwarded to
	 * PageRender until onReaderActivityResult clears it.
	 */
	private CAJObject currentObject = null;
	
	/**
	 * Receives native notifications once init registers it. Each message is matched to an open
	 * document by its native file handle, and messages for handles not in the map are dropped.
	 */
	ReaderMessageObj messageCallback = new ReaderMessageObj(new ReaderMessageObj.ReaderMessageListener()
	{
		@Override
		public void onReaderMessage(int message_type, long fileHandle, int value) {
			Log.d("CAJReaderManager", "onReaderMessage");
			CAJObject caj = findByFileHandle(fileHandle);
			if ( caj != null )
			{
				if ( currentObject == caj )
					PageRender.ReaderMessage(message_type, value);
				
				// Message type 8 triggers the completion callback; the sent flag on the object
				// stops it from firing again when the worker or the progress poll reaches the same
				// state.
				if ( 8 == message_type )
				{
					if ( caj.getOpenListener() != null && !caj.isSendComplleteMessage() )
					{
						caj.setSendCompleteMessaeg();
						caj.getOpenListener().onDownloadComplete(caj);
					}
				}
			}
		}

		@Override
		public void onReaderMessage(int message_type, String value) {
			Log.d("CAJReaderManager", "onReaderMessage1");
		}
	});

	/**
	 * Created and started lazily by the first open call that misses the map; later calls reuse the
	 * same thread and queue.
	 */
	private OpenWorker openWorker = null;
	
	
	//////////////////////////////////////////////////////////////////////////
	
	
	private static CAJReaderManager instance;
	
	/**
	 * Each construction replaces the static instance, so Instance returns the newest manager.
	 */
	public CAJReaderManager() {
		instance = this;
	}
	
	/**
	 * Returns the most recently created manager.
	 * 
	 * @return CAJReaderManager
	 */

	public static CAJReaderManager Instance() {  
		return instance;
	}
	
	
	/**
	 * Set the base font name and size(设置基础字体).
	 */
	public static void SetBaseFont( String fontName, int fontSize )
	{
		ReaderExLib.SetBaseFontEx(fontName, fontSize);
	}
	
	
	/**
	 * Set the page cache params.
	 */
	public static void SetPageCache( int pageCount, int memCacheSize, int maxImgSize )
	{
		PageBitmapCache.maxCachedPages = pageCount;
		PageBitmapCache.diskCacheSize = memCacheSize;
		PageBitmapCache.maxPixmapSize = maxImgSize;
	}
	

	/**
	 * Find the caj object by file handle. 
	 * @param fileHandle file handle.
	 * @return object.
	 */
	private CAJObject findByFileHandle(long fileHandle)
	{
		// Linear scan over the values; the lock is released on both the match and the no-match
		// exit, and null is returned when no object has the handle.
		lock.lock();
    	Iterator iter = openObjects.entrySet().iterator();
    	while(iter.hasNext())
    	{
    		Map.Entry entry = (Map.Entry)iter.next();
    		CAJObject obj = (CAJObject) entry.getValue();
    		if ( obj.getFileHandle() == fileHandle )
    		{
    			lock.unlock();
    			return obj;
    		}
    	}
    	
    	lock.unlock();
    	
    	return null;
	}
	
	/**
	 * Closes every CAJObject value and then empties the map; called only from shutdown, after the
	 * timer is cancelled so no further poll is scheduled.
	 */
	private void closeAllObjects() {
		for ( Map.Entry<String, Object> entry : openObjects.entrySet() )
		{
			Object obj = entry.getValue();
			if ( null != obj && CAJObject.class.isInstance(obj) ) {
				CAJObject cajObj = (CAJObject) obj;
				cajObj.close();
			}
		}
		
		openObjects.clear();
	}
	
	/**
	 * Ensures data/Resource holds the unpacked resource archive for the current versionCode. The
	 * folder is rebuilt when it is missing or when res.ver records an older version: the raw
	 * resource is copied to tmp/resource.zip, unpacked by ReaderExLib.UnZip, and the version is
	 * written. If the package lookup fails the version used is 0.
	 */
	private void prepareResources( Context context ) {
		int currentVersion = 0;
		try {
			currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		File resPath = new File(context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath() + "/" + "Resource");
		boolean all_res_prepared = true;
		if ( resPath.exists() ) {
			if ( isResourceOutdated(context, currentVersion) ) {
				deleteRecursively(resPath);
				all_res_prepared = false;
			}
		} else {
			all_res_prepared = false;
		}
		
	    // copy resource from apk to data path
		if ( !all_res_prepared ) {
			String zipFile = null;
			AssetFileDescriptor fd = context.getResources().openRawResourceFd(R.raw.resource);
		    FileInputStream fis;
			try {
				fis = fd.createInputStream();
			    File tempFile = new File(context.getDir("tmp", Context.MODE_PRIVATE), "resource.zip");
			    FileOutputStream out = new FileOutputStream(tempFile);
			    byte[] buf = new byte[(int) fd.getLength()];
			    fis.read(buf);
			    out.write(buf);
			    fis.close();
			    out.close();
	            zipFile = tempFile.getAbsolutePath();
	            ReaderExLib.UnZip(zipFile, "Resource/", context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath() + "/" + "Resource");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Written after the copy attempt so the next start sees this version and skips the
			// unpack.
			saveResourceVersion(context, currentVersion);
		}
	}
	
	/**
	 * Leaves an object whose download is still running open and in the map; only a completed one
	 * is removed and closed.
	 */
	private void closeIfDownloadComplete(CAJObject obj) {
		if ( obj != null ) {
			if ( obj.isDownloadComplete() ) {
				close(obj);
			}
		}
	}
	
	/**
	 * Children are deleted first so that each directory is empty when its own delete runs.
	 */
	private static void deleteRecursively(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	        	deleteRecursively(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Stores under the request name; a second put with the same key replaces the map entry.
	 */
	private void putObject( String key, CAJObject object ) {
		lock.lock();
		openObjects.put(key, object);
		lock.unlock();
	}
	
	
	/**
	 * Returns true when res.ver is absent, so a first start always unpacks. A stored version at
	 * least as new counts as current: stored 12 with versionCode 13 is outdated, 13 or 14 is not.
	 * Read errors count as not outdated, keeping the existing folder.
	 */
	private boolean isResourceOutdated( Context context, int currentVersion ) {
		boolean outdated = true;
		
		File verFile = new File(context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath() + "/" + "res.ver");
    	if ( verFile.exists() ) {
    		try {
				FileReader fr = new FileReader(verFile);
				BufferedReader reader = new BufferedReader(fr);
				String lastVer = reader.readLine();
				reader.close();
				fr.close();
				
	    		int ver = Integer.parseInt(lastVer);
	    		if ( ver >= currentVersion ) {
	    			outdated = false;
	    		}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				outdated = false;
			} catch (IOException e) {
				e.printStackTrace();
				outdated = false;
			}
    	}
		
    	return outdated;
	}
	
	/**
	 * Serves open requests in FIFO order; every OpenListener callback for a queued request runs on
	 * this thread, not on the caller's.
	 */
	private class OpenWorker extends Thread {
		private class OpenRequest {
			private String fileName;
			private int width;
			private int height;
			private String password;
			
			private OpenListener listener;
			
			public OpenRequest( String fileName, int width, int height, String password, OpenListener l ) {
				this.fileName = fileName;
				this.width = width;
				this.height = height;
				this.password = password;
				listener = l;
			}
			
			public String getFileName() {
				return fileName;
			}
			
			public int getWidth() {
				return width;
			}
			
			public int getHeight() {
				return height;
			}
			
			public String getPassword() {
				return password;
			}
			
			public OpenListener getListener() {
				return listener;
			}
		}
		
		private boolean stopped;
		private Lock queueLock = new ReentrantLock();
		private Object monitor = new Object();
		private boolean started = false;
		private boolean waiting = false;
		
		/**
		 * Notifies under monitor, matching the wait in run, so a parked worker resumes and polls
		 * the queue again.
		 */
		public void wakeUp() {
			synchronized(monitor) {
				monitor.notify();
			}
		}
		
		private Queue<OpenRequest> requests = new LinkedList<OpenRequest>(); 
		
		public void enqueue( String filename, int width, int height, String password, OpenListener l ) {
			// Queue access goes through queueLock because enqueue runs on caller threads while run
			// polls on the worker.
			queueLock.lock();
			requests.add(new OpenRequest(filename, width, height, password, l));
			queueLock.unlock();
			
			wakeUp();
		}
		
		/**
		 * Queues width and height 0 with no password, which sends run to the OpenEx or epub
		 * branch.
		 */
		public void enqueue( String filename, OpenListener l ) {
			queueLock.lock();
			requests.add(new OpenRequest(filename, 0, 0, null, l));
			queueLock.unlock();
			
			wakeUp();
		}
		
		/**
		 * When the queue is empty the thread waits on monitor. The queue is checked again under
		 * monitor, so a request added before the wait is not missed. The continue re-polls the
		 * queue after each wake-up.
		 */
		public void run() {
			CAJObject file = null;
			
			while ( !stopped ) {
				queueLock.lock();
				OpenRequest request = requests.poll();
				queueLock.unlock();
				
				if ( request == null ) {
					if ( !stopped ) {
						synchronized(monitor) {
							try {
								waiting = true;
								if ( requests.isEmpty() )
									monitor.wait();
								waiting = false;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}
					
					if ( stopped ) {
						break;
					}
				}
				
				// onBeforeOpen fires before any opening work starts.
				if ( request.getListener() != null ) {
					request.getListener().onBeforeOpen(request.getFileName());
				}
				
				file = null;
				
				String fullPath = request.getFileName();
				fullPath = fullPath.replace("cnki:", "http:");
				fullPath = fullPath.replace("CNKI:", "http:");
				
				// The password open needs width, height and password all given; otherwise the
				// extension decides. Only .epub or .EPUB go to FBReader, so a name ending in .Epub
				// goes to OpenEx.
				if ( request.getWidth() != 0 && request.getHeight() != 0 && request.getPassword() != null ) {
					file = ReaderExLib.OpenExPwd(fullPath, request.getWidth(), request.getHeight(), request.getPassword());
		    	} else {
		    		if ( fullPath.endsWith(".epub") || fullPath.endsWith(".EPUB") ) {
		    			Book book = FBReader.openBook(fullPath);
		    			if ( book != null ) {
		    				file = new CAJObject(fullPath, book);
		    			}
		    		} else {
		    			file = ReaderExLib.OpenEx(fullPath);
		    		}
		    	}
		    	
				// Stored before onOpenSuccess so the listener can already find the object by name;
				// the listener is attached first so later native messages and progress polls can
				// reach it.
				if ( null != file && file.isOpened() ) {
					putObject(request.getFileName(), file);
					
					file.setOpenListener(request.getListener());
					if ( file.getOpenListener() != null)
					{						
						file.getOpenListener().onOpenSuccess(file);
						
						// Fires the completion callback now for an object already complete when
						// opened; the sent flag keeps the poll and native message from repeating
						// it.
						if ( file.isDownloadComplete() && !file.isSendComplleteMessage() )
						{
							file.setSendCompleteMessaeg();
							file.getOpenListener().onDownloadComplete(file);
						}
					}
				} else {
					// The failure callback receives file, which is null when nothing was returned,
					// or an object that did not report opened.
					if ( request.getListener() != null ) {
						request.getListener().onOpenFailed(file);
					}
				}
				
				if ( stopped ) {
					break;
				}
			}
		}
		
		/**
		 * Sets started before super.start(); Thread.start throws if called twice on the same
		 * thread.
		 */
		public void start() {
			started = true;
			super.start();
		}
	}
	
	
	/**
	 * These three delegate to the shared DownloadUtility, whose jobs shutdown stops.
	 */
	public DownloadUtility.DownloadJob downloadEpub(String url, String tempdir, boolean overwrite, DownloadUtility.DownloadListener listener) {
		return downloader.downloadEpub(url, tempdir, overwrite, listener);
	}
	
	public DownloadUtility.DownloadJob downloadToFile(String url, String tempdir, String destName, boolean overwrite, DownloadUtility.DownloadListener listener) {
		return downloader.downloadToFile(url, tempdir, destName, overwrite, listener);
	}
	
	public DownloadUtility.DownloadJob downloadToStream(String url, DownloadUtility.DownloadListener listener) {
		return downloader.downloadToStream(url, listener);
	}
	
	/**
	 * Registers the native callback, loads the bookmark and annotation icons, unpacks resources,
	 * then initialises the native library with the data dir, font dirs and tmp dir, and finally
	 * FBReader and the poll timer. Always returns true.
	 */
	public boolean init( Context context, String docPath, String logPath, int logLevel, String[] fontDirs ) {		
		AppConfig.init(context, docPath);
		
		// Initialize ReaderEx
		ReaderExLib.SetNotifyMessageCallback(messageCallback);

	    Resources res = context.getResources();
	    Bookmark.icon = BitmapFactory.decodeResource(res, R.drawable.bookmark);
	    AnnotationObject.icon = BitmapFactory.decodeResource(res, R.drawable.annotation);
	    
	    prepareResources(context);
		if ( logPath != null ) {
			ReaderExLib.SetLogPath(logPath, logLevel);
		}
		List<String> fontDirList = new ArrayList<String>();
		if ( fontDirs != null )
			fontDirList.addAll(Arrays.asList( fontDirs ));
		// Caller dirs come first and /system/fonts last; with fontDirs {"/sdcard/fonts"} the
		// native library gets [/sdcard/fonts, /system/fonts].
		fontDirList.add("/system/fonts");
	    String[] allFontDirs = new String[fontDirList.size()];
	    fontDirList.toArray(allFontDirs);
		ReaderExLib.Init( context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath(), allFontDirs, context.getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath() );
		ReaderExLib.SetSysMetrics("DocumentPath", docPath);
		
		FBReader.initFBReader(context);
		
		// Drops the /system/fonts entry added above, so the next call receives only the caller's
		// directories, [/sdcard/fonts] in that example.
		fontDirList.remove(fontDirList.size() - 1);
		org.geometerplus.fbreader.a_2.b.a(fontDirList);
		
	    // First poll after 1 s, then every 500 ms; pollTask turns every fourth tick into a UI
	    // message, about once every 2 s.
	    timer = new Timer();
    	timer.schedule(pollTask, 1000, 500);
	    
		return true;
	}
	
	/**
	 * Clearing currentObject stops native messages being forwarded to PageRender; resultCode and
	 * data are not used.
	 */
	public void onReaderActivityResult( int resultCode, Intent data ){
		currentObject = null;
	}
	
	public void setDocumentPath( String path ) {
		ReaderExLib.SetSysMetrics("DocumentPath", path);
	}
	
	/**
	 * Other names are compared with each object's getPathName. The URL prefix check matches only
	 * all-lowercase or all-uppercase schemes, and key lookup is exact. Returns null when nothing
	 * matches; the finally releases the lock on every path.
	 */
	public CAJObject getObjectFromFileName( String fileName ) {
		lock.lock();
		try {
			// network files are looked up by their url key
			if ( fileName.startsWith("http://") || fileName.startsWith("HTTP://") || fileName.startsWith("cnki://") || fileName.startsWith("CNKI://") ) {
				return (CAJObject) openObjects.get(fileName);
			}
			
			for ( Map.Entry<String, Object> entry : openObjects.entrySet() )
			{
				CAJObject obj = (CAJObject) entry.getValue();
				if ( fileName.equals(obj.getPathName()) ) {
					return obj;
				}
			}
			return null;
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * An already open name answers synchronously on the caller's thread; otherwise the request is
	 * queued and the listener is called later from the worker thread.
	 */
	public void open( String fileName, int width, int height, String password, OpenListener l ) {
		CAJObject obj = getObjectFromFileName(fileName);
		if ( obj != null ) {
			l.onOpenSuccess(obj);
		} else {
			if ( openWorker == null ) {
				openWorker = new OpenWorker();
				openWorker.start();
			}
			
			openWorker.enqueue(fileName, width, height, password, l);
		}
	}
	
	/**
	 * A null or empty path or a null listener is ignored without any callback.
	 */
	public void open( String fullPath, OpenListener l ) {
		if ( fullPath == null || fullPath.length() == 0 || l == null ) {
			return;
		}
		
		CAJObject obj = getObjectFromFileName(fullPath);
		if ( obj != null ) {
			l.onOpenSuccess(obj);
		} else {
			if ( openWorker == null ) {
				openWorker = new OpenWorker();
				openWorker.start();
			}
			
			openWorker.enqueue(fullPath, l);
		}
	}
	
	public CAJObject getCurOpenedHandle()
	{
		return currentObject;
	}
    /**
     * Removes the object's entry whatever name it was stored under (the request name, which may
     * differ from getFileName() after the scheme rewrite in OpenWorker), then closes it.
     */
    public void close(CAJObject obj)
    {
    	if ( obj != null )
    	{
	    	lock.lock();
	    	for ( Iterator<Object> it = openObjects.values().iterator(); it.hasNext(); )
	    		if ( it.next() == obj )
	    			it.remove();
	    	lock.unlock();
	    	
	    	// Closed after the lock is released, so a slow close does not block the poll or
	    	// lookups.
	    	obj.close();
    	}
    }
    
    /**
     * Posts to the UI handler rather than closing directly; there the object is closed only if its
     * download has completed, otherwise it stays open and in the map.
     */
    public void closeFile( CAJObject obj ) {
    	if ( obj != null && CAJObject.class.isInstance(obj) )
    		uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CLOSE_IF_DOWNLOAD_COMPLETE, obj));
    }
    
    /**
     * Cancels the timer first so no further poll is scheduled, closes documents and downloads, and
     * unregisters the native callback before shutting the library down. Needs init to have created
     * the timer.
     */
    public void shutdown() {
    	timer.cancel();
    	
    	closeAllObjects();
    	downloader.stopAll();
		ReaderExLib.ReleaseNotifyMessageCallback(messageCallback);
    	ReaderExLib.Shutdown();
    }
    
	/**
	 * All four launch methods start their activity with this request code.
	 */
	public final static int PAGERENDER_REQUEST_CODE = 1;
	/**
	 * Records the listeners and current document even for an epub, but launches PageRender only
	 * for non-epub files; translateListener keeps whatever an earlier call set. Nothing happens
	 * for a null or unopened file.
	 */
	public void startReaderActivity( Activity activity, CAJObject file, String title, boolean enableNote, String notePath, int lastReadPage, int lastReadPageMode, boolean blockIntoStandby, CommentListener quoteListener, Serializable commentObject, ShareListener shareListener, Serializable shareObject ) {
		
		if ( file == null || !file.isOpened() ) {
			return;
		}
		
		commentListener = quoteListener;
		this.shareListener = shareListener;
		currentObject = file;
		
		if ( !file.isEpub() ) {
			Intent intent = new Intent(activity, PageRender.class);
			intent.putExtra("Title", title);
			intent.putExtra("EnableNote", enableNote);
			intent.putExtra("NotePath", notePath);
			intent.putExtra("LastReadPage", lastReadPage);
			intent.putExtra("LastPageMode", lastReadPageMode);
			intent.putExtra("BlockIntoStandby", blockIntoStandby);

			if ( commentObject != null ) {
				intent.putExtra("CommentObject", commentObject);
			}
			if ( shareObject != null ) {
				intent.putExtra("ShareObject", shareObject);
			}

			activity.startActivityForResult(intent, PAGERENDER_REQUEST_CODE);
		}
	}
	
	/**
	 * Same as startReaderActivity but also stores the translate listener and adds TranslateObject
	 * to the intent when it is given.
	 */
	public  void startReaderActivity1( Activity activity, CAJObject file, String title, boolean enableNote, String notePath, int lastReadPage, int lastReadPageMode, boolean blockIntoStandby, CommentListener quoteListener, Serializable commentObject, ShareListener shareListener, Serializable shareObject, TranslateListener transListener, Serializable transObj ) {
		
		if ( file == null || !file.isOpened() ) {
			return;
		}
		
		commentListener = quoteListener;
		this.shareListener = shareListener;
		translateListener = transListener;
		currentObject = file;
		
		if ( !file.isEpub() ) {
			Intent intent = new Intent(activity, PageRender.class);
			intent.putExtra("Title", title);
			intent.putExtra("EnableNote", enableNote);
			intent.putExtra("NotePath", notePath);
			intent.putExtra("LastReadPage", lastReadPage);
			intent.putExtra("LastPageMode", lastReadPageMode);
			intent.putExtra("BlockIntoStandby", blockIntoStandby);

			if ( commentObject != null ) {
				intent.putExtra("CommentObject", commentObject);
			}
			if ( shareObject != null ) {
				intent.putExtra("ShareObject", shareObject);
			}
			if ( transObj != null ) {
				intent.putExtra("TranslateObject", transObj);
			}

			activity.startActivityForResult(intent, PAGERENDER_REQUEST_CODE);
		}
	}
	
	/**
	 * Launches FBReader only for epub objects, handing the intent and the book's path to the
	 * helper call before adding the Name, EnableNote, NotePath and BlockIntoStandby extras.
	 */
	public void startEpubReaderActivity( Activity activity, CAJObject file, String title, boolean enableNote, String notePath, boolean blockIntoStandby, CommentListener quoteListener, Serializable commentObject, ShareListener shareListener, Serializable shareObject ) {
		
		if ( file == null || !file.isOpened() ) {
			return;
		}
		
		commentListener = quoteListener;
		this.shareListener = shareListener;
		this.currentObject = file;
		
		if ( file.isEpub() ) {
			Intent intent = new Intent(activity, FBReader.class);
			org.geometerplus.android.fbreader.a.a_2.a(intent, file.getBook().getPath());
			intent.putExtra("Name", title);
			intent.putExtra("EnableNote", enableNote);
			intent.putExtra("NotePath", notePath);
			intent.putExtra("BlockIntoStandby", blockIntoStandby);

			activity.startActivityForResult(intent, PAGERENDER_REQUEST_CODE);
		}
	}
	
	
	/**
	 * Epub counterpart of startReaderActivity1: stores all three listeners and adds the comment,
	 * share and translate objects when they are non-null.
	 */
	public void startEpubReaderActivity1( Activity activity, CAJObject file, String title, boolean enableNote, String notePath, boolean blockIntoStandby, 
			CommentListener quoteListener, Serializable commentObject, ShareListener shareListener, Serializable shareObject,  TranslateListener transListener,  Serializable transObj ) {
		
		if ( file == null || !file.isOpened() ) {
			return;
		}
		
		commentListener = quoteListener;
		this.shareListener = shareListener;
		translateListener = transListener;
		
		this.currentObject = file;
		
		if ( file.isEpub() ) {
			Intent intent = new Intent(activity, FBReader.class);
			org.geometerplus.android.fbreader.a.a_2.a(intent, file.getBook().getPath());
			intent.putExtra("Name", title);
			intent.putExtra("EnableNote", enableNote);
			intent.putExtra("NotePath", notePath);
			intent.putExtra("BlockIntoStandby", blockIntoStandby);

			if ( commentObject != null ) {
				intent.putExtra("CommentObject", commentObject);
			}
			if ( shareObject != null ) {
				intent.putExtra("ShareObject", shareObject);
			}
			if ( transObj != null ) {
				intent.putExtra("TranslateObject", transObj);
			}
            
			activity.startActivityForResult(intent, PAGERENDER_REQUEST_CODE);
		}
	}
	
	/**
	 * Opens the file separately, outside the map, renders page 1, writes it as PNG to thumbPath
	 * and closes that object on the normal path. Returns false if the open fails, nothing was
	 * rendered, thumbPath is null or empty, or an OutOfMemoryError or IO error occurs.
	 */
	public boolean createFileThumbnail( String filePath, int width, int height, String pwd, float zoom, int dpi, String thumbPath )
	{
		boolean result = false;
		CAJObject obj = null;
		
		try
		{
			if ( width != 0 && height != 0 && pwd != null )
				obj = ReaderExLib.OpenExPwd(filePath, width, height, pwd);
			else
				obj = ReaderExLib.OpenEx(filePath);
					
			if ( null == obj )
				return false;
			
			if ( !obj.isOpened() )
				return false;
				
			int firstPage = 1;
			int[] pageSize = ReaderExLib.GetPageSize(obj.getFileHandle(), firstPage);
			// Output size is the page size times zoom times dpi over 7200, truncated: width 6000
			// with zoom 1 and dpi 72 gives 6000 * 72 / 7200 = 60 pixels. The zoom is also passed
			// as 100 * zoom, e.g. 150 for 1.5.
			PixmapObject bitmapObj = ReaderExLib.DrawPageSlice1(obj.getFileHandle(), 1, 0, 0, (int)(100 * zoom), 0, 0, (int)(pageSize[0] * zoom * dpi / 7200), (int)(pageSize[1] * zoom * dpi / 7200), 0, 0, dpi);
			if ( bitmapObj != null && thumbPath != null && !thumbPath.isEmpty() )
			{
				FileOutputStream out = new FileOutputStream( thumbPath );
				ByteArrayOutputStream byteArrayOs = new ByteArrayOutputStream(); 
				if ( bitmapObj.getBitmap() != null )
				{
					bitmapObj.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, byteArrayOs);  
					byteArrayOs.writeTo(out); 
				}
				
				out.close();
					
				result = true;
			}
			
			obj.close();
		}	
		catch (OutOfMemoryError error)
		{
			Log.d("CAJReaderManager", "OutOfMemoryError");
		}
		catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	    
		return result;
	}
	
	public CommentListener getComemntListener()
	{
		return commentListener;
	}
	
	public ShareListener getShareListener()
	{
		return shareListener;
	}
	
	public TranslateListener getTranslateListener()
	{
		return translateListener;
	}

	

	// periodically triggers download progress notifications for the opened objects
	Timer timer;

	/**
	 * Runs on the Timer thread and only counts and posts, so listener callbacks happen on the UI
	 * handler's thread. Ticks are counted only while the map is non-empty.
	 */
	TimerTask pollTask = new TimerTask() 
	{
		public void run() {
			if(openObjects.size() > 0)
			{
				tickCount = (tickCount + 1);		
				if ( tickCount >= 4 )
				{
					uiHandler.sendEmptyMessage(MSG_NOTIFY_DOWNLOAD_PROGRESS);
					tickCount = 0;
				}
			}
		}
	};
	
	private int tickCount = 0;
	
	// NOTE: define EventHandlers
	private static final int MSG_NOTIFY_DOWNLOAD_PROGRESS = 2;
	private static final int MSG_CLOSE_IF_DOWNLOAD_COMPLETE = 3;
	/**
	 * The default Handler constructor binds to the Looper of the thread that constructs the
	 * manager, so progress callbacks and deferred closes run there.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_NOTIFY_DOWNLOAD_PROGRESS:
					notifyDownloadProgress();
					break;
					
				case MSG_CLOSE_IF_DOWNLOAD_COMPLETE:
					closeIfDownloadComplete((CAJObject)msg.obj);
					break;
			}
		}
	};
	
	/**
	 * Walks the map under lock. Opened net, non-epub objects with a listener get
	 * onDownload(handle, size, curSize) until complete, then one onDownloadComplete guarded by the
	 * sent flag; others are skipped. An exception from a listener ends this pass and is printed,
	 * and the next poll starts over.
	 */
	private void notifyDownloadProgress() {
		int size;
		int curSize;

		lock.lock();
		try
		{
			for ( Map.Entry<String, Object> entry : openObjects.entrySet() )
			{
				Object o = entry.getValue();
				if ( null != o && CAJObject.class.isInstance(o) )
				{
					CAJObject handle = (CAJObject) o;
					
					// opened net files with a listener get progress or completion callbacks
					if ( handle.isNetFile() && !handle.isEpub() && handle.isOpened() && handle.getOpenListener() != null ) {
						// notify download completed
						if ( handle.isDownloadComplete() ) {
							if ( !handle.isSendComplleteMessage() )
							{
								handle.setSendCompleteMessaeg();
								handle.getOpenListener().onDownloadComplete(handle);
							}
						}
						else
						{
							size = handle.getFileSize();
							curSize = handle.getCurSize();
							handle.getOpenListener().onDownload(handle, size, curSize);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Writes the version as a bare decimal string, read back by isResourceOutdated with readLine.
	 * Write errors are ignored, so a missing file makes the next start unpack again.
	 */
	private void saveResourceVersion( Context context, int currentVersion ) {
		File verFile = new File(context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath() + "/" + "res.ver");

		try {
			FileWriter fw = new FileWriter(verFile);
			BufferedWriter writer = new BufferedWriter(fw);
			String curVerStr = Integer.toString(currentVersion);
			writer.write(curVerStr, 0, curVerStr.length());
			writer.close();
			fw.close();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
	}
	
	/**
	 * Delegates to FBReader and does not touch the open map.
	 */
	public static boolean createEpubThumbnail( String epubFile, int width, int height, String thumbFile) {
		return FBReader.createEpubThumbnail(epubFile, width, height, thumbFile);
	}
	
	/**
	 * Stored in a static field of PageRender, shared by all its instances.
	 */
	public static void setMaxScale( float scale ) {
		PageRender.maxScale = scale;
	}
}
