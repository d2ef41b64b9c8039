/*
 * Runs queued HTTP GET jobs one at a time on a single worker thread and reports each result to the
 * job's Handler as a Message. addJob returns the job already queued for the same URL instead of
 * adding a second one, and then wakes the worker through mWaitObj. run peeks at the head, runs it
 * and only afterwards removes it, so a job stays findable for deduplication while it runs. close
 * sets the stop flag and wakes the worker, and mOpenUrlQueueLock guards every access to the queue
 * from addJob and run.
 */
package com.drarorel.android.agencylibrary.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 *  Http下载文本数据线程 
 */
public class HttpThreadURL extends Thread
{
	private static final String TAG = "HttpThreadURL";
	/**
	 * Values for Job.mType; every Job constructor sets 0.
	 */
	public final static int HAS_HEADER = 0;
	public final static int NO_HEADER = 1;
	
	/**
	 * Once set, run leaves its loop, and a Java thread cannot be started again after it ends.
	 */
	private boolean mStopThread = false;
	private Lock mOpenUrlQueueLock = new ReentrantLock();
	/**
	 * Used only to put the worker to sleep and wake it; the queue itself is guarded by the lock.
	 */
	private Object mWaitObj = new Object();
	private Queue<Job> mOpenUrlQueue = new LinkedList<Job>();
	
	/*默认*/
	public HttpThreadURL()
	{
	}
	
	/**
	 * 将下载Url任务添加到队列
	 * @param sUrl
	 * @param handler
	 * @param nMsgIndex
	 */
	HttpThreadURL(String sUrl, Handler handler, int nMsgIndex)
	{
		// A job queued by a constructor is picked up first once the thread is started.
		mOpenUrlQueue.add(new Job(sUrl, handler, nMsgIndex));
	}
	
	/**
	 * 将下载Url任务添加到队列
	 * @param sUrl
	 * @param handler
	 * @param nMsgIndex
	 * @param nArg1
	 */
	HttpThreadURL(String sUrl, Handler handler, int nMsgIndex, int nArg1)
	{
		mOpenUrlQueue.add(new Job(sUrl, handler, nMsgIndex, nArg1));
	}
	
	HttpThreadURL(String sUrl, Handler handler, int nMsgIndex, Object obj)
	{
		mOpenUrlQueue.add(new Job(sUrl, handler, nMsgIndex, obj));
	}
	
	HttpThreadURL(String sUrl, Handler handler, int nMsgIndex, String backString)
	{
		mOpenUrlQueue.add(new Job(sUrl, handler, nMsgIndex, backString));
	}
	
	/**
	 * 关闭线程
	 */
	public void close()
	{
		mStopThread = true;
		downloadThreadWaitObj();
	}

	/**
	 * Matching is by URL alone, so a second call with the same URL gets the earlier Job, and its
	 * own handler, message index and extras are ignored; only the first caller's Handler is
	 * notified.
	 */
	public Job addJob(String sUrl, Handler handler, int nMsgIndex, 
						Object obj, String backString, int nArg1, String postData, int type)
	{
		mOpenUrlQueueLock.lock();
		Iterator<Job> iter = mOpenUrlQueue.iterator();
		while (iter.hasNext())
		{
			Job job = iter.next();
			if (job.mUrl.equals(sUrl))
			{
				mOpenUrlQueueLock.unlock();
				return job;
			}
		}
		mOpenUrlQueueLock.unlock();
		
		Job job = new Job();
		job.mUrl = sUrl;
		job.mHandler = handler;
		job.msgIndex = nMsgIndex;
		job.mObj = obj;
		job.mBackString = backString;
		job.mArg1 = nArg1;
		job.mPostData = postData;
		job.mType = type;

		mOpenUrlQueueLock.lock();
		mOpenUrlQueue.add(job);
		mOpenUrlQueueLock.unlock();
		
		// Wakes the worker in case it is waiting on an empty queue.
		downloadThreadWaitObj();
		return job;
	}
	
	/**
	 * 让线程释放
	 */
	public void downloadThreadWaitObj()
	{
		Log.d(TAG, "Wake up");
		// notify wakes only one waiter, and the worker is the only thread that waits here.
		synchronized (mWaitObj)
		{
			mWaitObj.notify();
		}
	}
	
