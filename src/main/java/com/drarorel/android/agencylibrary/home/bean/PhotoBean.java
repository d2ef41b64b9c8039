/*
 * Describes one picture entry in eight string fields and carries it across Android components as a
 * Parcelable, with Serializable from ParentBean. writeToParcel and CREATOR walk the fields in the
 * same fixed order, PicFormat first and SubjectCode last, so one parcel round trip rebuilds the
 * same set of values. getNO uses PicIndexID as the key.
 */
package com.drarorel.android.agencylibrary.home.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoBean extends ParentBean implements Parcelable {

	private String PicFormat;
	/**
	 * This is the value getNO returns as the entry's key.
	 */
	private String PicIndexID;
	private String PicIndexNum;// image number
	private String PicIndexTheme;// title
	private String SubjectName;
	private String PicIndexThemeIntroduce;// info
	private String PicIndexThemeKeyWords;// info keyword
	private String SubjectCode;

	public PhotoBean() {
		super();
	}

	public String getSubjectCode() {
		return SubjectCode;
	}

	public void setSubjectCode(String subjectCode) {
		SubjectCode = subjectCode;
	}

	public String getPicFormat() {
		return PicFormat;
	}

	public void setPicFormat(String picFormat) {
		PicFormat = picFormat;
	}

	public String getPicIndexID() {
		return PicIndexID;
	}

	public void setPicIndexID(String picIndexID) {
		PicIndexID = picIndexID;
	}

	public String getPicIndexNum() {
		return PicIndexNum;
	}

	public void setPicIndexNum(String picIndexNum) {
		PicIndexNum = picIndexNum;
	}

	public String getPicIndexTheme() {
		return PicIndexTheme;
	}

	public void setPicIndexTheme(String picIndexTheme) {
		PicIndexTheme = picIndexTheme;
	}

	public String getSubjectName() {
		return SubjectName;
	}

	public void setSubjectName(String subjectName) {
		SubjectName = subjectName;
	}

	public String getPicIndexThemeIntroduce() {
		return PicIndexThemeIntroduce;
	}

	public void setPicIndexThemeIntroduce(String picIndexThemeIntroduce) {
		PicIndexThemeIntroduce = picIndexThemeIntroduce;
	}

	public String getPicIndexThemeKeyWords() {
		return PicIndexThemeKeyWords;
	}

	public void setPicIndexThemeKeyWords(String picIndexThemeKeyWords) {
		PicIndexThemeKeyWords = picIndexThemeKeyWords;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Eight strings are written, nulls allowed. SubjectCode is declared last and written last. Any
	 * new field must be added at the same position here and in createFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.PicFormat);
		dest.writeString(this.PicIndexID);
		dest.writeString(this.PicIndexNum);
		dest.writeString(this.PicIndexTheme);
		dest.writeString(this.SubjectName);
		dest.writeString(this.PicIndexThemeIntroduce);
		dest.writeString(this.PicIndexThemeKeyWords);
		dest.writeString(this.SubjectCode);
	}

	public static final Parcelable.Creator<PhotoBean> CREATOR = new Parcelable.Creator<PhotoBean>() {
		@Override
		public PhotoBean createFromParcel(Parcel source) {
			// Fields are assigned directly on a no-arg instance rather than through setters. They
			// are read in the exact order writeToParcel wrote them, so the two methods must change
			// together.
			PhotoBean mBook = new PhotoBean();
			mBook.PicFormat = source.readString();
			mBook.PicIndexID = source.readString();
			mBook.PicIndexNum = source.readString();
			mBook.PicIndexTheme = source.readString();
			mBook.SubjectName = source.readString();
			mBook.PicIndexThemeIntroduce = source.readString();
			mBook.PicIndexThemeKeyWords = source.readString();
			mBook.SubjectCode = source.readString();
			return mBook;
		}

		@Override
		public PhotoBean[] newArray(int size) {
			return new PhotoBean[size];
		}
	};

	@Override
	public String getNO() {
		return PicIndexID;
	}
}
