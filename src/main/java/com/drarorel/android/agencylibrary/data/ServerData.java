/*
 * Holds the server table names and the two request builders the other data classes call. page
 * converts a 1-based page number into a row offset and calls query, which URL-encodes the filter
 * and hands the finished address, handler and what to DataQueryWebApi.addQuery.
 */
package com.drarorel.android.agencylibrary.data;

import android.os.Handler;

import com.drarorel.android.agencylibrary.util.DataQueryWebApi;
import com.drarorel.android.data.ServerAddr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 知识库数据接口：表名和公共查询方法
 */
public class ServerData {
	public enum TYPE {
		BOOK, JOURNAL, IMAGE, QUES_ANS
	}

	static final String BOOKINFO = "YNKX_BOOKINFO";// 图书
	static final String BOOKCLASS = "YNKX_BOOKCLASS";// 图书分类
	static final String BOOKCHAPTER = "YNKX_BOOKCHAPTER";// 图书章节
	static final String CACMINFO = "YNKX_CACMINFO";// 期刊
	static final String CACMCLASS = "YNKX_CACMCLASS";// 期刊分类
	static final String CACMISSUE = "YNKX_CACMISSUE";// 期刊的年期
	static final String CACM = "YNKX_CACM";// 某期的文章
	static final String CACV = "YNKX_CACV";// 视频
	static final String PICINDEX = "YNKX_PICINDEX";// 图片集
	static final String PICCLASS = "YNKX_PICCLASS";// 图片分类
	static final String PIC = "YNKX_PIC";// 图片集里的图片
	static final String OHTWCLASS = "YNKX_OHTWCLASS";// 问答分类(LEVEL 1)和问题(LEVEL 2)
	static final String OHTW = "YNKX_OHTW";// 答案

	/** 取全部记录时的条数 */
	static final int ALL = 1000;
	/** 分页时每页条数 */
	static final int PAGE_SIZE = 10;

	/**
	 * GET ROOT_URL + table?filter=expr&start=start&length=length，结果以Bundle "result"发给handler
	 */
	static void query(Handler handler, int what, String table, String expr, int start, int length)
			throws UnsupportedEncodingException {
		// URLEncoder turns spaces into +, so BookNo eq 12 travels as filter=BookNo+eq+12; an empty
		// filter gives filter= with nothing after it. Start and length are appended as plain
		// decimal integers.
		DataQueryWebApi.addQuery(ServerAddr.ROOT_URL + table + "?filter=" + URLEncoder.encode(expr, "UTF-8")
				+ "&start=" + start + "&length=" + length, handler, what);
	}

	/** 第page页(从1开始) */
	static void page(Handler handler, String table, String expr, int page) throws UnsupportedEncodingException {
		// Page 1 gives start 0 and page 3 gives start 20; page 0 or lower gives a negative start,
		// which is sent as is.
		query(handler, 0, table, expr, (page - 1) * PAGE_SIZE, PAGE_SIZE);
	}
}
