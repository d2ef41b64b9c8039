/*
 * Holds one journal issue as three independent strings; nothing here derives YearIssue from Year
 * and Issue, so all three must be set together, such as 2015, 03 and 201503.
 */
package com.drarorel.android.agencylibrary.home.bean;

/**
 * 期刊的一期：年、期(2位)、年期(yyyyII)
 */
public class PagerDirectorBean {
	private String Year;
	private String Issue;
	private String YearIssue;

	public String getYear() {
		return Year;
	}

	public void setYear(String year) {
		Year = year;
	}

	public String getIssue() {
		return Issue;
	}

	public void setIssue(String issue) {
		Issue = issue;
	}

	public String getYearIssue() {
		return YearIssue;
	}

	public void setYearIssue(String yearIssue) {
		YearIssue = yearIssue;
	}
}
