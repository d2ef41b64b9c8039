/*
 * Builds query URLs for four reference collections (reference books, dictionaries, encyclopedias
 * and handbooks) from one base address, the shared field list and an optional title filter.
 */
package com.drarorel.android.data.server;

import com.drarorel.android.util.DataQueryWebApi;

public class ToolBook{
	
	private static String PRE_URL = "http://api.library.example/";	
		
	/**
	 * This field is public and not final, so changing it alters every URL built afterward and what
	 * GetFields returns.
	 */
	public static String FIELDS = "?fields="
			+"dc:title,dc:subject,dc:description,dc:source,"
			+"cnki:downloadedtime,cnki:fulltext,"
			+"cnki:smarts";
	
	public static String getUrl(String title){
		String sResult = PRE_URL+"data/referencebooks"+FIELDS+getFilter(title);
		return sResult;
	}
	
	public static String GetFields(){
		return FIELDS;
	}

	public static String getDictionaryUrl(String title){
		String sResult = PRE_URL+"data/dictionaries"+FIELDS+getFilter(title);
		return sResult;
	}
	
	/**
	 * An empty title adds no filter, so getHandbooksUrl("") ends in "data/handbooks" followed by
	 * FIELDS; any other title is URL-encoded and matched with an equality filter, and a null title
	 * throws at isEmpty.
	 */
	private static String getFilter(String sTitle){
		return (sTitle.isEmpty())?"":"&filter=dc:title eq " + DataQueryWebApi.urlEncodeToUTF8ForChinese(sTitle);
	}

	public static String getEncyclopediasUrl(String title){
		String sResult = PRE_URL+"data/encyclopedias"+FIELDS+getFilter(title);
		return sResult;
	}
	
	public static String getHandbooksUrl(String title){
		String sResult = PRE_URL+"data/handbooks"+FIELDS+getFilter(title);
		return sResult;
	}

}
