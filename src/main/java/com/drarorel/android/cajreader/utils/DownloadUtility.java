/*
 * Runs HTTP downloads on background threads, one per URL, and keeps them in a lock-guarded map
 * keyed by that URL, so a repeated request for the same URL returns the existing job instead of
 * starting another. Each job picks its destination when built: memory, a file, or a two-step
 * fetch. In the two-step fetch, a file-info body is decoded by the native library into XML that
 * names the real file, its length and its source URL, and that file is then downloaded into a
 * folder. Progress, stop and completion reach the caller through a listener, and the job keeps a
 * status field that can be read after its thread ends. Failures drop the URL from the map so a
 * later call starts afresh.
 */
package com.drarorel.android.cajreader.utils;

import android.text.TextUtils;
import android.util.Log;

import com.drarorel.android.cajreader.ReaderExLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DownloadUtility {

	/**
	 * 下载的几个状态
	 */
	public final static int DOWN_ERROR = 0;
	public final static int DOWN_START = 1;
	public final static int DOWN_POSITION = 2;
	public final static int DOWN_COMPLETE = 3;
	public final static int DOWN_STOP = 4;

	/**
	 * Callbacks run on the job's own thread. onBeforeDownload comes first, onBeginDownload once a
	 * 200 or 206 reply is accepted, and onDownload after each chunk is written; a run then ends
	 * with onDownloadComplete, onDownloadStop or onDownloadFailed.
	 */
	public interface DownloadListener {
		void onBeginDownload(DownloadJob job);

		void onDownload(DownloadJob job, long contentLength, long position);

		void onDownloadComplete(DownloadJob job);

		void onDownloadStop(DownloadJob job);
        
        void onDownloadFailed(DownloadJob job);

        void onBeforeDownload(DownloadJob job);
	}

	/**
	 * The class is an inner class so that failure paths can call the outer remove() and clear this
	 * job's map entry.
	 */
	public class DownloadJob extends Thread {
		private boolean mStop = false;
		private long mContentLength = 0;
		private long mDownLoadFilePosition = 0;
		private String mUrl;
		private String mPathName;
		private byte[] mStream = null;
		private boolean mAppend = false;
		private int mDownloadTo;
		private DownloadListener downloadListener = null;

		/**
		 * 记录下载的状态
		 */
		private int myDownloadStatus;

		/**
		 * mDownloadTo is 1 for memory when pathName is null and 2 for a file at pathName. It is 3
		 * when downloadToEpub is set, which overrides the null check; in that mode pathName is
		 * taken as the destination folder.
		 */
		public DownloadJob(String url, String pathName, boolean append,
				DownloadListener downlistener, boolean downloadToEpub) {
			mUrl = url;
			mPathName = pathName;
			mAppend = append;
			downloadListener = downlistener;
			if (pathName == null)
				mDownloadTo = 1;
			else
				mDownloadTo = 2;
			if (downloadToEpub)
				mDownloadTo = 3;
		}

		/**
		 * Unlike downloadToStream, this always sends a Range starting at offset up to the length
		 * already taken from the XML; offset 4000 with length 10000 asks for bytes=4000-9999. It
		 * returns true when the body reaches that length or on 416, and false otherwise.
		 */
		private boolean downloadEpub(String url, OutputStream stream, int offset) {
			try {
				URI uri = new URI(url);

				Log.d("DownloadUtility", uri.toString());

				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(uri);

				get.addHeader("User-Agent", "ReaderEx 2.2");
				get.addHeader("Range", String.format("bytes=%d-%d",
						offset, mContentLength - 1));

				// Both timeouts are 15 seconds, given in milliseconds; a timeout surfaces as an
				// exception and is caught below.
				client.getParams().setParameter("http.connection.timeout",
						Integer.valueOf(15000));
				client.getParams().setParameter("http.socket.timeout",
						Integer.valueOf(15000));

				HttpResponse response = client.execute(get);
				int code = response.getStatusLine().getStatusCode();

				Log.d("DownloadUtility", "code=" + code);

				if (code == 200 || code == 206) {
					// A reply carrying a StatusCodeEx header is not written out: its body goes to
					// mStream for getStream(), and the call reports failure.
					if (response.getFirstHeader("StatusCodeEx") != null) {
						mStream = EntityUtils.toByteArray(response.getEntity());
						return false;
					}

					if (downloadListener != null)
						downloadListener.onBeginDownload(this);

					// A 200 reply ignored the Range and carries the whole file, which replaces
					// the part on disk.
					if (code == 200 && offset != 0) {
						((FileOutputStream) stream).getChannel().truncate(0);
						offset = 0;
					}

					if (mContentLength == 0)
						mContentLength = response.getEntity()
								.getContentLength()
								+ offset;

					InputStream is = response.getEntity().getContent();

					byte[] tmp = new byte[1024];
					int count = 0;
					// Position starts at offset, so progress counts the bytes already on disk as
					// well.
					mDownLoadFilePosition = offset;

					setStatus(DOWN_START);

					// The stop flag is checked only between reads, so a stop takes effect after
					// the next chunk arrives, and the partial file is kept as written.
					while ((count = is.read(tmp)) != -1) {
						if (mStop) {
							Log.d("downthread", "stop");
							setStatus(DOWN_STOP);
							if (downloadListener != null) {
								downloadListener.onDownloadStop(this);
							}

							return false;
						}

						stream.write(tmp, 0, count);

						mDownLoadFilePosition += count;
						setStatus(DOWN_POSITION);
						if (downloadListener != null)
							downloadListener.onDownload(this, mContentLength,
									mDownLoadFilePosition);
					}

					// A non-positive total, as when the entity length is unknown (-1) and offset
					// is 0, makes any end of stream a success. Otherwise the position must reach
					// the total, so a connection that closes early returns false.
					return (mContentLength <= 0)
							|| (mDownLoadFilePosition >= mContentLength);
				} else if (code == 416) {
					// requested range lies beyond the end: nothing left to fetch
					return true;
				} else if (code == 500) {
					// A 500 body is kept for getStream(). Any other code falls through to false.
					mStream = EntityUtils.toByteArray(response.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();

				remove(url);
			}

			return false;
		}

		/**
		 * Sends a FileInfo request action and writes the whole 200 body into stream. It returns
		 * the decoding values read from three headers, and a missing header leaves its field at 0
		 * or null. A non-200 reply or an exception gives null.
		 */
		private DecodeParam downloadEpubFileInfo(String url,
				OutputStream stream) {
			try {
				URI uri = new URI(url);

				Log.d("DownloadUtility", uri.toString());

				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(uri);

				get.addHeader("Request-Action", "FileInfo");
				get.addHeader("User-Agent", "ReaderEx 2.2");

				client.getParams().setParameter("http.connection.timeout",
						Integer.valueOf(15000));
				client.getParams().setParameter("http.socket.timeout",
						Integer.valueOf(15000));

				HttpResponse response = client.execute(get);
				int code = response.getStatusLine().getStatusCode();

				Log.d("DownloadUtility", "code=" + code);

				if (code == 200) {
					DecodeParam param = new DecodeParam();
					Header header = response.getFirstHeader("Content-Encrypt");
					if (header != null)
						param.enc = GeneralUtil.ParseInt(header.getValue());

					header = response.getFirstHeader("Content-Key");
					if (header != null)
						param.key = header.getValue();

					header = response.getFirstHeader("Content-Encrypt-block");
					if (header != null)
						param.block = GeneralUtil.ParseInt(header.getValue());

					response.getEntity().writeTo(stream);

					return param;
				}
			} catch (Exception e) {
				e.printStackTrace();

				remove(url);
			}

			return null;
		}

		private boolean downloadToStream(String url, OutputStream stream,
				int offset) {
			try {
				URI uri = new URI(url);

				Log.d("DownloadUtility", uri.toString());

				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(uri);

				// Resuming with an unknown total sends an open-ended range. For example, appending
				// to a 4000-byte file with mContentLength 0 asks for bytes=4000-.
				if (offset != 0) {
					if (mContentLength != 0)
						get.addHeader(
								"Range",
								String.format("bytes=%d-%d", offset,
										mContentLength - 1));
					else
						get.addHeader("Range",
								String.format("bytes=%d-", offset));
				}

				client.getParams().setParameter("http.connection.timeout",
						Integer.valueOf(15000));
				client.getParams().setParameter("http.socket.timeout",
						Integer.valueOf(15000));

				HttpResponse response = client.execute(get);
				int code = response.getStatusLine().getStatusCode();

				Log.d("DownloadUtility", "code=" + code);

				if (code == 200 || code == 206) {
					if (response.getFirstHeader("StatusCodeEx") != null) {
						mStream = EntityUtils.toByteArray(response.getEntity());
						return false;
					}

					if (downloadListener != null)
						downloadListener.onBeginDownload(this);

					// A 200 reply ignored the Range and carries the whole file, which replaces
					// the part on disk.
					if (code == 200 && offset != 0) {
						((FileOutputStream) stream).getChannel().truncate(0);
						offset = 0;
					}

					// With offset 4000, a 206 body of 6000 bytes gives a total of 10000.
					if (mContentLength == 0)
						mContentLength = response.getEntity()
								.getContentLength()
								+ offset;

					InputStream is = response.getEntity().getContent();

					byte[] tmp = new byte[1024];
					int count = 0;
					mDownLoadFilePosition = offset;

					setStatus(DOWN_START);

					while ((count = is.read(tmp)) != -1) {
						if (mStop) {
							Log.d("downthread", "stop");
							setStatus(DOWN_STOP);
							if (downloadListener != null) {
								downloadListener.onDownloadStop(this);
							}
							return false;
						}

						stream.write(tmp, 0, count);

						mDownLoadFilePosition += count;
						setStatus(DOWN_POSITION);
						if (downloadListener != null)
							downloadListener.onDownload(this, mContentLength,
									mDownLoadFilePosition);
					}

					return (mContentLength <= 0)
							|| (mDownLoadFilePosition >= mContentLength);
				} else if (code == 416) {
					// requested range lies beyond the end: nothing left to fetch
					return true;
				} else if (code == 500) {
					mStream = EntityUtils.toByteArray(response.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();

				remove(url);
			}

			return false;
		}

		public long getContentLength() {
			return mContentLength;
		}

		public long getDownLoadProcess() {
			return mDownLoadFilePosition;
		}

		public String getPathName() {
			return mPathName;
		}

		public int getStatus() {
			return myDownloadStatus;
		}

		public byte[] getStream() {
			return mStream;
		}

		public String getUrl() {
			return mUrl;
		}

		public boolean isDownloadComplete() {
			return (myDownloadStatus == DOWN_COMPLETE);
		}

		/**
		 * Status starts at 0, which equals DOWN_ERROR, so this is true before run() has set any
		 * status.
		 */
		public boolean isFailed() {
			return (myDownloadStatus == DOWN_ERROR);
		}

		/**
		 * Returns true only when the flag is set and the thread has not ended, clearing the flag;
		 * otherwise nothing changes.
		 */
		public boolean restart() {
			if (mStop && isAlive()) {
				mStop = false;

				return true;
			}

			return false;
		}

		/**
		 * Each successful branch sets DOWN_COMPLETE, notifies the listener and returns, so
		 * reaching the tail of this method means a stop or a failure.
		 */
		@Override
		public void run() {
			Log.v("DownloadUtility", "run");
			if (downloadListener != null) {
				downloadListener.onBeforeDownload(this);
			}
			
			if (mDownloadTo == 1) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();

				// Memory downloads always start at offset 0, and mStream is filled from the buffer
				// only on success.
				if (downloadToStream(mUrl, stream, 0)) {
					mStream = stream.toByteArray();

					setStatus(DOWN_COMPLETE);
					if (downloadListener != null)
						downloadListener.onDownloadComplete(this);
					return;
				}
			} else if (mDownloadTo == 2) {
				File f = new File(mPathName);
				int offset = 0;

				// Appending resumes from the current size; a 5000-byte file gives offset 5000.
				// Without append, the stream opened below truncates any existing file, so
				// createNewFile only matters when the file is absent.
				if (f.exists() && mAppend)
					offset = (int) f.length();
				else {
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				try {
					FileOutputStream fs = new FileOutputStream(f, mAppend);

					if (downloadToStream(mUrl, fs, offset)) {
						fs.close();

						setStatus(DOWN_COMPLETE);
						if (downloadListener != null)
							downloadListener.onDownloadComplete(this);
						return;
					}

					fs.close();

				} catch (FileNotFoundException e) {
                    Log.v("DownloadUtility", e.getMessage());
					e.printStackTrace();

					remove(mUrl);
				} catch (IOException e) {
					e.printStackTrace();

					remove(mUrl);
				}
			} else if (mDownloadTo == 3) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DecodeParam param = downloadEpubFileInfo(mUrl, stream);

				if (param != null) {
					// The native decoder takes the three header values; a null result ends in
					// failure at the tail.
					byte[] bytes = ReaderExLib.DecodeDocInfo(
							stream.toByteArray(), param.enc, param.key,
							param.block);

					if (bytes != null) {
						try {
							// Only the first 10 bytes at most are checked. After trimming they
							// must start with an XML declaration, otherwise nothing is parsed and
							// the job fails.
							String info = new String(bytes, 0, Math.min(bytes.length, 10), "UTF-8");

							if (info.trim().startsWith("<?xml")) {
								ByteArrayInputStream inputStream = new ByteArrayInputStream(
										bytes);
								SAXParserFactory factory = SAXParserFactory
										.newInstance();
								ResponseXMLHandler handler = new ResponseXMLHandler();

								factory.newSAXParser().parse(inputStream,
										handler);

								// All three values must be present and the length positive;
								// otherwise the job falls through to failure.
								if (handler.getFileLength() > 0
										&& handler.getUrl() != null
										&& handler.getFileName() != null) {
									mContentLength = handler.getFileLength();

									// The XML file name is resolved under the folder in mPathName.
									// A name whose canonical path leaves that folder, for example
									// one with .. segments, raises an IOException that is caught
									// below.
									File f = new File(mPathName,
											handler.getFileName());
									if (!isInside(new File(mPathName, ""), f))
										throw new IOException(
												"file name outside download folder: "
														+ handler.getFileName());
									int offset = 0;

									if (f.exists() && mAppend)
										offset = (int) f.length();

									// From here on mPathName holds the full file path, so
									// getPathName() returns the folder before this point and the
									// file after it.
									mPathName = f.getAbsolutePath();

									FileOutputStream fs = new FileOutputStream(
											f, mAppend);

									if (downloadEpub(handler.getUrl(), fs,
											offset)) {
										fs.close();

										setStatus(DOWN_COMPLETE);
										if (downloadListener != null)
											downloadListener
													.onDownloadComplete(this);
										return;
									}

									fs.close();
								}
							}
						} catch (UnsupportedEncodingException e) {
							remove(mUrl);
						} catch (ParserConfigurationException e) {
							e.printStackTrace();

							remove(mUrl);
						} catch (SAXException e) {
							e.printStackTrace();

							remove(mUrl);
						} catch (IOException e) {
							e.printStackTrace();

							remove(mUrl);
						}
					}
				}
			}
			// A stop leaves status DOWN_STOP and skips this block. Every other fall-through marks
			// an error, drops the map entry so a new call can retry, and tells the listener.
			if (getStatus() != DOWN_STOP) {
				setStatus(DOWN_ERROR);
				remove(mUrl);
				if (downloadListener != null) {
					downloadListener.onDownloadFailed(this);
				}
			}
		}

		private void setStatus(int value) {
			myDownloadStatus = value;
		}

		/**
		 * The trailing separator keeps a sibling from matching: base /a/b becomes /a/b/, which
		 * /a/bc/x does not start with.
		 */
		private boolean isInside(File base, File f) throws IOException {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return f.getCanonicalPath().startsWith(basePath);
		}

		public void stopJob() {
			mStop = true;
		}

		/**
		 * Fields keep 0 or null when their header was absent.
		 */
		private class DecodeParam {
			public int enc;
			public String key;
			public int block;
		}
	}

	/**
	 * Rebuilds the URL through the multi-argument URI constructor, which quotes characters not
	 * legal in each component. A space in the path becomes %20, and an existing %20 becomes %2520
	 * because % is always quoted. Returns null for input that is not a valid URL or URI.
	 */
	public static String URLEncodeEx(String url) {
		try {
			URL u = new URL(url);
			URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(),
					u.getPort(), u.getPath(), u.getQuery(), u.getRef());
			return uri.toURL().toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Entries are removed on failure but not on completion, so asking again for a finished URL
	 * returns the finished job without downloading again.
	 */
	private Map<String, DownloadJob> jobs = new HashMap<String, DownloadJob>();
	private Lock lock = new ReentrantLock();

	private DownloadJob getJob(String key) {
		DownloadJob job;
		lock.lock();
		job = jobs.get(key);
		lock.unlock();
		return job;
	}
	private void putJob(String key, DownloadJob job) {
		lock.lock();
		jobs.put(key, job);
		lock.unlock();
	}
	
	/**
	 * pathName is the destination folder; the job learns the file name from the info XML.
	 */
	public DownloadJob downloadEpub(String url, String pathName, boolean append,
			DownloadListener downlistener) {
		DownloadJob job = getJob(url);
		if (job == null) {
			job = new DownloadJob(url, pathName, append,
					downlistener, true);
			putJob(url, job);
			job.start();
		}
		return job;
	}

	/**
	 * Arguments are ignored when a job for this URL already exists. With no file name, the last
	 * URL segment is used, so .../files/a.pdf gives a.pdf. A null path leaves the name relative.
	 */
	public DownloadJob downloadToFile(String url, String path, String fileName,
			boolean append, DownloadListener downlistener) {

		DownloadJob job = getJob(url);
		if (job == null) {
			String pathName;
			if (fileName == null || fileName.isEmpty()) {
				pathName = url.substring(url.lastIndexOf("/") + 1);
			} else {
				pathName = fileName;
			}
			if (path != null) {
				File f = new File(path);
				if (!f.exists())
					f.mkdirs();
				f = new File(path, pathName);
				pathName = f.getAbsolutePath();
			}

			job = new DownloadJob(url, pathName, append,
					downlistener, false);
			putJob(url, job);
			job.start();
		}
		return job;
	}

	/**
	 * After completion the downloaded bytes are read through getStream() on the returned job.
	 */
	public DownloadJob downloadToStream(String url, DownloadListener downlistener) {
		DownloadJob job = getJob(url);
		Log.v("DownloadUtility", "url = " + url);
		if (job == null) {
			Log.v("DownloadUtility", "job null");
			job = new DownloadJob(url, null, false, downlistener, false);
			putJob(url, job);
			job.start();
		}

		return job;
	}

    /**
     * Only the map entry is dropped; a running thread keeps going.
     */
    public void remove(String url) {
        lock.lock();
        try {
			jobs.remove(url);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        finally {
        	lock.unlock();
        }
	}

	/**
	 * Returns true only for a stopped job whose thread still runs, clearing its flag. Any other job is
	 * dropped so the next download call starts it afresh.
	 */
	public boolean restart(String url) {
		DownloadJob job = getJob(url);

		if (job != null) {
			if (job.restart())
				return true;

			remove(url);
		}

		return false;
	}

	/**
	 * Only sets the flag and keeps the entry, so restart(url) can still find the job. A null or
	 * empty url is ignored.
	 */
	public void stop(String url) {
		lock.lock();
		try {
			if (!(TextUtils.isEmpty(url))) {
				DownloadJob job = jobs.get(url);
				if (job != null)
					job.stopJob();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Flags every job and empties the map, so later calls start fresh jobs while the old threads
	 * wind down.
	 */
	public void stopAll() {
		lock.lock();
		for (Map.Entry<String, DownloadJob> entry : jobs.entrySet()) {
			DownloadJob job = entry.getValue();
			if (job != null) {
			 	job.stopJob();
			}
		}
		jobs.clear();
		lock.unlock();
	}

	/**
	 * Text is gathered between tags, and the buffer is reset at every start tag. filename and
	 * length are read only inside document, and url only inside a cluster within a server.
	 */
	private class ResponseXMLHandler extends DefaultHandler {
		private int myFileLength;
		private String myFileName;
		private String myUrl;

		private StringBuffer currentValue = new StringBuffer();
		private boolean myDocument = false;
		private boolean myServer = false;
		private boolean myCluster = false;

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			currentValue.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (qName.equals("document"))
				myDocument = false;

			if (qName.equals("server"))
				myServer = false;

			if (qName.equals("cluster") && myServer)
				myCluster = false;

			if (myDocument) {
				if (qName.equals("filename"))
					myFileName = currentValue.toString();
				else if (qName.equals("length"))
					myFileLength = GeneralUtil.ParseInt(currentValue.toString());
			}

			// The null check keeps the first matching url and ignores later ones.
			if (myCluster && qName.equals("url") && myUrl == null)
				myUrl = currentValue.toString();
		}

		public int getFileLength() {
			return myFileLength;
		}

		public String getFileName() {
			return myFileName;
		}

		public String getUrl() {
			return myUrl;
		}

		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			currentValue.delete(0, currentValue.length());

			if (qName.equals("document"))
				myDocument = true;
			else if (qName.equals("server"))
				myServer = true;
			else if (qName.equals("cluster") && myServer)
				myCluster = true;
		}
	}
}
