/*
 * Builds the filter text for the knowledge-base list screens and passes it to ServerData.query or
 * ServerData.page, so the methods differ only in table name and filter. Every reply reaches the
 * caller's handler with message what 0, so two of these requests on the same handler cannot be
 * told apart by what. The page overloads map page n to rows starting at (n-1)*10, ten at a time;
 * the start/length overloads pass their values through unchanged.
 */
package com.drarorel.android.agencylibrary.data;

import android.os.Handler;

import java.io.UnsupportedEncodingException;

import static com.drarorel.android.agencylibrary.data.ServerData.*;

/**
 * 知识库列表数据：图书、期刊、视频、图片、问答的列表、分类、搜索。
 * 两个int参数的为(start, length)，一个int参数的为页码(从1开始，每页10条)
 */
public class BookListData {

	// 图书
	public static void getBookListData(Handler handler, int start, int length) throws UnsupportedEncodingException {
		// Start and length pass straight through, so start is a row offset from 0, not a page
		// number; start 20 with length 10 returns the third page of ten.
		query(handler, 0, BOOKINFO, "", start, length);
	}

	public static void getBookListData(Handler handler, int page) throws UnsupportedEncodingException {
		page(handler, BOOKINFO, "", page);
	}

	public static void getBooksDataBySearch(Handler handler, int page, String key) throws UnsupportedEncodingException {
		// The key is appended to the filter as given, before URL encoding; a key of rice yields
		// the filter BookTitle like rice.
		page(handler, BOOKINFO, "BookTitle like " + key, page);
	}

	public static void getBooksDataByClassify(Handler handler, int page, String navigationCode) throws UnsupportedEncodingException {
		page(handler, BOOKINFO, "BookCategoryCode eq " + navigationCode, page);
	}

	public static void getBooksClassifyData(Handler handler) throws UnsupportedEncodingException {
		// Classification lists come in one request of up to ServerData.ALL rows with an empty
		// filter, so no paging applies.
		query(handler, 0, BOOKCLASS, "", 0, ALL);
	}

	// 期刊
	public static void getPagerListData(Handler handler, int start, int length) throws UnsupportedEncodingException {
		query(handler, 0, CACMINFO, "", start, length);
	}

	public static void getPagerListData(Handler handler, int page) throws UnsupportedEncodingException {
		page(handler, CACMINFO, "", page);
	}

	public static void getPagerDataBySearch(Handler handler, int page, String key) throws UnsupportedEncodingException {
		page(handler, CACMINFO, "Title like " + key, page);
	}

	public static void getPagerDataByClassify(Handler handler, int page, String agricultureProject) throws UnsupportedEncodingException {
		page(handler, CACMINFO, "AgricultureProject eq " + agricultureProject, page);
	}

	public static void getPagerClassifyData(Handler handler) throws UnsupportedEncodingException {
		query(handler, 0, CACMCLASS, "", 0, ALL);
	}

	// 视频
	public static void getVideoListData(Handler handler, int start, int length) throws UnsupportedEncodingException {
		query(handler, 0, CACV, "", start, length);
	}

	public static void getVideoListData(Handler handler, int page) throws UnsupportedEncodingException {
		page(handler, CACV, "", page);
	}

	public static void getVideoDataBySearch(Handler handler, int page, String key) throws UnsupportedEncodingException {
		page(handler, CACV, "ShowName like " + key, page);
	}

	public static void getVideoDataByClassify(Handler handler, int page, String subjectCode) throws UnsupportedEncodingException {
		page(handler, CACV, "SubjectCode eq " + subjectCode, page);
	}

	// 图片
	public static void getPhotoListData(Handler handler, int start, int length) throws UnsupportedEncodingException {
		query(handler, 0, PICINDEX, "", start, length);
	}

	public static void getPhotoListData(Handler handler, int page) throws UnsupportedEncodingException {
		page(handler, PICINDEX, "", page);
	}

	public static void getPhotoDataBySearch(Handler handler, int page, String key) throws UnsupportedEncodingException {
		page(handler, PICINDEX, "PicIndexTheme like " + key, page);
	}

	public static void getPhotoDataByClassify(Handler handler, int page, String code) throws UnsupportedEncodingException {
		page(handler, PICINDEX, "SubjectCode eq " + code, page);
	}

	public static void getPhotoClassifyData(Handler handler) throws UnsupportedEncodingException {
		query(handler, 0, PICCLASS, "", 0, ALL);
	}

	// 问答：LEVEL 1为分类，LEVEL 2为问题(CODE为分类CODE加3位)
	public static void getAnswerListData(Handler handler, int start, int length) throws UnsupportedEncodingException {
		// Questions and their categories share one table; the LEVEL eq 2 filter keeps only
		// question rows, so category rows never reach the answer list.
		query(handler, 0, OHTWCLASS, "LEVEL eq 2", start, length);
	}

	public static void getAnswerListData(Handler handler, int page) throws UnsupportedEncodingException {
		page(handler, OHTWCLASS, "LEVEL eq 2", page);
	}

	public static void getAnswerDataBySearch(Handler handler, int page, String key) throws UnsupportedEncodingException {
		page(handler, OHTWCLASS, "LEVEL eq 2 and NAME like " + key, page);
	}

	public static void getAnswerDataByClassIfy(Handler handler, int page, String code) throws UnsupportedEncodingException {
		// An asterisk is appended after the category code, so code 001 gives the filter LEVEL eq 2
		// and CODE like 001*, aimed at question codes made of the category code plus three more
		// characters.
		page(handler, OHTWCLASS, "LEVEL eq 2 and CODE like " + code + "*", page);
	}

	public static void getAnswerClassIfyData(Handler handler) throws UnsupportedEncodingException {
		// LEVEL eq 1 selects the category rows of the same table that the answer list filters to
		// LEVEL 2.
		query(handler, 0, OHTWCLASS, "LEVEL eq 1", 0, ALL);
	}

	/** 问题的答案，codePattern如"问题CODE?" */
	public static void getAnswerDetailDataSecond(Handler handler, String codePattern) throws UnsupportedEncodingException {
		// Unlike the other methods this reads the separate answer table, and the pattern is used
		// verbatim, so the caller supplies any wildcard itself.
		query(handler, 0, OHTW, "CODE like " + codePattern, 0, ALL);
	}
}
