/*
 * Collects the network endpoints the app calls as static string fields, with some built from a
 * shared root.
 */
package com.drarorel.android.data;

public class ServerAddr {
	/**
	 * The trailing slash lets URL_OAUTH_TOKEN append its path directly; that value is fixed when
	 * the class initialises.
	 */
	public static final String URL_ROOT = "http://api.vendor.example/";
	public static final String URL_OAUTH_TOKEN =  URL_ROOT + "OAuth/OAuth/Token";

	public static final String ROOT_URL = "http://api2.vendor.example/v20/api/db/";
	public static final String RECHARGE ="http://account.vendor.example/CNKIRecharging/czzx.html";
	public static final String LICENSE_AGREEMENT="http://account.vendor.example/elibregister/RegisterStruction.htm";
	
	/**官网词典地址**/
	public static final String DICTIONARY="http://viewer.vendor.example/link/redirect.aspx?r=SWORDS&cls=A001&words=";
	/**官网分词地址**/
	public static final String WORDS_SEGMENTATION="http://viewer.vendor.example/swords/default.aspx?";
	
	/**
	 * This field and the next two are not final, unlike the surrounding constants, so code can
	 * reassign them at runtime.
	 */
	public static String OCR_SEVER = "http://viewer.vendor.example/ocronline/gettext.ashx";
	/**用户在云端令牌的地址**/
	public static String URL_USER_TOKEN_CLOUD = "http://cloud.vendor.example/mdlmngr";
	/**Android版本地址**/
	public static String CAJVIEWER_ANDROID = "http://viewer.vendor.example/download/viewercloud_android.xml";
	/**以图搜图地址**/
	public static final String IMAGE_SEARCH = "http://image.vendor.example/cajpost.ashx?fileName=&Description=";
	/**图片列表地址**/
	public static final String IMAGE_URL ="http://media.vendor.example/ynkx/CACB/jpg/";
	/**图片地址**/
	public static final String IMAGE_PHOTO_URL ="http://media.vendor.example/ynkx/PIC/";
	/**视频地址**/
	public static final String IMAGE_VIDEO_URL ="http://media.vendor.example/ynkx/CACV/jpg/";
	/**多媒体地址**/
	public static final String IAMGE_ROOT ="http://media.vendor.example/ynkx";
	
	/**
	 * Ends in a slash like the image, photo and video bases above, so a file name can be appended
	 * directly; IAMGE_ROOT has no trailing slash.
	 */
	public static final String IMAGE_PAGER_URL = "http://media.vendor.example/ynkx/CACM/fm/small/";
}