	private void openJobRequest(Job job)
	{
		String myString = "";
		try{	
			Log.d(TAG, job.mUrl);
			Log.v("getdata", "job.mUrl = " + job.mUrl);
		    	HttpClient httpClient = new DefaultHttpClient();
		    	// Both connecting and waiting for data are limited to 15000 milliseconds.
		    	httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
		    	httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
		        HttpGet request = new HttpGet(job.mUrl);
		        // 将mObj中的键值对作为请求头
		        if (job.mObj instanceof Map) {
		        	// Values are read as String, so a map holding other value types throws here;
		        	// the catch then skips the request and the result stays empty.
		        	Map<String, String> cookie = (Map<String, String>) job.mObj;
			        Iterator<String> iter = cookie.keySet().iterator();
			        while (iter.hasNext()) {
			        	String key = iter.next();
				        String val = cookie.get(key);
						request.addHeader(key, val);
					}
		        }
		        HttpResponse response = httpClient.execute(request);
		        int res = response.getStatusLine().getStatusCode();
		        byte[] bList1 = EntityUtils.toByteArray(response.getEntity());
		        myString = new String(bList1, "utf-8");
				Log.v("getdata", "myString = " + myString);
	        // The body is read before this status check, so the result string carries the body
	        // whatever the status code.
	        if (res == 200)
		        {
		        	byte[] bList = EntityUtils.toByteArray(response.getEntity());
		        	myString = new String(bList, "utf-8");	
		        }
		}
        catch(Exception e1){
        	
        }
        
		// finish Job
		job.mIsFinish = true;
		
		// find handler
		Handler handler = job.mHandler;
		// With no Handler the job still finishes and is removed, but no one is told.
		if (handler != null)
		{
			Message msg = handler.obtainMessage();
			msg.what = job.msgIndex;
			msg.arg1 = job.mArg1;
			msg.obj = job.mObj;
			// The Bundle carries the body under "result" and, when given, the caller's string
			// under "String"; mObj goes back as msg.obj.
			msg.getData().putString("result", myString);
			if (job.mBackString != null)
			{
				msg.getData().putString("String", job.mBackString);
			}
			
			handler.sendMessage(msg);
		} 
	}
	
	public void run()
	{	
		Log.d(TAG, "run");
		while (!mStopThread)
		{
			// select the first job
			Job job = null;
			mOpenUrlQueueLock.lock();
			job = mOpenUrlQueue.peek();
			mOpenUrlQueueLock.unlock();
			
			if (job != null)
			{				
				// Runs outside the lock, so addJob can queue and deduplicate while a request is in
				// progress.
				openJobRequest(job);
				
				mOpenUrlQueueLock.lock();
				// Only the worker removes entries, so the head is still the job just processed.
				mOpenUrlQueue.remove();
				mOpenUrlQueueLock.unlock();
			} else
			{
				// Checked again before waiting, because close sets the flag and then notifies. A
				// notify sent while the worker is not waiting is lost, so the flag and the queue are
				// checked once more inside mWaitObj, the monitor close and addJob notify on.
				if (mStopThread)
				{
					break;
				}
				
				Log.d(TAG, "wait job");
				synchronized (mWaitObj)
				{
					try 
					{
						if (!mStopThread && mOpenUrlQueue.isEmpty())
						{
							// Waits without a timeout; an interrupt is printed and the loop checks
							// the queue again.
							mWaitObj.wait();
						}
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	// inner class
	/**
	 * 
	 *对下载Url的封装
	 */
	public class Job
	{
		/**
		 * Key used by addJob to find an already queued job.
		 */
		public String mUrl;
		public Handler mHandler;
		public int msgIndex;
		public int mArg1;
		/**
		 * Serves both as the request headers, when it is a Map, and as the obj of the result
		 * message.
		 */
		public Object mObj;
		public String mBackString;
		public int mType;  // header类型  0有  1无
		public String mPostData;
		
		Job()
		{
			mType = 0;
			mPostData = null;
			mIsFinish = false;
		}
		
		Job(String sUrl, Handler handler, int nMsgIndex)
		{
			mType = 0;
			mPostData = null;
			mUrl = sUrl;
			mHandler = handler;
			msgIndex = nMsgIndex;
			mIsFinish = false;
		}
		
		Job(String sUrl, Handler handler, int nMsgIndex, int nArg1)
		{
			mType = 0;
			mPostData = null;
			mUrl = sUrl;
			mHandler = handler;
			msgIndex = nMsgIndex;
			mArg1 = nArg1;
			mIsFinish = false;
		}
		
		Job(String sUrl, Handler handler, int nMsgIndex, Object obj)
		{
			mType = 0;
			mPostData = null;
			mUrl = sUrl;
			mHandler = handler;
			msgIndex = nMsgIndex;
			mObj = obj;
			mIsFinish = false;
		}
		
		Job(String sUrl, Handler handler, int nMsgIndex, String backString)
		{
			mType = 0;
			mPostData = null;
			mUrl = sUrl;
			mHandler = handler;
			msgIndex = nMsgIndex;
			mBackString = backString;
			mIsFinish = false;
		}
		
		public boolean isFinish()
		{
			return mIsFinish;
		}
		
		/**
		 * Written by the worker thread and read through isFinish by other threads.
		 */
		public boolean mIsFinish;
	}
}
