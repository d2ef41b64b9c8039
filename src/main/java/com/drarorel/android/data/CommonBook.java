/*
 * Plain holder of a book id, path, info text and user count.
 */
package com.drarorel.android.data;

public class CommonBook {
	
	public int id;
	public String mPath;
	public String mInfo;
	public int mUserNum;
}
