package com.drarorel.android.agencylibrary.home.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SearchRecordUtil {

	/**
	 * 存入搜索记录
	 * 
	 * @param searchtype
	 *            存储的键
	 * @param record
	 *            搜索内容
	 */
	public static void putRecord(Context context, String searchtype,
			String record) {
		// The newest record is kept at index 0, and each searchtype key holds at most 10 entries.
		SharedPreferences sp = context.getSharedPreferences("searchrecord",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		ArrayList<String> recordList = SearchRecordUtil.getRecord(context,
				searchtype);
		// 只存入10条记录
		if (recordList.size() >= 10) {
			recordList.remove(recordList.size() - 1);
		}
		// List不允许有重复项
		if (recordList.contains(record)) {
			recordList.remove(record);
		}
		recordList.add(0,record);
		// Entries are joined with "-", so ["a","b"] becomes "a-b". getRecord splits on the same
		// character; a "-" inside an entry is kept as "%2D" (and "%" as "%25"), so "a-b" alone
		// is stored as "a%2Db".
		String data = "";
		for (int i = 0; i < recordList.size(); i++) {
			if(i == recordList.size() -1){
				data = data + recordList.get(i).replace("%", "%25").replace("-", "%2D");
			}else{
				data = data + recordList.get(i).replace("%", "%25").replace("-", "%2D") + "-";
			}
		}
		edit.putString(searchtype, data).commit();
		System.out.println("存入成功-----------------");
	}

	/**
	 * 取出搜索记录
	 * 
	 * @param searchtype
	 *            搜索记录对应的键
	 * @return 搜索记录集合
	 */
	public static ArrayList<String> getRecord(Context context,
			String searchtype) {
		ArrayList<String> recordList = new ArrayList<String>();
		SharedPreferences sp = context.getSharedPreferences("searchrecord",
				Context.MODE_PRIVATE);
		// A missing key or "" gives an empty list. A single stored entry has no "-" and is added
		// whole. "%2D" and "%25" inside an entry are read back as "-" and "%".
		String string = sp.getString(searchtype, "");
		if(string.contains("-")){
			 for (String s : string.split("-")) {
				 recordList.add(s.replace("%2D", "-").replace("%25", "%"));
			}
		 }else{
			 if(!"".equals(string)){
				 recordList.add(string.replace("%2D", "-").replace("%25", "%"));
			 }
		 }
		return recordList;
	}

	/**
	 * 清空搜索记录
	 */
	public static void clearRecord(Context context) {
		SharedPreferences sp = context.getSharedPreferences("searchrecord",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// Only these five keys are reset, and records under any other searchtype stay.
		edit.putString("tushu", "").commit();
		edit.putString("qikan", "").commit();
		edit.putString("shipin", "").commit();
		edit.putString("tupian", "").commit();
		edit.putString("wenda", "").commit();
	}
	
	
	public static void putUrl(Context context, String url, String state){
		// Kept in a separate "imageurl" file. getUrl returns "" for a URL that was never stored.
		SharedPreferences sp = context.getSharedPreferences("imageurl",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(url, state).commit();
	}
	
	public static String getUrl(Context context, String url){
		SharedPreferences sp = context.getSharedPreferences("imageurl",
				Context.MODE_PRIVATE);
		return sp.getString(url, "");
	}
}
