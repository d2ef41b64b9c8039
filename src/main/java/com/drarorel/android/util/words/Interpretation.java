/*
 * Holds one dictionary sense as a string-keyed map of fields plus an integer type code from the E,
 * C or F constants, and renders it as plain text or as an HTML fragment. Words fills the map while
 * parsing a dictionary reply. Rendering reads only the bookname, summary and detailurl fields, in
 * that order, and ignores any other keys stored in the map.
 */
package com.drarorel.android.util.words;

import java.util.HashMap;
import java.util.Map;

public class Interpretation {
	
	/**
	 * Type codes given to the constructor; Words maps each of three recognised tab names to one of
	 * them.
	 */
	public final static int E = 0;
	public final static int C = 1;
	public final static int F = 2;
	private Map<String, Object> dataMap = new HashMap<String, Object>();
	private int mType;
	
	Interpretation(int type){
		mType = type;
	}
	
	public void setType(int type){
		mType = type;
	}
	
	
	public void put(String key, Object object){
		dataMap.put(key, object);
	}
	
	public Object get(String key){
		return dataMap.get(key);
	}
	
	/**
	 * Each present field adds a leading newline, so a map holding only summary "x" yields "\nx"
	 * and an empty map yields the empty string.
	 */
	public String getContent(){
		String content = "";
		Object object = null;

		object = dataMap.get("bookname");
		if (object != null){
			content += "\n" + object.toString();
		}
		
		object = dataMap.get("summary");
		if (object != null){
			content += "\n" + object.toString();
		}
		
		object = dataMap.get("detailurl");
		if (object != null){
			content += "\n" + object.toString();
		}
		
		return content;
	}
	
	/**
	 * Values are escaped before insertion so field text cannot add markup; detailurl becomes a
	 * link with a fixed label inside a single-quoted href, which is why the apostrophe is also
	 * escaped.
	 */
	public String getContentXml(){
		String content = "";		
		Object object = null;		

		object = dataMap.get("bookname");
		if (object != null){
			content += "<div>" + escapeHtml(object.toString()) + "</div>";
		}
		
		object = dataMap.get("summary");
		if (object != null){
			content += "<div>" + escapeHtml(object.toString()) + "</div>";
		}
		
		object = dataMap.get("detailurl");
		if (object != null){
			content += "<div><a href='"+ escapeHtml(object.toString()) + "'>查看详细</a></div>";
		}
		
		return content;
	}	
	
	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b&'c becomes
	 * a&lt;b&amp;&#39;c; a null argument throws NullPointerException.
	 */
	private static String escapeHtml(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
