/*
 * Fetches article search results from the web API through DataQueryWebApi, whose replies arrive on
 * the private Handler and are parsed by JSONReader into a shared CnkiServerDataSet.
 * searchDataByInstance starts a lookup and reports through OnRevDataListener, while getAllData
 * pages through the remaining results, and each NEXT_ALL_PAGE reply triggers the next request.
 * mStatus keeps only one paging request in flight, and replies are dropped unless their object or
 * page string still matches the current result set.
 */
package com.drarorel.android.data.server;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.JSONReader;

public class GetArticleData {
	private static final String TAG = "GetArticleData";
	
	/**
	 * Receives lookup results: both arguments are null when the parsed record count is zero;
	 * otherwise it gets the result set plus either a parsed download URL or null.
	 */
	public interface OnRevDataListener{		
		void onRevData(CnkiServerDataSet searchResult, String instance);		
	}
	
	final int NEXT_PAGE = 0;
	final int NEXT_ALL_PAGE = 1;
	final int STATUS_NORMAL = 0;
	final int STATUS_LOADING = 1;
	final int STATUS_COMPLETE = 2;
	final int WEBAPI_MSG_FOR_DOWNLOAD = 3;
	final int DOWNLOAD_CNKI_FOR_INSTANCE = 4;
	final int WEBAPI_MSG_FOR_DATA = 5;

	/**
	 * Gates getAllData: it is LOADING while a page request is pending and COMPLETE once no next
	 * page exists, and either value blocks further paging requests.
	 */
	private int mStatus = STATUS_NORMAL;
	private CnkiServerDataSet mSearchResult;
	private int mPageNum = 20;
	
	private OnRevDataListener mDataRevListener;
	
	public void setPageNum(int n)
	{
		mPageNum = n;
	}
	
	/**
	 * getCount and getLocalCount need mSearchResult, which the no-argument constructor leaves null
	 * until searchDataByInstance runs.
	 */
	public long getCount()
	{
		return mSearchResult.getRecordCount();
	}
	
	public long getLocalCount()
	{
		return mSearchResult.getData().size();
	}
	
	public GetArticleData(CnkiServerDataSet serachResultData)
	{
		mSearchResult = serachResultData;
	}
	
