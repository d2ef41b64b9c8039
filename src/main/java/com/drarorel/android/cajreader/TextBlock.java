/*
 * Plain holder for a text string, an index and its rectangles.
 */
package com.drarorel.android.cajreader;

import android.graphics.Rect;

import java.util.ArrayList;

public class TextBlock {
	public String text;  	
	public int index;
	public ArrayList<Rect> rects;
	
}
