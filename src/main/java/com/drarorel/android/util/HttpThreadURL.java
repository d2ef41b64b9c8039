/*
 * Runs queued HTTP requests one at a time on this thread and posts each result to the job's
 * Handler. addJob appends a job unless one with the same URL is still queued, then wakes the
 * worker through mWaitObj. run takes the head job, performs it and removes it only afterwards,
 * waiting whenever the queue is empty. mOpenUrlQueueLock guards the queue, and close ends the loop
 * once the current request is done.
 */
package com.drarorel.android.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarorel.android.agencylibrary.Common;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.data.server.CnkiToken;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpThreadURL extends Thread {
	private static final String TAG = "HttpThreadURL";

	/**
	 * HAS_HEADER adds the app token as an Authorization header to a GET; any other type, such as
	 * NO_HEADER, sends none, and POSTs never carry it.
	 */
	public static final int HAS_HEADER = 0;

	public static final int NO_HEADER = 1;

	private boolean mStopThread = false;
	private Lock mOpenUrlQueueLock = new ReentrantLock();
	private Object mWaitObj = new Object();
	/**
	 * The running job stays at the head until its request ends, so addJob still treats its URL as
	 * a duplicate.
	 */
	private Queue<Job> mOpenUrlQueue = new LinkedList<Job>();

	/**
	 * Fields are copied into the reply message: msgIndex to what, mArg1 to arg1, mObj to obj, and
	 * mBackString under the "String" key.
	 */
	public class Job {
		public int mType = 0;
		public String mUrl;
		public Handler mHandler;
		public int msgIndex;
		public Object mObj;
		public int mArg1;
		public String mBackString;
		public String mPostData = null;
		public boolean mIsFinish = false;

		public boolean isFinish() {
			return mIsFinish;
		}

		Job() {
		}

		Job(String url, Handler handler, int msgIndex) {
			this.mUrl = url;
			this.mHandler = handler;
			this.msgIndex = msgIndex;
		}

		Job(String url, Handler handler, int msgIndex, Object obj) {
			this.mUrl = url;
			this.mHandler = handler;
			this.msgIndex = msgIndex;
			this.mObj = obj;
		}

		Job(String url, Handler handler, int msgIndex, int arg1) {
			this.mUrl = url;
			this.mHandler = handler;
			this.msgIndex = msgIndex;
			this.mArg1 = arg1;
		}

		Job(String url, Handler handler, int msgIndex, String backString) {
			this.mUrl = url;
			this.mHandler = handler;
			this.msgIndex = msgIndex;
			this.mBackString = backString;
		}

	}

	HttpThreadURL() {
	}

	/**
	 * These constructors seed the queue before the thread starts, so run handles that job without
	 * needing a notify.
	 */
	HttpThreadURL(String url, Handler handler, int msgIndex) {
		mOpenUrlQueue.add(new Job(url, handler, msgIndex));
	}

	HttpThreadURL(String url, Handler handler, int msgIndex, int arg1) {
		mOpenUrlQueue.add(new Job(url, handler, msgIndex, arg1));
	}

	HttpThreadURL(String url, Handler handler, int msgIndex, Object obj) {
		mOpenUrlQueue.add(new Job(url, handler, msgIndex, obj));
	}

	HttpThreadURL(String url, Handler handler, int msgIndex, String backString) {
		mOpenUrlQueue.add(new Job(url, handler, msgIndex, backString));
	}

	/**
	 * A request in progress runs to its end first; jobs still queued are never run.
	 */
	public void close() {
		mStopThread = true;
		downloadThreadWaitObj();
	}

	/**
	 * If a job with the same URL is queued, including one being run, that job is returned, the
	 * other arguments are ignored and no request is added. For a new job, nStatus becomes the
	 * reply's arg1.
	 */
	public Job addJob(String url, Handler handler, int msgIndex, Object obj,
			String backString, int nStatus, String postdata, int type) {
		Job newJob;
		mOpenUrlQueueLock.lock();
		Iterator<Job> i = mOpenUrlQueue.iterator();
		while (i.hasNext()) {
			newJob = i.next();
			if (newJob.mUrl.equals(url)) {
				mOpenUrlQueueLock.unlock();
				return newJob;
			}
		}

		mOpenUrlQueueLock.unlock();
		newJob = new Job();
		newJob.mUrl = url;
		newJob.mHandler = handler;
		newJob.msgIndex = msgIndex;
		newJob.mObj = obj;
		newJob.mBackString = backString;
		newJob.mArg1 = nStatus;
		newJob.mPostData = postdata;
		newJob.mType = type;
		mOpenUrlQueueLock.lock();
		mOpenUrlQueue.add(newJob);
		mOpenUrlQueueLock.unlock();

		downloadThreadWaitObj();
		return newJob;
	}

	public void downloadThreadWaitObj() {
		Log.d(TAG, "Wake up");
		synchronized (mWaitObj) {
			mWaitObj.notify();
		}
	}

	/**
	 * Sends a POST with a form-encoded body when mPostData is set and a GET otherwise, both with
	 * 15 s timeouts. The reply's "result" is the body decoded as UTF-8 for status 200 and empty
	 * otherwise. A 401 also starts a token refresh, but the job is not retried.
	 */
	private void openJobRequest(Job job) {
		String s = "";

		try {
			Log.d(TAG, job.mUrl);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = null;
			org.apache.http.client.methods.HttpGet getRequest = null;

			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					15000);

			if (job.mPostData == null) {
				getRequest = new org.apache.http.client.methods.HttpGet(
						job.mUrl);

				CnkiToken cnkiToken = Common.GetCnkiToken();
				if (job.mType == HAS_HEADER) {
					getRequest.addHeader("Authorization",
							cnkiToken.getAppToken());
				}
				response = httpclient.execute(getRequest);
			} else {

				HttpPost httppost = new HttpPost(job.mUrl);
				if (job.mPostData != null) {
					StringEntity entity = new StringEntity(job.mPostData);
					entity.setContentType("application/x-www-form-urlencoded");

					httppost.setEntity(entity);
				}
				response = httpclient.execute(httppost);
			}

			int code = response.getStatusLine().getStatusCode();
			Log.d(TAG, "StatusCode " + code);
			if (code == 200) {
				byte myBuffer[] = EntityUtils.toByteArray(response.getEntity());
				s = new String(myBuffer, "utf-8");
			} else if (code == 401) {
				AgencyLibraryApplication.GetCnkiToken().startGetAppToken();
			}
		} catch (Exception e) {
		}

		// Exceptions are swallowed above, so a failed request still finishes and is answered with
		// an empty result.
		job.mIsFinish = true;
		if (job.mHandler != null) {
			Message msg = job.mHandler.obtainMessage();
			msg.what = job.msgIndex;
			msg.arg1 = job.mArg1;
			msg.obj = job.mObj;
			msg.getData().putString("result", s);
			if (job.mBackString != null)
				msg.getData().putString("String", job.mBackString);

			job.mHandler.sendMessage(msg);
		}
	}

	@Override
	public void run() {
		Log.d(TAG, "run");
		while (!mStopThread) {
			mOpenUrlQueueLock.lock();
			Job nextJob = mOpenUrlQueue.peek();
			mOpenUrlQueueLock.unlock();

			if (nextJob != null) {
				openJobRequest(nextJob);
				mOpenUrlQueueLock.lock();
				// Removes the head, which is still the job just run, because only this loop
				// removes from the queue.
				mOpenUrlQueue.remove();
				mOpenUrlQueueLock.unlock();
				continue;
			}

			if (mStopThread)
				break;

			Log.d(TAG, "wait job");
			synchronized (mWaitObj) {
				try {
					// Checked again under mWaitObj: a job or close() that came after the checks
					// above notifies only once this wait has begun.
					if (mOpenUrlQueue.isEmpty() && !mStopThread)
						mWaitObj.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
