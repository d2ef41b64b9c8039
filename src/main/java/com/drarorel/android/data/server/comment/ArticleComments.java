/*
 * Fetches, counts and posts comments for one article, identified by a file id and a type id. It
 * does this by posting JSON bodies to paths under mServer and parsing the JSON replies. Each
 * public request method starts a new thread that calls a private builder, which returns the reply
 * tokener, and then a parser; readJosn and readCountJosn write into the inherited comment list and
 * count. The paged fetch and the newest-comment fetch share mGetFlag, so only one of them runs at
 * a time, and both parse their results on the main thread. setArticleInfo supplies the ids that
 * every request body carries.
 */
package com.drarorel.android.data.server.comment;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drarorel.android.util.Httputil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds one article's comments, fetched from the server in pages of up to 20. Every request runs
 * on its own new thread, and the listener is called on that thread, so mListener must be set
 * first; fetched comments join the list, which a ListView shows, on the main thread, and
 * OnGetComments is called there.
 */
public class ArticleComments extends Comments {
	private static final String TAG = "ArticleComments";
	private String mTitle;
	private String mFileId; //文件编号
	private String mTypeId; //文件类型
	private String mScore;  //评分
	private String mContent;//评论
	
	public interface ComentsListener{
		public void OnGetComments(boolean isOK);
		public void OnGetCommentsCount(int count);
		public void OnAddComments(boolean isOK);
	}
	
	private transient ComentsListener mListener;
	/**
	 * True from the moment getComments or getNewComment starts a fetch until its main-thread
	 * callback finishes; while it is true, both methods return without doing anything.
	 */
	private boolean mGetFlag = false;
	
	public void setListener(ComentsListener listener){
		this.mListener = listener;
	}
	
	public void setTitle(String title){
		this.mTitle = title;
	}
	
	public String getTitle(){
		return this.mTitle;
	}
	
	/**
	 * Every call empties the list, even for the same article, and both branches leave the ids
	 * equal to the arguments.
	 */
	public void setArticleInfo(String fileid, String typeid){
		clear();
		if(this.mFileId ==null){
			this.mFileId = fileid;
			this.mTypeId = typeid;
		}
		else
		if(!fileid.equals(this.mFileId)||
		   !typeid.equals(this.mTypeId)){
			this.mFileId = fileid;
			this.mTypeId = typeid;
		}
	}
	
