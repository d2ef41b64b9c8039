/*
 * Draws a 2-pixel line along the bottom edge of each rect of the note, in its color, after mapping
 * the rect with the zoom and shifting it by the view offset. The width does not scale with zoom.
 */
package com.drarorel.android.cajreader.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class UnderlineObject extends NoteObject {

	public UnderlineObject(int type, int color) {
		super(type, color);
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Point offset, float zoom) {
		super.draw(canvas, paint, offset, zoom);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		for (int i = 0; i < rects.size(); i++) {
			Rect rect = PointtoDP(rects.get(i), zoom); 
			rect.offset(offset.x, offset.y);
			canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
		}

	}

}
