/*
 * Describes one video entry in seven string fields and passes it between Android components as a
 * Parcelable, with Serializable inherited from ParentBean. writeToParcel writes the fields in
 * declaration order, and CREATOR reads them back in that same order into a new instance. getNO
 * returns Id as the key.
 */
package com.drarorel.android.agencylibrary.home.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoBean extends ParentBean implements Parcelable {

	private String ColumnName;
	private String Duration;// duration
	private String Id;// id
	private String ShowName;
	private String BroadCastDate;
	private String ShowInfo;
	private String SubjectCode;

	public String getBroadCastDate() {
		return BroadCastDate;
	}

	public void setBroadCastDate(String broadCastDate) {
		BroadCastDate = broadCastDate;
	}

	public String getShowInfo() {
		return ShowInfo;
	}

	public void setShowInfo(String showInfo) {
		ShowInfo = showInfo;
	}

	public String getSubjectCode() {
		return SubjectCode;
	}

	public void setSubjectCode(String subjectCode) {
		SubjectCode = subjectCode;
	}

	public String getColumnName() {
		return ColumnName;
	}

	public void setColumnName(String columnName) {
		ColumnName = columnName;
	}

	public String getDuration() {
		return Duration;
	}

	public void setDuration(String duration) {
		Duration = duration;
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getShowName() {
		return ShowName;
	}

	public void setShowName(String showName) {
		ShowName = showName;
	}

	public VideoBean() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields go out in declaration order, from ColumnName to SubjectCode. The read sequence in
	 * createFromParcel must stay identical, or values shift into neighbouring fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.ColumnName);
		dest.writeString(this.Duration);
		dest.writeString(this.Id);
		dest.writeString(this.ShowName);
		dest.writeString(this.BroadCastDate);
		dest.writeString(this.ShowInfo);
		dest.writeString(this.SubjectCode);
	}

	public static final Parcelable.Creator<VideoBean> CREATOR = new Parcelable.Creator<VideoBean>() {
		@Override
		public VideoBean createFromParcel(Parcel source) {
			// Built through the public no-arg constructor, then the fields are set directly
			// instead of through setters.
			VideoBean mBook = new VideoBean();
			mBook.ColumnName = source.readString();
			mBook.Duration = source.readString();
			mBook.Id = source.readString();
			mBook.ShowName = source.readString();
			mBook.BroadCastDate = source.readString();
			mBook.ShowInfo = source.readString();
			mBook.SubjectCode = source.readString();
			return mBook;
		}

		@Override
		public VideoBean[] newArray(int size) {
			return new VideoBean[size];
		}
	};

	/**
	 * Returns the raw Id field, the same value getId gives.
	 */
	@Override
	public String getNO() {
		return Id;
	}
}
