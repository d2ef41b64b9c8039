/*
 * Holds an ordered list of search conditions for one data type and turns them into request URLs,
 * readable text and XML. Conditions are created by setFields, add or addFromLocal, then filled
 * from the rows of a search form by readData, readDataEx or readListData. In those methods the
 * relation spinner on each row is stored on the following condition. getFilter skips conditions
 * without a value and joins the rest as "property eq value" pairs, which getUrl wraps with the URL
 * root, type name, field list and sort order. A readable description is built lazily and cached
 * until readData copies in another set.
 */
package com.drarorel.android.data.server;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.customwidget.ListLayout;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.view.MySpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class CnkiServerDataSearchConditionSet {
	/**
	 * Order matters: the first condition with a value starts the filter, and each later one is
	 * joined to it by its own mRelation.
	 */
	private List<CnkiServerDataSearchCondition> 	mSearchConditionData;
	private int mTypeId;
	/**
	 * Sort column id and direction that getUrl passes to getOrder; getUrlFromListView overwrites
	 * both.
	 */
	private int	mOrder;
	private boolean mDAesc;
	/**
	 * Cache for getSubscribeString; null means the text must be rebuilt.
	 */
	private String 	mDescriptionConditions;
	private String 	mName; //search path name
	
	public int size()
	{
		return mSearchConditionData.size();
	}
	
	public CnkiServerDataSearchConditionSet()
	{
		mSearchConditionData = new ArrayList<CnkiServerDataSearchCondition>();
		mTypeId = 0;
		mName = null;
		mOrder = 3;
		mDAesc = false;
		mDescriptionConditions = null;
	}
	
	public void setOrder( int order, boolean e_Aesc )
	{
		mOrder = order;
		mDAesc = e_Aesc;
	}
	
	public String getType()
	{
		return CnkiServerData.search_ID2String(mTypeId);
	}
	
	public int getTypeId()
	{
		return mTypeId;
	}
	public void setTypeId(int typeId)
	{
		mTypeId = typeId;
	}


	public static String GetFields()
	{
		return "?fields=dc:title,cnki:issue,cnki:year,cnki:downloadedtime,dc:creator,cnki:citedtime,dc:source,dc:contributor,dc:source@py,dc:date,cnki:clccode,dc:description";
	}


	/**
	 * @return order field
	 */
	public static String GetOrder()
	{
		return "&order=cnki:downloadedtime desc";
	}

	/**
	 * Builds "&order=<column> <direction>" from the two CnkiServerDataSearchCondition lookups.
	 */
	public static String getOrder(int order,boolean descOrAesc)
	{
		return "&order="+CnkiServerDataSearchCondition.OrderId2String(order)+" "+CnkiServerDataSearchCondition.OrderDescOrAesc(descOrAesc);
	}
	public static String GetUrlRoot()
	{		
		return "http://api.cnki.net/data/";
	}
	
	public static final String UPDATE_URL_ORDER="&order=cnki:dec";
	/**
	 * Unlike getUrl, this adds no filter and uses the fixed UPDATE_URL_ORDER: root + type name +
	 * field list + that order.
	 */
	public static String GetUpdateUrl(int typeid)
	{
		return GetUrlRoot()+CnkiServerData.search_ID2String(typeid)+GetFields()+UPDATE_URL_ORDER;
	}
	
    // null when no condition has a value
    public String getUrl()
    {
    	String sFilter = getFilter();
    	return sFilter == null ? null : GetUrlRoot()+getType()+GetFields()+sFilter+getOrder(mOrder,mDAesc);
    }	
    /**
     * Reads the rows into the conditions before building the URL from the passed order. It stores
     * that order even when the result is null, so a later getUrl reuses it.
     */
    public String getUrlFromListView( ListView listview ,int order ,boolean descOrAesc)
    {
    	String sFilter = getUrlFilterFromListView(listview);
    	String sUrl = sFilter == null ? null : GetUrlRoot()+getType()+GetFields()+sFilter+getOrder(order,descOrAesc);
    	
		mOrder = order;
		mDAesc = descOrAesc;
		return sUrl;    	
    }
    
    /*
     * name 
     * search condition name, used for display.
     */
    public void setName( String name )
    {
    	// trim throws on null, and a blank name keeps the earlier name.
    	String sName = name.trim();
    	if( !sName.isEmpty())
    	{
    		mName = sName;
    	}
    }
    /*
     * Get search path name.
     */
    public String getName()
    {
    	return mName;
    }
    
	private boolean isContainProperty(int nProperty)
	{
		int n = mSearchConditionData.size();
		for( int i = 0;i < n;++i )
		{
			CnkiServerDataSearchCondition e = mSearchConditionData.get(i);
			if( e.mProperty == nProperty )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Index i of bFields is treated as a property id. true adds one empty condition for i if none
	 * exists; false removes every condition with i. New conditions go to the end, so {true, false,
	 * true} on an empty set gives conditions for 0 and then 2.
	 */
	public void setFields(Boolean[] bFields)
	{
		int n = bFields.length;
		if( n == 0 )
		{
			return;
		}
		for( int i = 0;i < n;++i )
		{
			if( bFields[i] )
			{
				if( !isContainProperty(i) )
				{
					CnkiServerDataSearchCondition e = new CnkiServerDataSearchCondition();
					e.mProperty = i;
					mSearchConditionData.add(e);
				}
			}
			else
			{
				deleteByProperty(i);
			}
		}
	}
	
	public void deleteByProperty(int nProperty)
	{
		int n = mSearchConditionData.size();
		// Walking backward keeps the indices of items not yet visited unchanged when one is
		// removed.
		for( int i = n-1;i >= 0;--i )
		{
			CnkiServerDataSearchCondition e = mSearchConditionData.get(i);
			if( e.mProperty == nProperty )
			{
				mSearchConditionData.remove(i);
			}
		}
	}

	//get conditions list.
	public List<CnkiServerDataSearchCondition> getSearchConditionData() 
	{
		// Returns the live list rather than a copy; readData(other) shares it this way, and clone
		// fills its new set through it.
		return mSearchConditionData;
	}
	



	public void addFromLocal(CnkiServerDataSearchCondition searchCondition) 
	{
		// Unlike add, this drops a condition with a negative property or no value, so entries
		// added here carry both.
		if( searchCondition.mProperty < 0 || searchCondition.getValue() == null )
		{
			//invalid conditions.
			return;
		}		

		mSearchConditionData.add(searchCondition);
	}
	public void add(CnkiServerDataSearchCondition searchCondition) 
	{
		mSearchConditionData.add(searchCondition);
	}
	public boolean subFromLast()
	{
		// Index of the last entry. At 0 or below the set holds one condition or none, and a single
		// condition is kept, so false means nothing was removed.
		int nRemove = mSearchConditionData.size()-1;
		if( nRemove<=0 )
		{
			return false;
		}
		mSearchConditionData.remove(nRemove);
		return true;
	}
	/**
	 * Requires at least as many conditions as the ListView reports rows. Returns the row count on
	 * success, or -1 when a row view or a condition is null. An empty text field keeps the
	 * condition's earlier text.
	 */
	public int readListData( ListView listview )
	{
		int nError = -1;
		int n = listview.getCount();
		int nRelation = -1;
		for( int i = 0;i < n;++i )
		{
			View  vItem  = listview.getChildAt(i);
			CnkiServerDataSearchCondition sConditionData = mSearchConditionData.get(i);
			if( vItem == null || sConditionData == null )
			{
				return nError;
			}
			MySpinner relation = (MySpinner)vItem.findViewById(R.id.search_senior_relation_select);
			// Relations are shifted by one: the relation spinner on row i is stored on condition
			// i+1, and the first condition's mRelation is left as it is. With row relations A, B
			// and C, condition 1 gets A, condition 2 gets B, and C is read but not stored.
			if( nRelation != -1 )
			{
				sConditionData.mRelation = nRelation;
			}
			nRelation = relation.getCurId();
			
			MySpinner property = (MySpinner)vItem.findViewById(R.id.search_senior_type_select);
			sConditionData.mProperty = property.getCurId();
			
			EditText et = (EditText)vItem.findViewById(R.id.search_condition_content);
			String sValue = et.getText().toString();
			if( sValue == null )
			{
				continue; 
			}
			if( !sValue.isEmpty())
			{
				sConditionData.setText(sValue);
			}
		}
		return n;
	}
	public void readData( CnkiServerDataSearchConditionSet otherConditionSet )
	{		
		// The list reference is shared, not copied, so later edits through either set show in
		// both; the sort order is not taken over.
		mSearchConditionData = otherConditionSet.getSearchConditionData();		
		mName = otherConditionSet.getName();
		mTypeId = otherConditionSet.getTypeId();
		// Forces getSubscribeString to rebuild its text from the new conditions.
		mDescriptionConditions = null;//update.
	}
	public int readData( ListView listview )
	{
		int nCount = listview.getCount();
		int nCountOfSearchCondition = mSearchConditionData.size();
		// Only min(rows, conditions) rows are read; for example, 5 rows and 3 conditions reads
		// rows 0 to 2.
		int n  = nCount>nCountOfSearchCondition?nCountOfSearchCondition:nCount;

		int nRelation = -1;
		for( int i = 0;i < n;++i )
		{
			View  vItem  = listview.getChildAt(i);
			
			if( vItem == null )
			{
				// A missing row view stops reading and keeps the rows already read.
				return 0;
			}
			
			
			CnkiServerDataSearchCondition sConditionData = mSearchConditionData.get(i);
			MySpinner relation = (MySpinner)vItem.findViewById(R.id.search_senior_relation_select);
			if( nRelation != -1 )
			{
				sConditionData.mRelation = nRelation;
			}
			nRelation = relation.getCurId();
			

			MySpinner property = (MySpinner)vItem.findViewById(R.id.search_senior_type_select);
			sConditionData.mProperty = property.getCurId();
			
			EditText et = (EditText)vItem.findViewById(R.id.search_condition_content);
			String sValue = et.getText().toString();
			if( sValue == null )
			{
				continue; 
			}
			// An empty field clears the text, whereas readListData keeps the earlier value.
			if( sValue.isEmpty())
			{
				sConditionData.setText(null );
			}
			else
			{
				sConditionData.setText( sValue );
			}
		}
		return 0;
	}

	/**
	 * Same steps as readData(ListView), but on a ListLayout.
	 */
	public int readDataEx( ListLayout listview )
	{
		int nCount = listview.getCount();
		int nCountOfSearchCondition = mSearchConditionData.size();
		int n  = nCount>nCountOfSearchCondition?nCountOfSearchCondition:nCount;

		int nRelation = -1;
		for( int i = 0;i < n;++i )
		{
			View  vItem  = listview.getChildAt(i);
			
			if( vItem == null )
			{
				return 0;
			}
			
			
			CnkiServerDataSearchCondition sConditionData = mSearchConditionData.get(i);
			MySpinner relation = (MySpinner)vItem.findViewById(R.id.search_senior_relation_select);
			if( nRelation != -1 )
			{
				sConditionData.mRelation = nRelation;
			}
			nRelation = relation.getCurId();
			

			MySpinner property = (MySpinner)vItem.findViewById(R.id.search_senior_type_select);
			sConditionData.mProperty = property.getCurId();
			
			EditText et = (EditText)vItem.findViewById(R.id.search_condition_content);
			String sValue = et.getText().toString();
			if( sValue == null )
			{
				continue; 
			}
			if( sValue.isEmpty())
			{
				sConditionData.setText(null );
			}
			else
			{
				sConditionData.setText( sValue );
			}
		}
		return 0;
	}		
    /**
     * Copies the rows into the conditions with readData(ListView), then builds the filter from the
     * updated list.
     */
    public String getUrlFilterFromListView( ListView listview )
    {
    	int nError = readData(listview);
    	if( nError > 0 )
    	{
    		return null;
    	}
    	
    	return getFilter();
    }

	//搜索条件过滤
    public String getFilter( )
    {
    	// Returns null for an empty list or when no condition has a value.
    	int n = mSearchConditionData.size();
    	if( n <= 0 )
    	{
    		return null;
    	}
    	
		String sFilter = "&filter=";
		int j = findFirst();
		// findFirst returns the list size when no condition has a value.
		if( j >= n )
		{
			return null;
		}
    	CnkiServerDataSearchCondition searchCondicitonData = mSearchConditionData.get(j);
	
    	// The first kept condition gets no relation word, so its mRelation is ignored. Conditions
    	// (p1, no value), (p2, "x") and (p3, "y", relation r) give "&filter=" + name(p2) + " eq "
    	// + encoded x + " " + word(r) + " " + name(p3) + " eq " + encoded y.
    	sFilter += CnkiServerDataSearchCondition.condition_Index2Property(searchCondicitonData.mProperty);
    	sFilter += " eq ";
    	sFilter += DataQueryWebApi.urlEncodeToUTF8ForChinese(searchCondicitonData.getValue());

    	for( int i = j+1;i < n;++i )
    	{
    		searchCondicitonData = mSearchConditionData.get(i);
        	String value = searchCondicitonData.getValue();
    		if( value == null )
    		{
    			continue;
    		}
        	
    		sFilter += " ";
    		sFilter += CnkiServerDataSearchCondition.condition_Index2Relation(searchCondicitonData.mRelation);
    		sFilter += " ";
        	sFilter += CnkiServerDataSearchCondition.condition_Index2Property(searchCondicitonData.mProperty);
        	sFilter += " eq ";
        	sFilter += DataQueryWebApi.urlEncodeToUTF8ForChinese(searchCondicitonData.getValue());
    	}
    	return sFilter;
    }
    //find first condition that value is not null.
    private int findFirst()
    {
    	int n = mSearchConditionData.size();
    	for( int i = 0;i < n;++i )
    	{
    		CnkiServerDataSearchCondition searchCondicitonData = mSearchConditionData.get(i);
        	String value = searchCondicitonData.getValue();
        	if( value != null )
        	{
        		return i;
        	}
    	}
    		
    	return n;
    }
    
    /**
     * Sets selected[mProperty] to true for each condition and never clears an entry; the array
     * must be longer than the largest property id.
     */
    public void getFieldSelected( Boolean[] selected )
    {
    	int n = mSearchConditionData.size();
    	for( int i = 0;i < n;++i )
    	{
    		CnkiServerDataSearchCondition c = mSearchConditionData.get(i);
    		selected[c.mProperty] = true; 
    	}
    }

    /**
     * Writes one condition element, holding field, operator "=", relation and value, for each
     * condition with a value. The relation written for condition i is the mRelation of condition
     * i+1, matching how rows store it, so the last condition gets an empty relation element.
     */
    public void getConditionsXml(XmlSerializer xml)
    		throws IllegalArgumentException, IllegalStateException,
    		IOException
    {    	
    	int n = mSearchConditionData.size();
    	if( n <= 0 )
    	{
    		return;
    	}
    	
		CnkiServerDataSearchCondition searchCondicitonData;
    	for( int i = 0;i < n;++i )
    	{
    		searchCondicitonData = mSearchConditionData.get(i);
        	String value = searchCondicitonData.getValue();
    		if( value == null )
    		{
    			continue;
    		}

    		xml.startTag("", "condition");
    		xml.startTag("", "field");
    		xml.text(CnkiServerDataSearchCondition.condition_Index2Property(searchCondicitonData.mProperty));
    		xml.endTag("", "field");
    		
    		xml.startTag("", "operator");
    		xml.text("=");
    		xml.endTag("", "operator");
    		
    		xml.startTag("", "relation");
    		if( i+1 < n )
    		{
    			xml.text( CnkiServerDataSearchCondition.condition_Index2Relation(mSearchConditionData.get(i+1).mRelation));
    		}
    		xml.endTag("", "relation");
    		
            xml.startTag("", "value");  
            xml.text(searchCondicitonData.getValue());  
            xml.endTag("", "value");  
    		
    		xml.endTag("", "condition");
    	}
    }
    

    
    /**
     * Unlike getFilter, this takes every condition from index 0 without skipping those lacking a
     * value; an empty list gives null.
     */
    public static String GetFilterExceptRead( List<CnkiServerDataSearchCondition> conditions)
    {
    	int n = conditions.size();
    	if( n <= 0 )
    	{
    		return null;
    	}
    	
		String sFilter = "&filter=";
    	CnkiServerDataSearchCondition searchCondicitonData = conditions.get(0);
	
    	sFilter += CnkiServerDataSearchCondition.condition_Index2Property(searchCondicitonData.mProperty);
    	sFilter += " eq ";
    	sFilter += DataQueryWebApi.urlEncodeToUTF8ForChinese(searchCondicitonData.getValue());

    	for( int i = 1;i < n;++i )
    	{
    		searchCondicitonData = conditions.get(i);
    		sFilter += " " + CnkiServerDataSearchCondition.condition_Index2Relation(searchCondicitonData.mRelation) + " ";
        	sFilter += CnkiServerDataSearchCondition.condition_Index2Property(searchCondicitonData.mProperty);
        	sFilter += " eq ";
        	sFilter += DataQueryWebApi.urlEncodeToUTF8ForChinese(searchCondicitonData.getValue());
    	}
    	return sFilter;
    }    
    
    
    
    /**
     * Built once by getSubscribeStringProcess and then reused. Only
     * readData(CnkiServerDataSearchConditionSet) clears it, so setFields, add or row reads keep
     * the earlier text. A null result is rebuilt on the next call.
     */
    public String getSubscribeString( Context context)
    {
    	if( mDescriptionConditions == null )
    	{
    		mDescriptionConditions = getSubscribeStringProcess(context);
    	}
    	return mDescriptionConditions;
    }
    
    /**
     * Builds label:value pairs, taking each label from the search_conditions_list string array
     * indexed by property id. Pairs are joined with the Chinese relation words, and values are not
     * URL-encoded. Returns null when there are no conditions, the array resource is missing or no
     * condition has a value.
     */
    public String getSubscribeStringProcess( Context context )
    {
    	
		String sFilter = null;
    	int n = mSearchConditionData.size();
		if( n <= 0 )
		{    		
			return sFilter;
		}
    	
    	Resources res = context.getResources();
    	String[] array;
		try 
		{
			array = res.getStringArray(R.array.search_conditions_list);
		} 
		catch (Resources.NotFoundException e) 
		{
			e.printStackTrace();
			return sFilter;
		}
		
		int j = findFirst();
		if( j >= n )
		{
			return sFilter;
		}

    	CnkiServerDataSearchCondition searchCondicitonData = mSearchConditionData.get(j);
    	sFilter = array[searchCondicitonData.mProperty];
    	sFilter += ":";
    	sFilter += searchCondicitonData.getValue();
    	for( int i = j+1;i < n;++i )
    	{
    		searchCondicitonData = mSearchConditionData.get(i);
        	String value = searchCondicitonData.getValue();
    		if( value == null )
    		{
    			continue;
    		}
        	
    		sFilter += " ";
    		sFilter += CnkiServerDataSearchCondition.condition_Index2RelationChinese(searchCondicitonData.mRelation);
    		sFilter += " ";
    		sFilter += array[searchCondicitonData.mProperty];
        	sFilter += ":";
        	sFilter += searchCondicitonData.getValue();
    	}
    	return sFilter;
    }    
    
	@Override
	public CnkiServerDataSearchConditionSet clone() 
	{
		// Each condition is cloned, so edits to the copy do not reach this set; the cached
		// description is not copied and is rebuilt on demand.
		CnkiServerDataSearchConditionSet subscribe = new CnkiServerDataSearchConditionSet();
		List<CnkiServerDataSearchCondition> conditions = subscribe.getSearchConditionData();
		int n = mSearchConditionData.size();
		for( int i = 0;i < n;++i )
		{
			CnkiServerDataSearchCondition condition = mSearchConditionData.get(i);
			conditions.add(condition.clone());
		}
		subscribe.setTypeId(mTypeId);
		subscribe.setOrder(mOrder,mDAesc);
		subscribe.mName = mName;
		
		return subscribe;
	}    
}
