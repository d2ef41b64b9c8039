/*
 * Pairs a page URL with a download URL, an operation code from the constants below and an optional
 * instance string. The fields are set only in the constructors and read through getters.
 */
package com.drarorel.android.data.server;

public class OpenUrl
{
	public static final int DOWNLOAD_FILE = 0;
	public static final int OPEN_FILE = 1;
	public static final int DOWNLOAD_FILE1 = 2;
	public static final int OPEN_FILE1 = 3;
	public static final int DOWNLOAD_FILE2 = 4;
	
	private String mUrl;
	private int mOp;
	private String mDownloadUrl;
	
	private String mInstance = null;
	
	/**
	 * Leaves mInstance null; the four-argument form supplies an instance.
	 */
	public OpenUrl(String url, String sDownloadUrl, int op){
		mUrl = url;
		mDownloadUrl = sDownloadUrl;
		mOp = op;
	}
	
	public OpenUrl(String url, String sDownloadUrl, String instance, int op){
		mUrl = url;
		mDownloadUrl = sDownloadUrl;
		mInstance = instance;
		mOp = op;
	}
	
	public String getUrl(){
		return mUrl;
	}
	
	public int getOp(){
		return mOp;
	}
	
	public String getDownloadUrl(){
		return mDownloadUrl;
	}
	
	public String getInstance(){
		return mInstance;
	}
}
