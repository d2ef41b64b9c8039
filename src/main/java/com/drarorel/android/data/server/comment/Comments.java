/*
 * Keeps the loaded comments in an in-memory list next to a separate total count. The count is set
 * by callers and is not derived from the list. Entries are appended or inserted at an index, and
 * clear resets both the list and the count.
 */
package com.drarorel.android.data.server.comment;

import com.drarorel.android.data.server.CnkiWebData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Comments extends CnkiWebData{
	private List <Comment> mCommentsList = new ArrayList <Comment>();
	/**
	 * This is the total given by setCount, so it can exceed size() while only some pages are
	 * loaded.
	 */
	private int mCount;
	public static class Comment implements Serializable{
		public String content;
		public String username;
		public String time;
		public int    score;
		public String tablename;
		public String id;
		
		/**
		 * Score comes last in the parameter list, though it is declared before tablename.
		 */
		Comment(String content,String username,String time,String tablename,String id,int score){
			this.content = content;
			this.username = username;
			this.time = time;
			this.score = score;
			this.tablename = tablename;
			this.id = id;
		}
	}
	
	public void add(String content, String username,String time,String tablename,String id,int score) {
		Comment comment = new Comment(content,username,time,tablename,id,score);
		mCommentsList.add(comment);
	}
	
	/**
	 * location must be between 0 and size(); otherwise List.add throws IndexOutOfBoundsException.
	 */
	public void add(int location, String content, String username,String time,String tablename,String id,int score) {
		Comment comment = new Comment(content,username,time,tablename,id,score);
		mCommentsList.add(location,comment);
	}
	
	public void setCount(int count){
		this.mCount = count;
	}
	
	public int getCount() {
		return this.mCount;
	}
	
	public int size() {
		return mCommentsList.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
	 */
	public Comment get(int index) {
		return mCommentsList.get(index);
	}
	
	public void clear(){
		mCommentsList.clear();
		mCount = 0;
	}
}
