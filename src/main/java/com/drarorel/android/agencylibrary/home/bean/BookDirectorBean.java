/*
 * Holds one chapter row of a book's table of contents as plain strings, page numbers included, so
 * no parsing or range check happens here, and unlike BooksBean it has no parcel support.
 */
package com.drarorel.android.agencylibrary.home.bean;

/**
 * 图书目录的一章：标题(Title@CN)、起止页码
 */
public class BookDirectorBean {
	private String Title;
	private String ChapterStartPage;
	private String ChapterEndPage;

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getChapterStartPage() {
		return ChapterStartPage;
	}

	public void setChapterStartPage(String chapterStartPage) {
		ChapterStartPage = chapterStartPage;
	}

	public String getChapterEndPage() {
		return ChapterEndPage;
	}

	public void setChapterEndPage(String chapterEndPage) {
		ChapterEndPage = chapterEndPage;
	}
}
