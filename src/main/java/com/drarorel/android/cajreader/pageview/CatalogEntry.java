/*
 * Plain holder for one catalog entry: a title, a nesting level and page position fields.
 */
package com.drarorel.android.cajreader.pageview;

public class CatalogEntry {
	public String title;
	public int level;
	public int pageCount;
	public int pageIndex;
	public int pageOffset;
}
