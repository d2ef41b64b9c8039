/*
 * Holds one search result record whose properties arrive as RDF name/value pairs through add(),
 * and turns its type id and instance id into keys and file URLs. The seven type ids and their path
 * names are kept in step by search_ID2String and search_String2ID, which every URL builder and
 * getInstanceIdEx rely on. The type id must be set through setTypeId or setInstanceIdEx before any
 * URL or the combined key is built. equals and hashCode both use that combined "type:id" key, so
 * records match on it alone.
 */
package com.drarorel.android.data.server;

import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.util.DataQueryWebApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CnkiServerData implements Serializable{

	private static final long serialVersionUID = 1L;

	protected String mTitle = null;
	protected String mSource = null;
	protected String mSourcePy = null;
	protected String mDescription = null;
	protected String mDate = null;
	protected String mContributor = null;
	protected String mClccode = null;
	protected String mIssue = null;
	protected String mInstanceId = null;
	protected String mFulltext = null;

	public final static  String RDFPROPERTY_TITLE = "dc:title";
	public final static  String RDFPROPERTY_TITLE_EN = "dc:title@en";
	public final static  String RDFPROPERTY_YEAR = "cnki:year";
	public final static  String RDFPROPERTY_DOWNTIME = "cnki:downloadedtime";
	public final static  String RDFPROPERTY_CREATOR = "dc:creator";
	public final static  String RDFPROPERTY_CITEDTIME = "cnki:citedtime";
	public final static  String RDFPROPERTY_SOURCE = "dc:source";

	public final static  String RDFPROPERTY_DESCRIPTION = "dc:description";//	摘要
	public final static  String RDFPROPERTY_DATE = "dc:date";//日期
	public final static  String RDFPROPERTY_CONTRIBUTOR = "dc:contributor";//编辑
	public final static  String RDFPROPERTY_CLCCODE = "cnki:clccode";//中图分类
	
	
	public final static  String RDFPROPERTY_JOURNALINFO_TYPE = "cnki:journalinfotype";
	public final static  String RDFPROPERTY_CIMACTFACTOR = "cnki:journalinfocompositeimpactfactor";//	综合影响因子
	public final static  String RDFPROPERTY_IMACTFACTOR = "cnki:impactfactor";//	影响因子
	public final static  String RDFPROPERTY_JOURNALINFO_SIZE = "cnki:journalinfosize";
	public final static  String RDFPROPERTY_SOURCE_PY = "dc:source@py";
	public final static  String RDFPROPERTY_LANGUAGE = "dc:language";
	
	public final static  String RDFPROPERTY_CN = "cnki:cn";
	public final static  String RDFPROPERTY_ISSN = "cnki:issn";
	public final static  String RDFPROPERTY_ISSUE = "cnki:issue";
	
	public final static  String RDFPROPERTY_ISSUE_YEAR = "cnki:journalsyearinfoyear";
	public final static  String RDFPROPERTY_ISSUE_INFO = "cnki:journalsyearinfoissue";
	public final static  String RDFPROPERTY_ISSUE_YEARINFO = "cnki:journalsyearinfoyearissue";
	
	public final static  String RDFPROPERTY_INTANCEID = "instance";
	public final static  String RDFPROPERTY_FULLTEXT = "cnki:fulltext";
    
	/**
	 * The numeric fields use sentinels: -1 for year and download count when no value has arrived
	 * yet, and 0 for citations.
	 */
	private int mTypeId = -1;
	private List<String> mAuthor = null;
	private int mDownloadedtime = -1;
	private int mYear = -1;
	private int mCitedTime = 0;

	public String getTitle(){
		return mTitle;
	}
	public int getYear(){
		return mYear;
	}
	public String getDate(){
		return mDate;
	}
	public String getSource(){
		return mSource;
	}

	public int getCited(){
		return mCitedTime;
	}

	public int getDownloadTime(){
		return mDownloadedtime;
	}
	public String getDescription(){
		return mDescription;
	}
	
	public String getSourcePY(){
		return mSourcePy;
	}
	
	public String getContributor(){
		return mContributor;
	}
	
	public String getClcCode(){
		return mClccode;
	}
	
	public String getIssue(){
		return mIssue;
	}
	
	public String getInstanceId(){
		return mInstanceId;
	}
	/**
	 * Produces the combined key, for example type id 1 and id "X12" give "journals:X12"; equals
	 * and hashCode use this string.
	 */
	public String getInstanceIdEx(){
		return search_ID2String(getTypeId()) +":" +mInstanceId;
	}
	/**
	 * Reverses getInstanceIdEx: "journals:X12" sets type 1 and id "X12". An unknown type name
	 * gives type -1, text after a second colon is dropped, and input with no colon throws
	 * ArrayIndexOutOfBoundsException on s[1].
	 */
	public void setInstanceIdEx(String instanceId){
	    String[] s = instanceId.split(":");
	    mTypeId = search_String2ID(s[0]);
	    mInstanceId = s[1];
	}
	public String getFulltext(){
		return mFulltext;
	}
	
public static String GetUrlByInstance(String instance){
	 String s = CnkiServerDataSearchConditionSet.GetUrlRoot() + instance + CnkiServerDataSearchConditionSet.GetFields();
	return s;
}

	public void setTypeId(int nTypeId){
		mTypeId = nTypeId;
	}
	public int getTypeId(){
		return mTypeId;
	}
	
	public String getODataDownloadUrl(){
		//http://api.cnki.net/file/literatures/2323333/download
		return "http://api.cnki.net/file/"+ CnkiServerData.search_ID2String(getTypeId()) + "/" + getInstanceId()+ "/download";
	}
	public String getODataReadUrl(){
		//http://api.cnki.net/file/+typename(literatures)+/id/read
		return "http://api.cnki.net/file/"+ CnkiServerData.search_ID2String(getTypeId()) + "/" + getInstanceId()+ "/read";
	}

	public String getDownloadUrl(){
		// The typeid query parameter carries the type's path name, such as "literatures", not its
		// number.
		return ServerAddr.URL_USER_TOKEN_CLOUD + "/download/getfile?typeid="+ CnkiServerData.search_ID2String(getTypeId()) + "&fileid=" + getInstanceId();
	}
	
	public String getDownloadUrl(String sUserToken){
		// The token is URL-encoded before it is appended, so it must not already be encoded.
		return getDownloadUrl()+ "&usertoken="+ DataQueryWebApi.urlEncodeToUTF8ForChinese(sUserToken);
	}

	public static String GetDownloadUrl(String url, String sUserToken){
		return url+ "&usertoken="+ DataQueryWebApi.urlEncodeToUTF8ForChinese(sUserToken);
	}
	
	public String getReadUrl(String sUserToken){
		// Reading uses the same tokenised download address.
		return getDownloadUrl(sUserToken);
	}

	/**
	 * Joins every author with commas, so ["A","B","C"] gives "A,B,C"; it returns null when no
	 * author has been added or every added value was empty.
	 */
	public String getCreatorToOne(){
		String sCreators = null;
			if ((mAuthor != null) && (mAuthor.size() > 0))
			{
				sCreators = mAuthor.get(0);
				int n = mAuthor.size();
				for (int i = 1; i < n; i++)
				{
					sCreators += "," + mAuthor.get(i);
				}
			}
		return sCreators;		
	}
	
	/**
	 * Shortened form for display: ["A","B"] gives "A,...", and a single author is returned alone.
	 */
	public String getCreatorToOneHint(){
		String sCreators = null;
			if ((mAuthor != null) && (mAuthor.size() > 0))
			{
				sCreators = mAuthor.get(0);
				int n = mAuthor.size();
				if (n > 1)
				{
					sCreators += ",...";
				}
			}
		return sCreators;		
	}
	
	/**
	 * Stores one RDF property by matching its exact name, and ignores any name not matched here. A
	 * null property name throws NullPointerException.
	 */
	public void add(String srdfProperty, String sValue){
		if (srdfProperty.equals(RDFPROPERTY_TITLE)){
			mTitle = sValue;
		}else if (srdfProperty.equals(RDFPROPERTY_YEAR)){
			// A year that does not parse falls back to -1, the same as never having received one.
			try{
				mYear = Integer.parseInt(sValue);
			}catch(NumberFormatException e)
			{
				mYear = -1;
			}
		}else if (srdfProperty.equals(RDFPROPERTY_DOWNTIME)){
			try{
				// A download count that does not parse becomes 0, not the initial -1.
				mDownloadedtime = Integer.parseInt(sValue);
			}catch(NumberFormatException e)
			{
				mDownloadedtime  = 0;
			}
		}else if (srdfProperty.equals(RDFPROPERTY_CREATOR)){
			// The list is created on the first creator call even when that value is empty, so the
			// list can exist with no entries. Repeated creator properties accumulate in arrival
			// order.
			if (mAuthor == null){
				mAuthor =  new ArrayList<String>();
				if(!(sValue.isEmpty()))
				{
					mAuthor.add(sValue);
				}
			}else{
				if(!(sValue.isEmpty()))
				{
					mAuthor.add(sValue);
				}
			}
		}else if (srdfProperty.equals(RDFPROPERTY_CITEDTIME)){
			// A cited count that does not parse leaves the earlier value in place (initially 0).
			try{
				mCitedTime  = Integer.parseInt(sValue);
			}catch(NumberFormatException e)
			{
			}
		}else if (srdfProperty.equals(RDFPROPERTY_SOURCE)){
			mSource = sValue;
		}else if (srdfProperty.equals(RDFPROPERTY_DESCRIPTION)){
			mDescription = sValue;
		}else if (srdfProperty.equals(RDFPROPERTY_DATE)){
			mDate = sValue;
		}else if (srdfProperty.equals(RDFPROPERTY_SOURCE_PY)){
			mSourcePy = sValue;
		}else if (srdfProperty.equals(RDFPROPERTY_CONTRIBUTOR)){
			mContributor = sValue; 
		}else if (srdfProperty.equals(RDFPROPERTY_CLCCODE)){
			mClccode = sValue;
		}else if (srdfProperty.equals(RDFPROPERTY_ISSUE)){
			mIssue = sValue;
		}else if (srdfProperty.equals(RDFPROPERTY_INTANCEID)){
			mInstanceId = sValue;
		}else if (srdfProperty.equals(RDFPROPERTY_FULLTEXT)){
			mFulltext = sValue;
		}

	}
	
/**
 * The ids 0 to 6 must stay contiguous below TYPE_COUNT, because search_String2ID scans exactly
 * that range.
 */
public static final  int TYPE_COUNT = 7;	
public static final  int LITERATURES_ID = 0;
public static final  int JOURNALS_ID = 1;
public static final  int MASTERTHESES_ID = 2;

public static final  int DOCTORTHESES_ID = 3;
public static final  int CONFERENCES_ID = 4;
public static final  int NEWSPAPERS_ID  = 5;
public static final  int REFERENCEBOOKS_ID  = 6;   

public final static  String LITERATURES  = "literatures";
public final static  String JOURNALS    = "journals";
public final static  String MASTERTHESES  = "mastertheses";

public final static  String DOCTORTHESES  = "doctortheses";
public final static  String CONFERENCES   = "conferences";
public final static  String NEWSPAPERS   = "newspapers";
public final static  String REFERENCEBOOKS   = "referencebooks";

/**
 * Scans the ids in order and compares each path name, so "newspapers" gives 5. An unknown or null
 * name gives -1.
 */
public static int search_String2ID(String sType){
    int nType = -1;
    for (int i = 0; i < TYPE_COUNT; i++){
        String s = search_ID2String(i);
        if (s.equals(sType)){
            nType = i;
            break;
        }
    }
    return nType;
}


/**
 * Any id outside 0..6, including the -1 sentinel, gives null.
 */
public static String search_ID2String(int nType){
	String sType = null;

	switch(nType){
	case LITERATURES_ID:
		sType  = LITERATURES;
		break;
	case JOURNALS_ID:
		sType  = JOURNALS;
		break;
	case MASTERTHESES_ID:
		sType   = MASTERTHESES;
		break;
	case DOCTORTHESES_ID:
		sType  = DOCTORTHESES;
		break;	
	case CONFERENCES_ID:
		sType  = CONFERENCES;
		break;	
	case NEWSPAPERS_ID:
		sType  = NEWSPAPERS;
		break;	
	case REFERENCEBOOKS_ID:
		sType  = REFERENCEBOOKS;
		break;	
	default:
		break; 
	}
	
	return sType;
}

/**
 * Builds a debug text of name:value lines. Each author is followed by a comma, so ["A","B"] prints
 * "A,B,". The creator line is left out while no creator has been added, and the description line
 * while it is null.
 */
public  String outputAllContent(){
	String sContent = RDFPROPERTY_TITLE+":";
	if (mTitle != null){
		sContent += mTitle;
	}
	sContent += "\n" + RDFPROPERTY_YEAR + ":" + mYear;
	sContent += "\n" + RDFPROPERTY_DOWNTIME + ":" +mDownloadedtime;
	if (mAuthor != null){
		sContent += "\n" + RDFPROPERTY_CREATOR + ":";
		int n = mAuthor.size();
		for (int i = 0; i < n; i++){
			sContent += mAuthor.get(i)+",";
		}
	}
	sContent += "\n"+RDFPROPERTY_CITEDTIME+":" + mCitedTime;
	sContent += "\n"+RDFPROPERTY_SOURCE+":"+mSource;
	if (mDescription != null){
		sContent += "\n"+RDFPROPERTY_DESCRIPTION+":"+mDescription;
	}
	return sContent;			
}

public static String getDownloadUrlByInstance(String sInstance){
	// "type:id" becomes the path "type/id"
	String s = sInstance.replace(':', '/');
	return "http://api.cnki.net/file/"+s + "/download";
}

@Override
public boolean equals(Object o) {
    // Any object that is not a CnkiServerData causes a ClassCastException at the cast below
    // instead of returning false.
    if (o == null) {
        return false;
    }
    CnkiServerData tmp = (CnkiServerData) o;
    return tmp.getInstanceIdEx().equals(getInstanceIdEx());
}

@Override
public int hashCode() {
    return getInstanceIdEx().hashCode();
}

}
