/*
 * Keeps one page's note objects in a list in insertion order and runs lookups and drawing over it.
 * drawAll paints in list order, so later notes cover earlier ones. findAt returns the first,
 * earliest-added note whose hitTest accepts the point.
 */
package com.drarorel.android.cajreader.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class NoteLayer {
	int pageIndex;
	
	List<NoteObject> objects = new ArrayList<NoteObject>();
	
	public NoteLayer(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	public NoteObject findByType(int type, int from) {
		// A start index past the end returns null; an index equal to the size simply finds
		// nothing.
		if (objects.size() < from)
			return null;
		
		for (int i = from; i < objects.size(); i++) {
			NoteObject note = objects.get(i);
			if (note.type == type) {
				return note;
			}
		}
		
		return null;
	}

	public NoteObject findAt(Point pt) {
		for (int i = 0; i < objects.size(); i++) {
			NoteObject note = objects.get(i);
			if (note.hitTest(pt))
				return note;
		}
		
		return null;
	}
	
	public void drawAll(Canvas canvas, Paint paint, Point offset, float zoom)
	{
		for (int i = 0; i < objects.size(); i++) {
			NoteObject note = objects.get(i);
			note.draw(canvas, paint, offset, zoom);
		}
	}
	
	public void add(NoteObject note) {
		objects.add(note);
	}
	
	public void remove(NoteObject note) {
		objects.remove(note);
	}
}
