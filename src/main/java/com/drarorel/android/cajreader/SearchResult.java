/*
 * One search hit: its page, a text snippet that SearchResultAdapter2 expects to be marked with <H>
 * and </H>, and the rectangles covering the match.
 */
package com.drarorel.android.cajreader;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class SearchResult{
	public int page;
	public String text;
	public List<Rect> rects = new ArrayList<Rect>();
	
	public SearchResult(int page, String text){
		this.page = page;
		this.text = text;
	}
	
	/**
	 * Union of all rects; an empty list gives an all-zero Rect.
	 */
	public Rect getBounds()
	{
		Rect rect = new Rect();
		if (rects.size() > 0) {
			for (int j = 0; j < rects.size(); j++) {
				Rect r = rects.get(j);
				if (j == 0)
					rect.set(r);
				else
					rect.union(r);
			}
		}
		return rect;
	}
	
	public void addRect(int left, int top, int right, int bottom){
		Rect r = new Rect(left, top, right, bottom);
		rects.add(r);
	}
}
