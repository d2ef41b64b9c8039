/*
 * Holds six string fields of one entry and passes it between Android components as a Parcelable,
 * with Serializable coming from ParentBean. writeToParcel writes the fields in a fixed order, and
 * CREATOR reads them back in that same order into a fresh instance. getNO exposes CODE as the
 * shared key.
 */
package com.drarorel.android.agencylibrary.home.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AnswerBean extends ParentBean implements Parcelable {

	private String CODE;// NO
	private String IMG;// img
	private String LEVEL;
	private String NAME;
	private String SEQ;
	private String INTRODUCTION;// introduction

	public AnswerBean() {
		super();
	}

	public String getINTRODUCTION() {
		return INTRODUCTION;
	}

	public void setINTRODUCTION(String iNTRODUCTION) {
		INTRODUCTION = iNTRODUCTION;
	}

	public String getCODE() {
		return CODE;
	}

	public void setCODE(String cODE) {
		CODE = cODE;
	}

	public String getIMG() {
		return IMG;
	}

	public void setIMG(String iMG) {
		IMG = iMG;
	}

	public String getLEVEL() {
		return LEVEL;
	}

	public void setLEVEL(String lEVEL) {
		LEVEL = lEVEL;
	}

	public String getNAME() {
		return NAME;
	}

	public void setNAME(String nAME) {
		NAME = nAME;
	}

	public String getSEQ() {
		return SEQ;
	}

	public void setSEQ(String sEQ) {
		SEQ = sEQ;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each field is written as one string, nulls included. The order CODE, IMG, LEVEL, NAME, SEQ,
	 * INTRODUCTION must match the reads in createFromParcel, or values land in the wrong fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.CODE);
		dest.writeString(this.IMG);
		dest.writeString(this.LEVEL);
		dest.writeString(this.NAME);
		dest.writeString(this.SEQ);
		dest.writeString(this.INTRODUCTION);
	}

	public static final Parcelable.Creator<AnswerBean> CREATOR = new Parcelable.Creator<AnswerBean>() {
		@Override
		public AnswerBean createFromParcel(Parcel source) {
			// The public no-arg constructor builds the instance, then the fields are set directly
			// rather than through setters.
			AnswerBean mBook = new AnswerBean();
			mBook.CODE = source.readString();
			mBook.IMG = source.readString();
			mBook.LEVEL = source.readString();
			mBook.NAME = source.readString();
			mBook.SEQ = source.readString();
			mBook.INTRODUCTION = source.readString();
			return mBook;
		}

		@Override
		public AnswerBean[] newArray(int size) {
			return new AnswerBean[size];
		}
	};

	/**
	 * CODE doubles as the identifier that ParentBean callers ask for.
	 */
	@Override
	public String getNO() {
		return CODE;
	}
}
