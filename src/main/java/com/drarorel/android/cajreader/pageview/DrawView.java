/*
 * Lets the user drag out a rectangle and reports it. A touch down records the start corner, moves
 * update the live corner and redraw a blue outline, and lifting the finger or leaving the view
 * ends the drag. A rectangle with non-zero width and height goes to PageRender.SendMessage with
 * the target given at construction.
 */
package com.drarorel.android.cajreader.pageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drarorel.android.cajreader.PageRender;

import java.util.Vector;

public class DrawView extends View {

	private int viewWidth, viewHeight;
	private Paint strokePaint;
	
 
	public DrawView(Context context, AttributeSet attrs) {
		super(context);
		
		strokePaint = new Paint(Paint.DITHER_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1.0f);
		strokePaint.setColor(Color.BLUE);
		strokePaint.setAntiAlias(true);

		setSize(500, 500);
	}

	public void setSize(int viewWidth, int viewHeight)
	{
	}
	
	public DrawView(Context context, int width, int height, int target) {
		super(context);
		
		this.target = target;
		viewWidth = width;
		viewHeight = height;

		strokePaint = new Paint(Paint.DITHER_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1.0f);
		strokePaint.setColor(Color.BLUE);
		strokePaint.setAntiAlias(true);

		dragState=0;
	}

	private int downX, downY;
	private int lastX, lastY;
	private int upX, upY;
	/**
	 * 0 means idle, 1 a touch down with no move yet, and 2 at least one move inside the bounds; a
	 * lift reports a selection only in state 2.
	 */
	private int dragState;
	private int target;
	
	private void notifySelection()
	{
		dragState = 0;
		// only a selection with non-zero width and height is reported
		if(downX == upX || downY == upY) return;
		else{
			Vector v = new Vector(); 
			v.add(downX); v.add(downY); v.add(upX); v.add(upY);
			PageRender.SendMessage(target, 0, 0 ,v);
		}
	}
	
	public void eraseLast()
	{
		invalidate();
		dragState = 0;
	}
	
	public int getX1()
	{
		return downX;
	}
	
	public int getX2()
	{
		return upX;
	}
	
	public int getY1()
	{
		return downY;
	}
	
	public int getY2()
	{
		return upY;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Rect r = new Rect();
		
		r.set(downX, downY, lastX, lastY);
		// Sorting swaps corners so a drag up or to the left still draws; down (100,80) with last
		// (40,20) becomes left 40, top 20, right 100, bottom 80.
		r.sort();

		if(!r.isEmpty()){
			canvas.drawRect(r, strokePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) 
		{
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			downY = (int) event.getY();
			lastX = (int) event.getX();
			lastY = (int) event.getY();

			dragState = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			if(dragState == 0) break;
			int xx = (int) event.getX();
			int yy = (int) event.getY();
			
			// Leaving the view ends the drag at the last in-bounds point. notifySelection resets
			// dragState, so later moves are ignored until the next down.
			if(xx < 0 || yy < 0 || xx >= viewWidth || yy >= viewHeight) {
				upX = lastX;
				upY = lastY;
				notifySelection();
				break;
			}
			
			lastX = (int) event.getX();
			lastY = (int) event.getY();
			
			invalidate();
			dragState = 2;
			break;
		case MotionEvent.ACTION_UP:
			if (dragState == 2) {
				upX = (int) event.getX();
				upY = (int) event.getY();
				
				if(upX == downX || upY == downY) {
					eraseLast();
					break;
				}
					
				notifySelection();
			}
			break;
		}
		return true;
	}

}
