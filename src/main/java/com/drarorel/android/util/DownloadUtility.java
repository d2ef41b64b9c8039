/*
 * Fetches one URL on a background thread, either into memory or into a file that can resume from
 * its current length, and reports progress to a Handler. The public download methods store the
 * URL, target and append flag in fields, then start a DownloadThread. Its run picks the sink and
 * calls the inner downloadToStream, which sends an HTTP GET (with a Range header when resuming),
 * copies the body and records progress. The worker writes mContentLength, mDownLoadFilePosition
 * and mStream, and the getters expose them to whoever receives the messages.
 */
package com.drarorel.android.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HTTP download on a background thread and reports to the handler given at construction.
 * Each message carries mWhatBack in what, a DOWN_* code in arg1 and this instance in obj.
 */
public class DownloadUtility {
	private static final String TAG = "DownloadUtility";

	public static final int DOWN_ERROR = 0;
	public static final int DOWN_START = 1;
	/**
	 * Sent once per chunk of up to 1024 bytes copied, so a large file yields many messages.
	 */
	public static final int DOWN_POSITION = 2;
	public static final int DOWN_COMPLETE = 3;

	/**
	 * Expected total size in bytes, where 0 means not known yet. If it is still 0 when the
	 * response arrives, it becomes the entity length plus startpos, e.g. 4000 + 1000 = 5000. An
	 * unknown entity length makes it startpos - 1, so the short-body check can never fire.
	 */
	private long mContentLength = 0;
	/**
	 * Bytes the target holds so far: set to startpos when the body starts, then raised by each
	 * chunk written.
	 */
	private long mDownLoadFilePosition = 0;

	private Handler mHandlerBack;
	private int mWhatBack = 0;

	private static final int DOWNLOAD_TO_STREAM = 1;
	private static final int DOWNLOAD_TO_FILE = 2;
	private static final int DOWNLOAD_TO_FILE2 = 3;

	/**
	 * Selects the sink in DownloadThread.run; a value that matches neither of its branches makes
	 * run send nothing at all.
	 */
	private int mDownloadTo;
	private byte[] mStream = null;
	String mUrl;
	String mFileName;
	private Object mDataItem;
	private boolean mAppend = false;

	private int mEpub = 0;
	private String mLength = "";

	/**
	 * Each download call replaces this, so stopDownload reaches only the most recently started
	 * thread.
	 */
	private DownloadThread mThread = null;

	public DownloadUtility(Handler handlerBack, int what) {
		mHandlerBack = handlerBack;
		mWhatBack = what;
	}

	public byte[] getDownloadStream() {
		return mStream;
	}

	public Object getDataItem() {
		return mDataItem;
	}

	public DownloadThread downloadToStream(String url) {
		mUrl = url;
		mDownloadTo = DOWNLOAD_TO_STREAM;

		mThread = new DownloadThread();
		mThread.start();
		return mThread;
	}

