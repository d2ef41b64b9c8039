/*
 * Draws a 2-pixel line through the vertical middle of each rect of the note, in its color. The
 * stroke width is fixed and does not grow with zoom.
 */
package com.drarorel.android.cajreader.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class StrikeThroughObject extends NoteObject {

	public StrikeThroughObject(int type, int color) {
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
			canvas.drawLine(rect.left, rect.centerY(), rect.right, rect.centerY(), paint);
		}

	}

}
