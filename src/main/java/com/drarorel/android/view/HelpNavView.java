/*
 * Draws a row of page-indicator dots near the bottom of the view, spread over a fixed 150 px span
 * centred horizontally, with the current page in red and the others in light grey. setPageCount
 * only stores the count, and the dots are redrawn when setCurPage invalidates the view.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.drarorel.android.agencylibrary.R;

public class HelpNavView extends View {
	private int mCurPage = 0;
	private int mPageCount = 0;
	private int mNavWidth = 150;
	Paint paint = new Paint();
	RectF oval = new RectF();
	int mDotSize;
	public HelpNavView(Context context) {
		super(context);
		initView();
	}
	public HelpNavView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	public HelpNavView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	public void initView() {
		paint.setAntiAlias(true);
		// Half of the dot_size dimension, so mDotSize is the dot radius.
		mDotSize = getResources().getDimensionPixelSize(R.dimen.dot_size)/2;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = this.getWidth();
		int h = this.getHeight();
		int y = h-mDotSize*4;
		int x = (w-mNavWidth)/2+mDotSize;
		paint.setStyle(Paint.Style.FILL);
		// Gap between dot centres: with 4 pages, 150/3 gives 50, so centres sit at x, x+50, x+100
		// and x+150; a single page gives 0 so nothing divides by zero.
		int dx = mPageCount > 1 ? mNavWidth / (mPageCount-1) : 0;
		for (int i=0; i<mPageCount; ++i) {
			oval.set(x-mDotSize, y-mDotSize, x+mDotSize, y+mDotSize);
			if (i!=mCurPage)
				paint.setColor(Color.LTGRAY);
			else
				paint.setColor(Color.RED);
			canvas.drawArc(oval, 0, 360, true, paint);
			x+=dx;
		}
	}
	public void setPageCount(int count) {mPageCount=count;}
	public void setCurPage(int page) {
		mCurPage = page;
		invalidate();
	}
}
