/*
 * Mutable pair of Code and Subject strings with getters and setters; both start null and hold no
 * logic.
 */
package com.drarorel.android.agencylibrary.home.bean;

public class PhotoClassifyBean {
	
	private String Code;
	private String Subject;
	
	public String getCode() {
		return Code;
	}
	public void setCode(String code) {
		Code = code;
	}
	public String getSubject() {
		return Subject;
	}
	public void setSubject(String subject) {
		Subject = subject;
	}
	
}
