/*
 * Carries four string fields of one entry, Serializable through ParentBean and Parcelable for
 * passing between Android components. The parcel order is Id, NewYearIssue, SpecialCode, Title.
 * That order differs from the declaration order, but it is the same on the write and read sides.
 * getNO returns Id.
 */
package com.drarorel.android.agencylibrary.home.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PagerBean extends ParentBean implements Parcelable {
	private String Id;
	private String SpecialCode;
	private String Title;
	private String NewYearIssue;

	public PagerBean() {
		super();
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getSpecialCode() {
		return SpecialCode;
	}

	public void setSpecialCode(String specialCode) {
		SpecialCode = specialCode;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getNewYearIssue() {
		return NewYearIssue;
	}

	public void setNewYearIssue(String newYearIssue) {
		NewYearIssue = newYearIssue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reordering any write here without the matching read in createFromParcel would shift values
	 * into the wrong fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.Id);
		dest.writeString(this.NewYearIssue);
		dest.writeString(this.SpecialCode);
		dest.writeString(this.Title);
	}

	public static final Parcelable.Creator<PagerBean> CREATOR = new Parcelable.Creator<PagerBean>() {
		@Override
		public PagerBean createFromParcel(Parcel source) {
			// Fields are set straight on a no-arg instance in the parcel order, not the
			// declaration order.
			PagerBean mBook = new PagerBean();
			mBook.Id = source.readString();
			mBook.NewYearIssue = source.readString();
			mBook.SpecialCode = source.readString();
			mBook.Title = source.readString();
			return mBook;
		}

		@Override
		public PagerBean[] newArray(int size) {
			return new PagerBean[size];
		}
	};

	/**
	 * Goes through getId, so the key is whatever Id holds, or null if it was never set.
	 */
	@Override
	public String getNO() {
		return getId();
	}
}
