/*
 * Extends ThreadPoolExecutor and hands out one shared pool through a static accessor, which builds
 * the pool with default settings on first use.
 */
package com.drarorel.android.data.localfileshare;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileDownloadManager extends ThreadPoolExecutor{
	private int mCorePoolSize;
	private int maxPoolSize;
	public static FileDownloadManager msDownload = null;
	
	/**
	 * Creates the pool on the first call and returns that same object on every later call.
	 */
	public static FileDownloadManager Instance(){
		if(msDownload==null){
			msDownload = new FileDownloadManager();
		}
		return msDownload;
	}
	public static void CloseInstance(){
		if(msDownload!=null) 
			msDownload.close();
	}
	public FileDownloadManager(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		mCorePoolSize = corePoolSize;
		maxPoolSize = maximumPoolSize;
	}
	public FileDownloadManager(){
		// The defaults are one core thread and up to five threads, and extra idle threads end
		// after 1000 ms. The SynchronousQueue holds no waiting tasks, so a task that arrives while
		// five threads are busy is rejected.
		this(1,5,1000, TimeUnit.MILLISECONDS,new SynchronousQueue<Runnable>());
	}
	public void addTask(Map<String,Object> map,String uri){
		
	}
	public void close(){
	}


}
