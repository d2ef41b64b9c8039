/*
 * Draws a multi-line highlight note and hit-tests its two drag anchors, using the rectangle list
 * and the PointtoDP scaling inherited from NoteObject. The list must be non-empty: the first
 * rectangle carries the start anchor and the last carries the end anchor.
 */
package com.drarorel.android.cajreader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.drarorel.android.cajreader.note.NoteObject;

public class Highlight extends NoteObject {
	private int anchor;
	
	public Highlight() {
		super(11, Color.argb(0xff, 0x00, 0xb3, 0xff));
	}
	
	/**
	 * Returns 0 for a touch in the anchorHitTestWidth square above and left of the first
	 * rectangle's scaled top-left corner, 1 for the square below and right of the last rectangle's
	 * bottom-right corner, and -1 otherwise. With width 20 and a first rectangle at left 100, top
	 * 50, x 90, y 40 returns 0.
	 */
	public int hitTestAnchor(int hittestx, int hittesty, float scalefactor) {
		Rect lineRect = PointtoDP(rects.get(0), scalefactor);
		Rect r = new Rect();
		r.top = lineRect.top - AppConfig.anchorHitTestWidth;
		r.bottom = lineRect.top;
		r.left = lineRect.left - AppConfig.anchorHitTestWidth;
		r.right = lineRect.left;
		if(r.contains(hittestx, hittesty)){ //点选左上锚点
			return 0;
		}
		else {
			// With one rectangle, both anchors come from that same rectangle.
			if(rects.size() > 1) lineRect = PointtoDP(rects.get(rects.size() - 1), scalefactor);
			r.bottom = lineRect.bottom + AppConfig.anchorHitTestWidth;
			r.top = lineRect.bottom;
			r.right = lineRect.right + AppConfig.anchorHitTestWidth;
			r.left = lineRect.right;
			if(r.contains(hittestx, hittesty)){ //点选右下锚点
				return 1;
			}
		}
		return -1; //未点选锚点
	}
	
	/**
	 * This and getEndPoint return unscaled coordinates, not the screen values used for drawing.
	 */
	public Point getStartPoint(){
		return new Point(rects.get(0).left, rects.get(0).top);
	}
	
	public void setAnchor(int anchor)
	{
		this.anchor = anchor;
	}
	
	public Point getEndPoint(){
		return new Point(rects.get(rects.size() - 1).right, rects.get(rects.size() - 1).bottom);
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint, Point scroll, float scalefactor) {
		super.draw(canvas, paint, scroll, scalefactor);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// MULTIPLY darkens the page beneath by the fill colour, so the text still shows through.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		for (int i = 0; i < rects.size(); i++) {
			Rect r = PointtoDP(rects.get(i), scalefactor);
			r.offset(scroll.x, scroll.y);
			canvas.drawRect(r, paint);
		}
		// Clearing the mode stops the anchor shapes from being multiplied as well.
		paint.setXfermode(null);
		
		//画起点锚点
		Rect r = PointtoDP(rects.get(0), scalefactor);
		r.offset(scroll.x, scroll.y);
		paint.setColor(Color.argb(255, 0, 128, 255));
		int width = AppConfig.anchorWidth / 2;
		// Each anchor is a filled circle of radius width - 2, a ring of radius width, and a line
		// along the rectangle's edge 3 px outside it.
		canvas.drawCircle(r.left - 3, r.top - width, width - 2, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawCircle(r.left - 3, r.top - width, width, paint);
		paint.setStrokeWidth(2);
		canvas.drawLine(r.left - 3, r.top, r.left - 3, r.bottom, paint);
		
		//画终点锚点
		if(rects.size() > 1){
			r = PointtoDP(rects.get(rects.size() - 1), scalefactor);
			r.offset(scroll.x, scroll.y);
		}
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(r.right + 3, r.bottom + width, width - 2, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawCircle(r.right + 3, r.bottom + width, width, paint);
		paint.setStrokeWidth(2);
		canvas.drawLine(r.right + 3, r.top, r.right + 3, r.bottom, paint);
	}
}
