/*
 * Fills each rect of the note in its color with a MULTIPLY blend, so the page under it stays
 * visible through the tint. It then clears the blend mode, because the same paint is passed on to
 * draw later notes.
 */
package com.drarorel.android.cajreader.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class HighlightObject extends NoteObject {

	public HighlightObject(int type, int color) {
		super(type, color);
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Point offset, float zoom) {
		super.draw(canvas, paint, offset, zoom);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		for (int i = 0; i < rects.size(); i++) {
			Rect rect = PointtoDP(rects.get(i), zoom); 
			rect.offset(offset.x, offset.y);
			canvas.drawRect(rect, paint);
		}
		paint.setXfermode(null);
	}

}
