/*
 * Builds the subject navigation request URL with its requested field list.
 */
package com.drarorel.android.data.server;

public class CnkiNavi {

	private static String PRE_URL = "http://203.0.113.198/";
	private static String NAVI = "navi/subject/1";
	public static String FIELDS = "?fields=dc:title,dc:subject,dc:description,dc:source,cnki:downloadedtime,cnki:fulltext,cnki:smarts";

	/**
	 * The argument is not used; the result is always PRE_URL + NAVI + FIELDS.
	 */
	public static String getUrl(String string) {
		return PRE_URL + NAVI + FIELDS;
	}
}
