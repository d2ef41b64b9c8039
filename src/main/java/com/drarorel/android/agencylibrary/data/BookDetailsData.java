/*
 * Requests up to ServerData.ALL chapter rows of one book, matched by BookNo, and has the reply
 * delivered to the handler with what 0.
 */
package com.drarorel.android.agencylibrary.data;

import android.os.Handler;

import java.io.UnsupportedEncodingException;

/**
 * 图书章节目录
 */
public class BookDetailsData {
	public static void getBookDetailData(Handler handler, String bookNo) throws UnsupportedEncodingException {
		ServerData.query(handler, 0, ServerData.BOOKCHAPTER, "BookNo eq " + bookNo, 0, ServerData.ALL);
	}
}
