/*
 * Wraps a server item with its ServerData.TYPE and turns the pair into an instance key of the form
 * id:TYPE, which FileManager passes to the book manager's lookup. getObjectId supplies the id part
 * and getType the suffix.
 */
package com.drarorel.android.agencylibrary.util;

import com.drarorel.android.agencylibrary.data.ServerData;
import com.drarorel.android.agencylibrary.home.bean.BooksBean;

import java.io.Serializable;

public class FileDetailInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	private static String BOOK = "BOOK";
	private static String JOURNAL = "JOURNAL";
	private static String IAMGE = "IAMGE";
	private static String QUESTION = "QUESTION";
	private Object mObj;
	private  ServerData.TYPE mType;

	public FileDetailInfo(Object obj, ServerData.TYPE type)
	{
		mObj = obj;
		mType = type;
	}
	
	public String getInstanceId(){
		
		return getObjectId();
	}

	private String getObjectId(){
		String fileId = null;
		
		switch (mType) {
		case BOOK:
			fileId = ((BooksBean)mObj).getBookNo();
			break;
		
		default:
			break;
		}
		// Only a BOOK item, cast to BooksBean, yields an id; for other types fileId stays null and
		// string concatenation writes it as the text null, so a journal gives "null:JOURNAL".
		return fileId + ":" + getType();
	}
	
	private String getType(){
		String res = "";
		
		switch (mType) {
		case BOOK:
			res = BOOK;
			break;
			
		case JOURNAL:
			res = JOURNAL;
			break;
			
		case IMAGE:
			res = IAMGE;
			break;
			
		case QUES_ANS:
			res = QUESTION;
			break;
			
		default:
			break;
		}
		return res;
	}
}