	public GetArticleData()
	{
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what)
			{
			case NEXT_PAGE:
			{
				// Status returns to NORMAL before the checks, so an empty or stale reply still
				// lets getAllData send a new request.
				mStatus = STATUS_NORMAL;
				
				String result = msg.getData().getString("result"); 
				
				if(result != null && !result.isEmpty()) 
				{		
					// The reply is parsed only if its "String" entry still equals the expected
					// next page, so a reply for an outdated page does not add records a second
					// time.
					if(mSearchResult.nextPage() != null && mSearchResult.nextPage().equals(msg.getData().getString("String"))) 
					{
						JSONReader.parseJsonForSearch(result, mSearchResult);
					}
				}
				break;
			}
			case NEXT_ALL_PAGE:
			{				
				mStatus = STATUS_NORMAL;
				
				String result = msg.getData().getString("result"); 
				
				if(result != null && !result.isEmpty()) 
				{		
					if(mSearchResult.nextPage() != null && mSearchResult.nextPage().equals(msg.getData().getString("String"))) 
					{
						JSONReader.parseJsonForSearch(result, mSearchResult);
						
						// Chains the next request, and paging ends once getAllData finds all
						// records local or no next page.
						getAllData();
					}
				}
				break;
			}
			case WEBAPI_MSG_FOR_DOWNLOAD:
			{
				String result = msg.getData().getString("result"); 				
				
				// This identity check drops replies meant for a result set that a later
				// searchDataByInstance call has replaced.
				if(mSearchResult == msg.obj)
					if(result != null)
					{
						mSearchResult.clear();
						JSONReader.parseJsonForSearch(result, mSearchResult);
						
						//error
						if(mSearchResult.getRecordCount() <= 0)
						{
							// mDataRevListener is called without a null check, so a listener must
							// be set before the reply arrives.
							mDataRevListener.onRevData(null, null);
						}
						else
						{
							CnkiServerData data = (CnkiServerData)mSearchResult.getData().get(0);
							data.setTypeId(mSearchResult.getTypeId());
							
							result = data.getDownloadUrl();
							
							if(result != null && !result.isEmpty()){
								// Starts the second step: the first record's download URL is
								// queried, and the record itself travels as msg.obj to be checked
								// in the DOWNLOAD_CNKI_FOR_INSTANCE case.
								DataQueryWebApi.addQuery(result, mHandler, DOWNLOAD_CNKI_FOR_INSTANCE, data);
							}
						}
					}
				break;
			}	
			case DOWNLOAD_CNKI_FOR_INSTANCE:
			{
				String result = msg.getData().getString("result"); 
				
				if(mSearchResult.getData().get(0) == msg.obj)
					if(result != null)
					{
						result = JSONReader.parseJsonForDownloadUrl(result);
						
						if(result != null)
						{
							mDataRevListener.onRevData(mSearchResult, result);
						}
					}
				
				break;
			}
			case WEBAPI_MSG_FOR_DATA:				
			{
				String result = msg.getData().getString("result"); 
								
				if(mSearchResult == msg.obj) {
					if(result != null)
					{
						Log.d(TAG, "WEBAPI_MSG_FOR_DATA " + result);
						
						mSearchResult.clear();
						
						JSONReader.parseJsonForSearch(result, mSearchResult);
						
						if(mSearchResult.getRecordCount() <= 0)
						{
							mDataRevListener.onRevData(null, null);
						}
						else
						{
							
							CnkiServerData data = (CnkiServerData)mSearchResult.getData().get(0);
							data.setTypeId(mSearchResult.getTypeId());
							
							mDataRevListener.onRevData(mSearchResult, null);
						}
					}
				}
				break;
			}
			}
		}		
	};
	
	/**
	 * Returns 0 when a page request is sent or no next page remains (status becomes COMPLETE), -1
	 * when all records are local, and 1 otherwise, such as while a request is pending. For
	 * example, with 45 records, 20 local and status NORMAL, a request is sent and 0 is returned; a
	 * second call before the reply returns 1; once 45 are local, it returns -1.
	 */
	public int getAllData()
	{
		int ret = 1;
		
		if(getLocalCount() < getCount() && mStatus == STATUS_NORMAL)
		{
			mStatus = STATUS_LOADING;
			
			String sUrl = mSearchResult.nextPage();
			
			if(sUrl != null){
				DataQueryWebApi.addQuery(sUrl, mHandler, sUrl, NEXT_ALL_PAGE);
				ret = 0;
			}
			else
			{
				mStatus = STATUS_COMPLETE;
				ret = 0;
			}
		}
		else if(getLocalCount() >= getCount())
		{
			ret = -1;
		}
		
		return ret;
	}	
	
	public void searchDataByInstance(String instance, OnRevDataListener dataRevListener){
		
		mDataRevListener = dataRevListener;
		
		// For example, "ABC:123" becomes "ABC/123" and the type id comes from "ABC". An instance
		// with neither ':' nor '/' makes indexOf return -1, and substring then throws.
		instance = instance.replace(':','/');
		
		String sUrl = CnkiServerData.GetUrlByInstance( instance );
		
		// A fresh set replaces the old one, so replies still pending for the old set fail the
		// identity checks in the handler.
		mSearchResult = new CnkiServerDataSet();
		mSearchResult.setTypeId( CnkiServerData.search_String2ID( instance.substring(0,instance.indexOf('/')) ) );		
		Log.d(TAG, "searchDataByInstance " + sUrl);
		
		DataQueryWebApi.addQuery(sUrl, mHandler, WEBAPI_MSG_FOR_DATA, mSearchResult);
	}	
}