	/**
	 * Returns null if building the body throws; otherwise it returns whatever httpPost gives back
	 * for the isshow path.
	 */
	private JSONTokener getCommentsIsShowFunction(){
		JSONObject obj = new JSONObject();
		JSONTokener jtoken = null;
		try {
			obj.put("usertoken", this.mUserToken);
			obj.put("typeid", this.mTypeId);
			obj.put("fileid", this.mFileId);
				
			jtoken = Httputil.httpPost(mServer
					+ "/comment/isshow", obj.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jtoken;
	}
	
	public void getCommentsIsShow(){
		Thread download_thread = new Thread(){

			@Override
			public void run() {
				try {
					JSONTokener jsontoken = getCommentsIsShowFunction();
					if (jsontoken != null) {
						Object reply = jsontoken.nextValue();
						// Only a JSON array reply is read; any other reply is dropped, and no
						// listener is called either way.
						if (reply != null && JSONArray.class.isInstance(reply)) {
							JSONArray ar = (JSONArray)reply;
							int n = ar.length();
							for (int i = 0; i < n; i++) {
								JSONObject o = ar.getJSONObject(i);
								// The flag is compared as the string "1", so a numeric 1 counts as
								// not completed. A missing key throws and ends the loop.
								boolean isCompleted =  o.getString("iscompleted").equals("1");
								if (isCompleted) {
									// the entries are only read, their values are not used
									o.getString("fileid");
									o.getString("filename");
									o.getInt("filesize");
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		};
		download_thread.start();
	}

	private JSONTokener addCommentsFunction() {
		JSONObject obj = new JSONObject();
		JSONTokener jtoken = null;
		try {
			obj.put("usertoken", this.mUserToken);
			obj.put("typeid", this.mTypeId);
			obj.put("fileid", this.mFileId);
			obj.put("title", this.mTitle);
			obj.put("score", this.mScore);
			obj.put("content", this.mContent);
			Log.d(TAG, obj.toString());
			
			jtoken = Httputil.httpPost(mServer
					+ "/comment/add", obj.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jtoken;
	}	
	
	/**
	 * Score and content are kept in fields because addCommentsFunction reads them later on the
	 * worker thread.
	 */
	public void addComments(String score,String content){
		this.mScore = score;
		this.mContent = content;
		Thread download_thread = new Thread(){

			@Override
			public void run() {
				try {
					JSONTokener jsontoken = addCommentsFunction();
					if (jsontoken != null) {
						Log.d(TAG, jsontoken.toString());
						Object reply = jsontoken.nextValue();
						if (reply != null && JSONObject.class.isInstance(reply)) {
							JSONObject jsonObj = (JSONObject) reply;
							boolean flag = jsonObj.getBoolean("result");
							if(flag){
								// After a successful add, the count is refetched so that the
								// inherited count already includes the new comment when
								// OnAddComments(true) runs.
								JSONTokener jsontoken_ = getCommentsCountFunction();
								readCountJosn(jsontoken_);
								mListener.OnAddComments(true);
								// Returning here skips the failure callback below.
								return;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached on a null reply, a reply that is not an object, a false result, or any
				// JSONException.
				mListener.OnAddComments(false);
			}
			
		};
		download_thread.start();	
	} 
	
	private JSONTokener getCommentsFunction() {
		JSONObject obj = new JSONObject();
		JSONTokener jtoken = null;
		try {
			obj.put("typeid", this.mTypeId);
			obj.put("fileid", this.mFileId);
			// Start is the 1-based position after the loaded comments. With 20 loaded it sends
			// "21" and length "20", both as strings.
			obj.put("start", String.valueOf(this.size()+1));
			obj.put("length", "20");
			
			jtoken = Httputil.httpPost(mServer
					+ "/comment/get", obj.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jtoken;
	}
	
	
	private JSONTokener getNewCommentFunction() {
		JSONObject obj = new JSONObject();
		JSONTokener jtoken = null;
		try {
			obj.put("typeid", this.mTypeId);
			obj.put("fileid", this.mFileId);
			// Asks only for the first comment (start 1, length 1), which readJosn inserts at the
			// head of the list.
			obj.put("start", String.valueOf(1));
			obj.put("length", "1");
			
			jtoken = Httputil.httpPost(mServer
					+ "/comment/get", obj.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jtoken;
	}
	
	public void getComments(){
		if(!mGetFlag){
			mGetFlag = true;
			Thread download_thread = new Thread(){

				@Override
				public void run() {
				
						final JSONTokener jsontoken = getCommentsFunction();
						
						// The network call runs on the worker thread; parsing, list changes and
						// the listener run on the main thread through a Handler.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								mListener.OnGetComments(readJosn(jsontoken,false));
								// The flag is cleared only after the listener returns, so a
								// getComments call made inside OnGetComments is ignored.
								mGetFlag = false;
							}
						});
						
				}
				
			};
			download_thread.start();
		}
	}
	
	public void getNewComment(){
		if(!mGetFlag){
			mGetFlag = true;
			Thread download_thread = new Thread(){

				@Override
				public void run() {
						
						final JSONTokener jsontoken = getNewCommentFunction();
						
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								mListener.OnGetComments(readJosn(jsontoken,true));
								mGetFlag = false;
							}
						});
						
				}
				
			};
			download_thread.start();
		}
	}
	
	public void getCommentsCount(){
		Thread download_thread = new Thread(){

			@Override
			public void run() {
				JSONTokener jsontoken = getCommentsCountFunction();
				// The count is delivered on the worker thread, and -1 means the read failed.
				mListener.OnGetCommentsCount(readCountJosn(jsontoken));
				
			}
			
		};
		download_thread.start();
	}

	private JSONTokener getCommentsCountFunction() {
		JSONObject obj = new JSONObject();
		JSONArray jar = new JSONArray();
		JSONTokener jtoken = null;
		try {
			obj.put("typeid", this.mTypeId);
			obj.put("fileid", this.mFileId);
			// Unlike the other requests, the count body wraps the single id object in a JSON
			// array.
			jar.put(obj);
			
			jtoken = Httputil.httpPost(mServer
					+ "/comment/count", jar.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jtoken;
	}
	
	/**
	 * Returns true whenever the reply parses to a JSON object, even when result is false or data
	 * is not an array, in which case nothing is added. It returns false for a null tokener, a
	 * reply that is not an object, or a JSONException.
	 */
	private boolean readJosn(JSONTokener jsontoken,boolean isNew){
		if (jsontoken != null) {
			try{
				Object reply = jsontoken.nextValue();
				if (reply != null && JSONObject.class.isInstance(reply)) {
					JSONObject jsonObj = (JSONObject) reply;
					Log.d(TAG, jsonObj.toString());
					boolean result = jsonObj.getBoolean("result");
					if(result &&
					   JSONArray.class.isInstance(jsonObj.get("data"))){
						JSONArray array = (JSONArray)jsonObj.get("data");
						int size = array.length();
						String content;
						String username;
						String time;
						String tablename;
						String id;
						if(size>0){
							// If a record throws partway through, the records before it stay in
							// the list and the method returns false.
							for(int i=0;i<size;++i){
								JSONObject record = array.getJSONObject(i);
								
								content = record.getString("content");
								username = record.getString("username");
								time = record.getString("time");
								tablename = record.getString("tablename");
								id = record.getString("id");
								int score = record.getInt("score");
								
								if(content == null ||username == null ||
								   time == null ||tablename == null ||
								   id == null)
									continue;
								
								// New comments go to index 0 so the newest is first; page results
								// are appended in server order.
								if (isNew) {
									this.add(0, content, username, time,
											tablename, id, score);
								} else {
									this.add(content, username, time, tablename,
											id, score);
								}
							}
						}
					}
					return true;
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Reads the count as the first element of the data array, stores it through setCount and
	 * returns it through getCount. Any failure returns -1 and leaves the stored count unchanged.
	 */
	protected int readCountJosn(JSONTokener jsontoken){
		if (jsontoken != null) {
			try{
				Object reply = jsontoken.nextValue();
				if (reply != null && JSONObject.class.isInstance(reply)) {
					JSONObject jsonObj = (JSONObject) reply;
					boolean flag = jsonObj.getBoolean("result");
					if(flag &&
					   JSONArray.class.isInstance(jsonObj.get("data"))){
						JSONArray array = (JSONArray)jsonObj.get("data");
						int size = array.length();
						if(size>0){
							this.setCount(array.getInt(0));
							return this.getCount();
						}
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return -1;
	}
}
