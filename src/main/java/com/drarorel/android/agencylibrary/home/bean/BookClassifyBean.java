/*
 * Plain mutable holder of five string fields, each read and written through its own getter and
 * setter. Unlike the ParentBean subclasses it has no parcel or serialization support and no key
 * method, so every field starts null and it cannot go into a Parcel as it stands.
 */
package com.drarorel.android.agencylibrary.home.bean;

public class BookClassifyBean {
	
	private String NavigationCode ;
	private String SequenceNumber;
	private String SubColumn2;
	private String SubColumn3;
	private String SubjectName;
	public String getNavigationCode() {
		return NavigationCode;
	}
	public void setNavigationCode(String navigationCode) {
		NavigationCode = navigationCode;
	}
	public String getSequenceNumber() {
		return SequenceNumber;
	}
	public void setSequenceNumber(String sequenceNumber) {
		SequenceNumber = sequenceNumber;
	}
	public String getSubColumn2() {
		return SubColumn2;
	}
	public void setSubColumn2(String subColumn2) {
		SubColumn2 = subColumn2;
	}
	public String getSubColumn3() {
		return SubColumn3;
	}
	public void setSubColumn3(String subColumn3) {
		SubColumn3 = subColumn3;
	}
	public String getSubjectName() {
		return SubjectName;
	}
	public void setSubjectName(String subjectName) {
		SubjectName = subjectName;
	}

}
