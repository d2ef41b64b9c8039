/*
 * Models one search condition as a property code, a relation code and a text value, and converts
 * those integer codes to and from the text tokens used in search queries. The index constants are
 * the switch keys, and the text constants are the tokens the converter methods return or match.
 * Unknown codes map to null, and unknown text maps to -1. OrderId2String and OrderDescOrAesc build
 * the sort field and the sort direction tokens in the same way.
 */
package com.drarorel.android.data.server;

public class CnkiServerDataSearchCondition{
	static final  String RELATION_AND_TEXT = "and";
	static final  String RELATION_OR_TEXT = "or";
	static final  String RELATION_NOT_TEXT = "not";

	static final  String RELATION_AND_TEXT_CHINESE = "并且";
	static final  String RELATION_OR_TEXT_CHINESE = "或者";
	static final  String RELATION_NOT_TEXT_CHINESE  = "非";
	
	/**
	 * The property tokens are mutable statics, and both property converters read their current
	 * values.
	 */
	static String CONDITION_SUBJECT_TEXT = "cnki:subject";
	static String CONDITION_FULLTEXT_TEXT = "cnki:fulltext";
	static String CONDITION_TITLE_TEXT = "dc:title";
	static String CONDITION_CREATOR_TEXT = "dc:creator";
	static String CONDITION_DCSUBJECTWORD_TEXT = "dc:subject";
	static String CONDITION_DESCRIPTION_TEXT  = "dc:description";
	static String CONDITION_PUBLISHER_TEXT  = "dc:publisher";
	
	/**
	 * Indexes 0 to 6 are the cases in condition_Index2Property; any other index yields null.
	 */
	public static final  int CONDITION_SUBJECT  = 0;
	public static final  int CONDITION_FULLTEXT  = 1;
	public static final  int CONDITION_TITLE  = 2;
	public static final  int CONDITION_CREATOR  = 3;
	public static final  int CONDITION_DCSUBJECTWORD  = 4;
	public static final  int CONDITION_DESCRIPTION = 5;
	public static final  int CONDITION_PUBLISHER  = 6; 
	
	public static final  int RELATION_AND = 0;
	public static final  int RELATION_OR = 1;
	public static final  int RELATION_NOT = 2;
	/**
	 * -1 is also the initial value of mRelation and what condition_Relation2Index returns for
	 * unrecognised text.
	 */
	public static final  int RELATION_NULL  = -1; 
	
	private String mValue = null; 
	
	public void setText(String s){
		mValue = s;
	}
	
	public String getValue(){
		return mValue;
	}
	
	/**
	 * Both codes start at -1 (unset), so condition_Index2Property(mProperty) returns null until a
	 * property is assigned.
	 */
	public int mProperty = -1;
	public int mRelation = -1;
	
	
	@Override
	public CnkiServerDataSearchCondition clone(){
		CnkiServerDataSearchCondition condition = new CnkiServerDataSearchCondition();
		condition.mProperty = mProperty;
		condition.mRelation = mRelation;
		condition.mValue = mValue;
		return condition;
	}


	public static  String condition_Index2Property(int nIndext){
		String s = null;
		switch(nIndext){
			case CONDITION_SUBJECT:
				s = CONDITION_SUBJECT_TEXT;
				break;
			case CONDITION_FULLTEXT:
				s = CONDITION_FULLTEXT_TEXT;
				break;
			case CONDITION_TITLE:
				s = CONDITION_TITLE_TEXT;
				break;
			case CONDITION_CREATOR:
				s = CONDITION_CREATOR_TEXT;
				break;
			case CONDITION_DCSUBJECTWORD:
				s = CONDITION_DCSUBJECTWORD_TEXT;
				break;
			case CONDITION_DESCRIPTION:
				s = CONDITION_DESCRIPTION_TEXT;
				break;
			case CONDITION_PUBLISHER:
				s = CONDITION_PUBLISHER_TEXT;
				break;
			default:
				break;
		}
		return s;
	}
	
	/**
	 * Checks each token in order with equals, so a null argument throws NullPointerException; for
	 * example "dc:title" returns 2, and an unrecognised token returns -1.
	 */
	public static int condition_Property2Index(String sProperty){
		int i = -1;
		
		if (sProperty.equals(CONDITION_SUBJECT_TEXT)){
			i = CONDITION_SUBJECT;
		}else if (sProperty.equals(CONDITION_FULLTEXT_TEXT)){
			i = CONDITION_FULLTEXT;
		}else if (sProperty.equals(CONDITION_TITLE_TEXT)){
			i = CONDITION_TITLE;
		}else if (sProperty.equals(CONDITION_CREATOR_TEXT)){
			i = CONDITION_CREATOR;
		}else if (sProperty.equals(CONDITION_DCSUBJECTWORD_TEXT)){
			i = CONDITION_DCSUBJECTWORD;
		}else if (sProperty.equals(CONDITION_DESCRIPTION_TEXT)){
			i = CONDITION_DESCRIPTION;
		}else if (sProperty.equals(CONDITION_PUBLISHER_TEXT)){
			i = CONDITION_PUBLISHER;
		}

		return i;
	}

	public static String condition_Index2Relation(int nIndext){
		String s = null;
		switch(nIndext){
			case RELATION_AND:
				s = RELATION_AND_TEXT;
				break;
			case RELATION_OR:
				s = RELATION_OR_TEXT;
				break;
			case RELATION_NOT:
				s =  RELATION_NOT_TEXT;
				break;
			default:
				break;
		}
		return s;
	}
	
	/**
	 * Uses the same indexes as condition_Index2Relation but returns the Chinese display words;
	 * out-of-range indexes give null.
	 */
	public static String condition_Index2RelationChinese(int nIndext){
		String s = null;
		switch(nIndext){
			case RELATION_AND:
				s = RELATION_AND_TEXT_CHINESE;
				break;
			case RELATION_OR:
				s = RELATION_OR_TEXT_CHINESE;
				break;
			case RELATION_NOT:
				s =  RELATION_NOT_TEXT_CHINESE;
				break;
			default:
				break;
		}
		return s;
	}
	
	
	/**
	 * Only the English tokens are matched, so a Chinese relation word returns -1.
	 */
	public static int condition_Relation2Index(String sRelation){
		int i = -1;
		if (sRelation.equals(RELATION_AND_TEXT)){
			i = RELATION_AND;
		}else if (sRelation.equals(RELATION_OR_TEXT)){
			i = RELATION_OR;
		}else if (sRelation.equals(RELATION_NOT_TEXT)){
			i = RELATION_NOT;
		}
		return i;
	}
	

	/**
	 * Order ids 0 to 3 select a sort field, and id 0 reuses the subject token; there is no default
	 * case, so any other id returns null.
	 */
	public static String OrderId2String(int nOrder){
		String s = null;
		switch (nOrder){
		case 0:
			s = CONDITION_SUBJECT_TEXT;
			break;
		case 1:
			s = "dc:date";
			break;
		case 2:
			s = "cnki:citedtime";
			break;
		case 3:
			s = "cnki:downloadedtime";
			break;
		}
		return s;
	}
	
    /**
     * true gives "asc"; false gives "desc".
     */
    public static String OrderDescOrAesc( boolean bAsc){
    	return  bAsc ? "asc" : "desc";
	}
	

}
