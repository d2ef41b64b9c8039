/*
 * Mutable holder of three strings, BelongsPicIndexID, PicFileName and PicID, read and written
 * through getters and setters. It has no parcel support or key method, and all three fields stay
 * null until set.
 */
package com.drarorel.android.agencylibrary.home.bean;

public class PhotoDirectorBean {
	private String BelongsPicIndexID;
	private String PicFileName;
	private String PicID;

	public String getBelongsPicIndexID() {
		return BelongsPicIndexID;
	}

	public void setBelongsPicIndexID(String belongsPicIndexID) {
		BelongsPicIndexID = belongsPicIndexID;
	}

	public String getPicFileName() {
		return PicFileName;
	}

	public void setPicFileName(String picFileName) {
		PicFileName = picFileName;
	}

	public String getPicID() {
		return PicID;
	}

	public void setPicID(String picID) {
		PicID = picID;
	}
}
