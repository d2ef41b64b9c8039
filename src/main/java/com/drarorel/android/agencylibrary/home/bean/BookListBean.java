/*
 * Mirrors a paged result through public fields: status and timing numbers, an untyped Info list,
 * and Rows, where each BookBean carries Cells of name-value pairs.
 */
package com.drarorel.android.agencylibrary.home.bean;

import java.util.ArrayList;

public class BookListBean {
	public String Description;
	public String ErrorMessage;

	public int Count;
	public int ErrorCode;
	public int ProcessingTime;
	public int Start;

	public ArrayList Info;

	public ArrayList<BookBean> Rows;

	public class BookBean {
		public String Type;
		public String Id;
		public ArrayList<BookInfo> Cells;
	}

	public class BookInfo {
		public String Name;
		public String Value;
	}
}
