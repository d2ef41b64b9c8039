/*
 * Collects the results of a data query page by page, together with the server's total record
 * count. Builds the URL of the next page from a base URL and a page counter.
 */
package com.drarorel.android.data.server;

import java.util.ArrayList;
import java.util.List;

public class CnkiServerDataSet {
	public final static String RECORDCOUNT = "recordCount";
	
	private int mTypeId = -1;
	private List<CnkiServerData> mData;
	/**
	 * Stays -1 until a recordCount value arrives, and until then nextPage returns null.
	 */
	private long 	mRecordCount = -1;
	private String 	mUrl;
	private int 	mPage = 0;
	
	public CnkiServerDataSet()
	{
		mData = new ArrayList<CnkiServerData>();
	}
	public CnkiServerDataSet(String url)
	{
		mData = new ArrayList<CnkiServerData>();
		mUrl = url;
	}
	
	public void addPage()
	{
		mPage++;
	}
	public void setPage( int page )
	{
		mPage = page;
	}
	public void setUrl(String url)
	{
		mUrl = url;
	}
	/**
	 * Returns the base URL with "&page=" + (mPage+1) while fewer items are loaded than
	 * mRecordCount; 20 of 45 loaded with mPage 1 gives page 2. mPage changes only through addPage,
	 * setPage or clear.
	 */
	public String nextPage()
	{
		if( mData.size() < mRecordCount )
		{
			return mUrl+"&page="+(mPage+1);
		}
		else
		{
			return null;
		}
	}
	public void setTypeId( int typeId)
	{
		mTypeId = typeId;
	}
	public int getTypeId()
	{
		return mTypeId;
	}
	public List<CnkiServerData> getData()
	{
		return mData;
	}
	
	public long getRecordCount()
	{
		return mRecordCount;
	}
	public void add( CnkiServerData srdd )
	{
		mData.add(srdd);
	}
	public void add(String srdfProperty, String sValue)
	{
		// Other keys are ignored, and parseInt throws NumberFormatException on non-numeric text.
		if(srdfProperty.equals(RECORDCOUNT))
		{
			mRecordCount = Integer.parseInt(sValue);
		}
	}	
	public int size()
	{
		return mData.size();
	}



	public void clear()
	{
		// Resets the page and the items but keeps the URL and the record count.
		mPage = 0;
		mData.clear();
	}
	public String outputAllContent()
	{
		String sContent = RECORDCOUNT;
		sContent += ":" + mRecordCount;
		
		int i = 0;
		int n = mData.size();
		for( ;i < n;++i )
		{
			sContent += "\n\n"+(i+1) + ":\n";
			CnkiServerData k = mData.get(i);
			sContent += k.outputAllContent();
		}
		
		return sContent;
	}


}
