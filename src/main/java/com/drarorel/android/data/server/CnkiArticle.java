/*
 * An article record that adds a download address to the inherited server data, compares and hashes
 * by the inherited title, and checks a map's instance entry.
 */
package com.drarorel.android.data.server;

import java.util.Map;

public class CnkiArticle extends CnkiServerData {
	public static String TYPE_ID = "typeid";
	public static String SRC = "src";
	public static String SRC_FROM = "sourcefrom";
	public static String JOURNAL_PY = "journal_py";
	public static String CAJ_TOUCH_ARTICLE_EXT = "thdf";

	private String mDownloadAddress = null;

	public CnkiArticle() {
	}

	public void setDownloadAddress(String sDownloadAddress) {
		mDownloadAddress = sDownloadAddress;
	}

	public String getDownloadAddress() {
		return mDownloadAddress;
	}


	@Override
	public boolean equals(Object obj) {
		// Two articles are equal when their titles are equal; a null title here throws
		// NullPointerException.
		return obj instanceof CnkiArticle && mTitle.equals(((CnkiArticle) obj).mTitle);
	}

	@Override
	public int hashCode() {
		return mTitle.hashCode();
	}

	public static void RefreshReadInfo(Map<String, Object> item) {

	}

	/**
	 * Returns true only when the instance value, as text, contains a colon, as in "a:b"; a missing
	 * or null entry gives false.
	 */
	public static boolean IsICNKIArticle(Map<String, Object> data) {
		Object instanceObj = data.get("instance");
		if(instanceObj != null)
		{
			String instance = instanceObj.toString();
			return instance.contains(":");
		}
		else
			return false;
	}
}
