/*
 * Carries the five strings of one article between Android components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel share no format other than the fixed order of the
 * fields: Title, FileName, Summary, Creator, PublishDate.
 */
package com.drarorel.android.agencylibrary.home.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 期刊某期的一篇文章：标题(Title@CN)、文件名、摘要(Summary@CN)、作者、出版时间
 */
public class PagerDirector_lBean implements Parcelable {
	private String Title;
	private String FileName;
	private String Summary;
	private String Creator;
	private String PublishDate;

	public PagerDirector_lBean() {
		super();
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String fileName) {
		FileName = fileName;
	}

	public String getSummary() {
		return Summary;
	}

	public void setSummary(String summary) {
		Summary = summary;
	}

	public String getCreator() {
		return Creator;
	}

	public void setCreator(String creator) {
		Creator = creator;
	}

	public String getPublishDate() {
		return PublishDate;
	}

	public void setPublishDate(String publishDate) {
		PublishDate = publishDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order written here is the whole format. createFromParcel reads strings back by
		// position, so any added, removed or reordered field must change in both places, or values
		// shift into the wrong fields.
		dest.writeString(this.Title);
		dest.writeString(this.FileName);
		dest.writeString(this.Summary);
		dest.writeString(this.Creator);
		dest.writeString(this.PublishDate);
	}

	public static final Parcelable.Creator<PagerDirector_lBean> CREATOR = new Parcelable.Creator<PagerDirector_lBean>() {
		@Override
		public PagerDirector_lBean createFromParcel(Parcel source) {
			PagerDirector_lBean mBean = new PagerDirector_lBean();
			// Fields are assigned directly in the order writeToParcel wrote them. A null field
			// goes through writeString and readString and comes back as null.
			mBean.Title = source.readString();
			mBean.FileName = source.readString();
			mBean.Summary = source.readString();
			mBean.Creator = source.readString();
			mBean.PublishDate = source.readString();
			return mBean;
		}

		@Override
		public PagerDirector_lBean[] newArray(int size) {
			return new PagerDirector_lBean[size];
		}
	};
}
