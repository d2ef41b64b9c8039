/*
 * Fetches a journal's issue list, or the articles of one issue, each as a single request of up to
 * ServerData.ALL rows answered to the handler with what 0.
 */
package com.drarorel.android.agencylibrary.data;

import android.os.Handler;

import java.io.UnsupportedEncodingException;

/**
 * 期刊详情：年期列表、某期的文章
 */
public class PagerDetailsData {
	/** 期刊的全部年期 */
	public static void getPagerDetailData(Handler handler, String id) throws UnsupportedEncodingException {
		ServerData.query(handler, 0, ServerData.CACMISSUE, "Id eq " + id, 0, ServerData.ALL);
	}

	/** 某期(yyyyII)的文章 */
	public static void getPagerDetailData(Handler handler, String id, String yearIssue) throws UnsupportedEncodingException {
		ServerData.query(handler, 0, ServerData.CACM, "Id eq " + id + " and YearIssue eq " + yearIssue, 0, ServerData.ALL);
	}
}
