/*
 * Reads and adds the praise count for one article, identified by a file id and a type id, by
 * posting JSON to praise paths under the inherited server address. Each request runs on a new
 * thread and calls the PraiseListener on that thread, so the listener must be set first. addPraise
 * first asks whether the user token has already praised the article, sends the praise only if it
 * has not, and tracks that sequence in mGetStatus.
 */
package com.drarorel.android.data.server.comment;

import com.drarorel.android.data.server.CnkiWebData;
import com.drarorel.android.util.Httputil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ArticlePraise extends CnkiWebData
{
	/**
	 * Values of mGetStatus; NO_GET holds from construction until addPraise is first called.
	 */
	public final static int NO_GET = 0;
	//点赞正在执行
	public final static int GETING = 1;
	//点赞已经执行过了
	public final static int ALREADY_GET = 2;
	public interface PraiseListener{
		public void OnGetPaiseCount(long count);
	}
	
	private transient PraiseListener mListener;
	private long mPraiseCount = 0;
	private String mTitle = null;
	private String mFileId; //文件编号
	private String mTypeId; //文件类型
	private int mGetStatus = NO_GET;
	
	public void setListener(PraiseListener listener){
		this.mListener = listener;
	}
	
	public void setTitle(String title){
		this.mTitle = title;
	}
	
	/**
	 * Here clear runs only when the ids change, and its body is empty.
	 */
	public void setArticleInfo(String fileid, String typeid)
	{
		if(this.mFileId ==null){
			this.mFileId = fileid;
			this.mTypeId = typeid;
		}
		else
		if(!fileid.equals(this.mFileId)||
		   !typeid.equals(this.mTypeId)){
			this.mFileId = fileid;
			this.mTypeId = typeid;
			this.clear();
		}
	}
	
	public void clear(){
		
	}	
	
	public void getPraiseCount(){
		Thread download_thread = new Thread(){

			@Override
			public void run() {
				JSONTokener jsontoken = getPraiseCountFunction();
				int count = readCount(jsontoken);
				// A failed read stores and reports -1; the int widens to long.
				ArticlePraise.this.mPraiseCount = count;
				ArticlePraise.this.mListener.OnGetPaiseCount(count);
			}	
		};
		download_thread.start();
	}
	
	
	public void addPraise(){
		// Set before the thread starts, so callers see GETING as soon as addPraise returns.
		this.mGetStatus = GETING;
		Thread download_thread = new Thread(){

			@Override
			public void run() {
				
				JSONTokener jsontoken = getHasPraiseFunction();
				boolean flag = readHasPraise(jsontoken);
				
				// readHasPraise returns true on any failure, so an unreadable reply also skips the
				// praise request and the listener call.
				if(!flag){
					jsontoken = getPraiseFunction();
					int count = readAfterPraiseCount(jsontoken);
					ArticlePraise.this.mPraiseCount = count;
					ArticlePraise.this.mListener.OnGetPaiseCount(count);
				}
				
				// Set whether or not the praise was sent.
				ArticlePraise.this.mGetStatus = ALREADY_GET;
			}
			
		};
		download_thread.start();
	}
	
	protected JSONTokener getPraiseFunction() {
		JSONObject obj = new JSONObject();
		JSONTokener jtoken = null;
		try {
			obj.put("usertoken", this.mUserToken);
			obj.put("typeid", this.mTypeId);
			obj.put("fileid", this.mFileId);
			obj.put("title", this.mTitle);

			jtoken = Httputil.httpPost(mServer
					+ "/comment/praise", obj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jtoken;
	}
	
	protected JSONTokener getHasPraiseFunction() {
		JSONObject obj = new JSONObject();
		JSONTokener jtoken = null;
		try {
			obj.put("usertoken", this.mUserToken);
			obj.put("typeid", this.mTypeId);
			obj.put("fileid", this.mFileId);
			obj.put("title", this.mTitle);

			jtoken = Httputil.httpPost(mServer
					+ "/comment/haspraised", obj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jtoken;
	}
	
	/**
	 * The body is a one-element JSON array, like the comment count request.
	 */
	protected JSONTokener getPraiseCountFunction(){
		JSONObject obj = new JSONObject();
		JSONArray jar = new JSONArray();
		JSONTokener jtoken = null;
		try {
			obj.put("typeid", this.mTypeId);
			obj.put("fileid", this.mFileId);
			jar.put(obj);
			
			jtoken = Httputil.httpPost(mServer
					+ "/comment/praisecount", jar.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jtoken;
	}
	
	/**
	 * Takes the new total from the reply's "count" key rather than a data array; a null tokener, a
	 * reply that is not an object, a false result or a JSONException gives -1.
	 */
	public int readAfterPraiseCount(JSONTokener jsontoken) {
		if (jsontoken != null) {
			try {
				Object reply = jsontoken.nextValue();
				if (reply != null && JSONObject.class.isInstance(reply)) {
					JSONObject jsonObj = (JSONObject) reply;
					boolean result = jsonObj.getBoolean("result");
					if (result) {
						return jsonObj.getInt("count");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * The count is the first element of the data array; an empty array gives -1.
	 */
	public int readCount(JSONTokener jsontoken){
		if (jsontoken != null) {
			try {
				Object reply = jsontoken.nextValue();
				if (reply != null && JSONObject.class.isInstance(reply)) {
					JSONObject jsonObj = (JSONObject) reply;
					boolean result = jsonObj.getBoolean("result");
					if (result
							&& JSONArray.class.isInstance(jsonObj.get("data"))) {
						JSONArray array = (JSONArray) jsonObj.get("data");
						int size = array.length();
						if (size > 0) {
							return array.getInt(0);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	public boolean readHasPraise(JSONTokener jsontoken) {
		boolean result;
		if (jsontoken != null) {
			try {
				Object reply = jsontoken.nextValue();
				if (reply != null && JSONObject.class.isInstance(reply)) {
					JSONObject jsonObj = (JSONObject) reply;
					result = jsonObj.getBoolean("result");
					if (result) {
						return jsonObj.getBoolean("isexist");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Defaults to already praised, so any failed check blocks a new praise.
		return true;
	}
}
