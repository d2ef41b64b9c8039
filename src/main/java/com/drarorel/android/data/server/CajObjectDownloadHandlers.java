/*
 * Keeps a registry of active downloads, keyed by the download object itself (a CAJObject or a
 * DownloadUtility), each mapped to a mutable attribute map. Entries can be looked up by key, by an
 * equal attribute map, or by a CAJObject's file handle. remove and clear close or stop each key
 * before dropping it, while removeNoClose only drops it. refreshAllDownload writes current and
 * total sizes into each attribute map, so code holding those maps sees progress without another
 * lookup.
 */
package com.drarorel.android.data.server;

import com.drarorel.android.agencylibrary.util.MyLog;
import com.drarorel.android.cajreader.CAJObject;
import com.drarorel.android.cajreader.ReaderExLib;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.util.DownloadUtility;

import java.util.HashMap;
import java.util.Map;

public class CajObjectDownloadHandlers {
	private final String TAG = "CajObjectDownloadHandlers";
	private Map<Object, Map<String, Object>> mDownloadList;

	public CajObjectDownloadHandlers() {
		mDownloadList = new HashMap<Object, Map<String, Object>>();
	}

	public Map<String, Object> get(Object key) {
		return mDownloadList.get(key);
	}

	/**
	 * This reverse lookup is a linear scan that uses Map.equals, so any map with the same entries
	 * matches. It returns the first match in HashMap order, or null if nothing matches.
	 */
	public Object get(Map<String, Object> value) {
		Object strKey = null;
		for (Map.Entry<Object, Map<String, Object>> ent : mDownloadList.entrySet()) {
			Map<String, Object> item = ent.getValue();
			if (value.equals(item)) {
				strKey = ent.getKey();
				break;
			}
		}
		return strKey;
	}

	public Map<String, Object> put(Object key, Map<String, Object> value) {
		return mDownloadList.put(key, value);
	}

	public int size() {
		return mDownloadList.size();
	}

	/**
	 * Entries with a null value are skipped even when their key has the matching handle; the
	 * method returns null if no CAJObject key matches.
	 */
	public CAJObject getKey(int handle) {
		CAJObject caj = null;
		for (Map.Entry<Object, Map<String, Object>> ent : mDownloadList.entrySet()) {
			Map<String, Object> valueItem = ent.getValue();
			if (valueItem == null) {
				continue;
			}

			Object key = ent.getKey();
			if(key != null && CAJObject.class.isInstance(key)) {
				CAJObject handleTmp = (CAJObject) key;
				if(handleTmp.getFileHandle() == handle) {
					caj = handleTmp;
					break;
				}
			}
		}
		return caj;
	}

	/**
	 * Keys of any other type are left running.
	 */
	private void closeDownload(Object key) {
		if (CAJObject.class.isInstance(key)) {
			CAJObject download = (CAJObject) key;
			download.close();
		} else if (DownloadUtility.class.isInstance(key)) {
			DownloadUtility download = (DownloadUtility) key;
			download.stopDownload();
		}
	}

	public void remove(Object key) {
		Map<String, Object> value = mDownloadList.get(key);
		// A key mapped to null is neither removed nor closed here.
		if (value != null) {
			mDownloadList.remove(key);
			closeDownload(key);
		}
	}

	public void removeNoClose(Object key) {
		mDownloadList.remove(key);
	}

	/**
	 * Every key with a non-null value is closed first. The following clear() also drops
	 * null-valued entries, without closing them.
	 */
	public void clear() {
		for (Map.Entry<Object, Map<String, Object>> ent : mDownloadList.entrySet()) {
			Map<String, Object> value = ent.getValue();
			if (value == null)
				continue;
			Object key = ent.getKey();
			if (key != null) {
				closeDownload(key);
			}
		}
		mDownloadList.clear();
	}

	public void refreshAllDownload() {
		for (Map.Entry<Object, Map<String, Object>> ent : mDownloadList.entrySet()) {
			MyLog.v("downlaod", "mDownloadList.key = "
					+ mDownloadList.size());
			Map<String, Object> value = ent.getValue();
			MyLog.v("download", "downloadlist item = " + value);
			if (value == null)
				continue;
			Object key = ent.getKey();
			if(key == null)
				continue;

			if (CAJObject.class.isInstance(key)) {
				CAJObject download = (CAJObject) key;
				// The CAJObject stays locked for both native queries on its handle and is unlocked
				// after them.
				download.lock();
				byte[] temp = new byte[4];
				// 11: current downloaded size
				temp = ReaderExLib.GetDocInfoEx(download.getFileHandle(), 11);
				if (temp != null) {
					// The 4 returned bytes are read from offset 0. If the query returns null, the
					// previous CurSize stays in the map.
					int intCursize = CnkiArticlesDownloadManager.byte2int(temp,
							0);
					value.put("CurSize", intCursize);
				}
				temp = null;
				// The total size is fetched only once; later refreshes keep the stored FileSize.
				if (value.get("FileSize") == null) {
					temp = new byte[4];
					// 10: total file size
					temp = ReaderExLib.GetDocInfoEx(download.getFileHandle(), 10);
					if (temp != null) {
						value.put("FileSize",
								CnkiArticlesDownloadManager.byte2int(temp, 0));
					}
				}
				download.unlock();
			} else if (DownloadUtility.class.isInstance(key)) {
				DownloadUtility download = (DownloadUtility) key;
				// CajTouch items share the CurSize/FileSize keys used for CAJObject entries, while
				// other items use Epub-prefixed keys. Readers must choose keys by the same test.
				if (BooksManager.isCajTouch(value)) {
					value.put("CurSize", (int) download.getDownLoadProcess()); // 当前大小
					if (value.get("FileSize") == null) {
						value.put("FileSize",
								(int) download.getContentLength()); // 文件大小
					}
				} else {
					value.put("EpubCurSize", (int) download.getDownLoadProcess()); // 当前大小
					if (value.get("EpubFileSize") == null) {
						value.put("EpubFileSize", (int) download
								.getContentLength()); // 文件大小
					}
				}
			}
		}
	}

}