	/**
	 * The flag is checked only between chunk reads, so a blocked read holds the thread until it
	 * returns or times out. join waits at most 500 ms and can return while the thread is still
	 * running.
	 */
	public void stopDownload(){
		if(mThread != null && mThread.isAlive()){
			mThread.stopDownThread();
			try {
				mThread.join(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public DownloadThread downloadToFile(String url, String filePath, String fileName,
			boolean append, Object dataItem) {
		mDataItem = dataItem;
		return downloadToFile(url, filePath, fileName, append);
	}

	public DownloadThread downloadToFile(String url, String filePath, String fileName,
			boolean append) {

		if (fileName != null && !fileName.isEmpty()) {
			mFileName = fileName;
		} else {
			mFileName = url.substring(url.lastIndexOf("/") + 1);
		}

		mUrl = url;
		mDownloadTo = DOWNLOAD_TO_FILE;
		mAppend = append;

		if (filePath != null) {
			File file = new File(filePath);
			// The mkdirs result is not checked; if the folder still does not exist, opening the
			// file in run fails and is reported as DOWN_ERROR with arg2 1.
			if (!file.exists())
				file.mkdirs();

			final File file2 = new File(filePath, mFileName);
			mFileName = file2.getAbsolutePath();
		}

		mThread = new DownloadThread();
		mThread.start();
		return mThread;
	}

	public DownloadThread downloadToFile(String url, String filePath, String fileName,
			boolean append, Object dataItem, int epub, String length) {
		mEpub = epub;
		mLength = length;
		mDataItem = dataItem;

		return downloadToFile(url, filePath, fileName, append);
	}

	public long getContentLength() {
		return mContentLength;
	}
	
	/**
	 * A nonzero size set before starting bounds the resume Range and enables the short-body check;
	 * nothing resets it between downloads.
	 */
	public void setContentLength(long length) {
		mContentLength = length;
	}

	public long getDownLoadProcess() {
		return mDownLoadFilePosition;
	}

	public String getFilePath() {
		return mFileName;
	}

	/**
	 * Callers pass 0 or 1 as id, or a failed file download's retNumber (1 StatusCodeEx answer, 2 body
	 * short of the known total, 3 stopped), and it arrives in arg2.
	 */
	private void sendMsg(int nMsgID, int id){
		// Without a handler every report is dropped; messages are sent from the worker thread and
		// handled on the handler's own thread.
		if (mHandlerBack != null) {
			final Message msg = mHandlerBack.obtainMessage();
			msg.what = mWhatBack;
			msg.arg1 = nMsgID;
			msg.arg2 = id;
			msg.obj = this;
			mHandlerBack.sendMessage(msg);
		}
	}

	/**
	 * In-memory downloader over URLConnection with 15 s connect and 20 s read timeouts. Every
	 * message it sends has arg2 1, and a stop returns without any message.
	 */
	public class DownThread1 extends Thread {

		private boolean mStop = false;

		public void stopDownThread() {
			mStop = true;
		}

		@Override
		public void run() {
			try {
				// URLEncodeEx returns null for a bad URL; new URL then throws, and the catch below
				// reports DOWN_ERROR.
				String urlStr = DownloadUtility.URLEncodeEx(mUrl);
				Log.d("URL", urlStr);
				URL url = new URL(urlStr);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				conn.connect();
				InputStream is = conn.getInputStream();
				if (is == null)
				{
					sendMsg(DOWN_ERROR, 1);
					throw new RuntimeException("无法获取文件");
				}
				byte[] buf = new byte[1024];
				int numread;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				sendMsg(DOWN_START, 1);
				while ((numread = is.read(buf)) != -1) {
					if (mStop) {
						Log.d("downthread", "stop");
						return;
					}
					out.write(buf, 0, numread);
				}

				is.close();

				mStream = out.toByteArray();

				sendMsg(DOWN_COMPLETE, 1);

			} catch (MalformedURLException e) {
				sendMsg(DOWN_ERROR, 1);
				e.printStackTrace();
			} catch (Exception e) {
				sendMsg(DOWN_ERROR, 1);
				e.printStackTrace();
			}

		}

	}

	public class DownloadThread extends Thread {

		private boolean mStop = false;

		public void stopDownThread() {
			mStop = true;
		}

		/**
		 * Copies one response into outputStream and returns true on success or on a 416 reply. On
		 * false, retNumber[0] is 1 for a StatusCodeEx reply, 2 for a short body and 3 for a stop,
		 * and is left unchanged for other codes and exceptions. canretry only decides whether this
		 * method sends its own messages.
		 */
		private boolean downloadToStream(OutputStream outputStream, int startpos, boolean canretry,
				int[] retNumber) {
			try {
				URI url = new URI(mUrl);

				Log.d(TAG, url.toString());
				InputStream is;
				HttpClient httpclient = new DefaultHttpClient();
				org.apache.http.client.methods.HttpGet getMethod = new org.apache.http.client.methods.HttpGet(
						url);

				// Resuming asks only for the missing bytes: startpos 1000 with a known total of
				// 5000 sends "bytes=1000-4999", and with no known total it sends "bytes=1000-".
				if (startpos != 0) {
					if (mContentLength != 0)
						getMethod.addHeader("Range", String.format("bytes=%d-%d", startpos,
								mContentLength - 1));
					else
						getMethod.addHeader("Range", String.format("bytes=%d-", startpos));
				}

				httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
				httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
				HttpResponse response = httpclient.execute(getMethod);
				int code = response.getStatusLine().getStatusCode();
				Log.d(TAG, String.format("code=%d", code));
				if (code == 200 || code == 206) {
					// A reply with this header is kept whole in mStream and counts as failure code
					// 1, even with status 200.
					Header statusHeader = response.getFirstHeader("StatusCodeEx");
					if (statusHeader != null) {
						mStream = EntityUtils.toByteArray(response.getEntity());
						retNumber[0] = 1;
						return false;
					} else {
						// A server that ignores Range answers 200 with the whole file, which then
						// replaces the partial file (only a file download resumes at a startpos).
						if (code == 200 && startpos != 0) {
							((FileOutputStream) outputStream).getChannel().truncate(0);
							startpos = 0;
						}
						if (mContentLength == 0) {
							mContentLength = response.getEntity().getContentLength() + startpos;
						}

						is = response.getEntity().getContent();

						mDownLoadFilePosition = startpos;
						sendMsg(DOWN_START, 0);

						byte[] buff = new byte[1024];
						int numbyte = 0;
						while ((numbyte = is.read(buff)) != -1) {
							if (mStop) {
								retNumber[0] = 3;
								Log.d("downthread", "stop");
								return false;
							}
							outputStream.write(buff, 0, numbyte);
							mDownLoadFilePosition += numbyte;
							sendMsg(DOWN_POSITION, 0);
						}

						// E.g. a total of 5000 with the stream ending at 4200 gives failure code
						// 2; the partial bytes stay in the sink for a later resume.
						if (mContentLength > 0 && mDownLoadFilePosition < mContentLength) {
							retNumber[0] = 2;
							return false;
						}
					}

					// Both calls in run pass false, so run sends the final message instead.
					if (canretry)
						sendMsg(DOWN_COMPLETE, 0);

				} else if (code == 416) {
					// 416 (range not satisfiable) counts as success; this is the reply to a resume
					// that starts at the end of an already complete file.
					if (canretry)
						sendMsg(DOWN_COMPLETE, 0);
				} else {
					// A 500 body is kept in mStream for the receiver; every other status fails
					// with retNumber unchanged.
					if (code == 500) {
						mStream = EntityUtils.toByteArray(response.getEntity());

						if (canretry)
							sendMsg(DOWN_ERROR, 1);
					}
					return false;
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				if (canretry)
					sendMsg(DOWN_ERROR, 0);

				return false;
			}
		}

		@Override
		public void run() {

			int[] retNumber = { 0 };
			if (mDownloadTo == DOWNLOAD_TO_STREAM) {
				ByteArrayOutputStream outputstream = new ByteArrayOutputStream();

				// The stream path always reports arg2 1 on failure, whatever retNumber holds; on
				// success mStream is replaced by the buffered body.
				if (downloadToStream(outputstream, 0, false, retNumber)) {
					mStream = outputstream.toByteArray();
					sendMsg(DOWN_COMPLETE, 0);
				} else
					sendMsg(DOWN_ERROR, 1);
			} else if (mDownloadTo == DOWNLOAD_TO_FILE) {
				int startpos = 0;
				File file = new File(mFileName);
				// When appending to an existing file, the download resumes at its length and the
				// stream opens in append mode, so new bytes follow the old ones. Without append,
				// the file is truncated and startpos stays 0.
				if (file.exists() && mAppend)
					startpos = (int) file.length();

				try {
					FileOutputStream FOS = new FileOutputStream(file, mAppend);
					boolean b = downloadToStream(FOS, startpos, false, retNumber);
					FOS.close();
					// arg2 is 0 on success, otherwise retNumber[0], which stays 0 for failures the
					// helper gives no code to.
					if (b)
						sendMsg(DOWN_COMPLETE, 0);
					else
						sendMsg(DOWN_ERROR, retNumber[0]);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					sendMsg(DOWN_ERROR, 1);
				} catch (IOException e) {
					e.printStackTrace();
					sendMsg(DOWN_ERROR, 1);
				}
			}
		}
	}

	public static String URLEncodeEx(String s) {
		try {
			URL Url = new URL(s);
			URI uri = new URI(Url.getProtocol(), Url.getUserInfo(), Url.getHost(), Url.getPort(),
					Url.getPath(), Url.getQuery(), Url.getRef());
			return uri.toURL().toString();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return null;
	}
}
