/*
 * Draws one document page inside a frame. setViewPages sets the page and its rectangles,
 * layoutView places the view and may start a spinner timer, and onDraw asks the page view for the
 * page image at the page's scale. Until an image is ready a white area with a spinner frame is
 * shown; once it is, the timer stops and the bitmap is drawn with the page's notes and text
 * selection on top.
 */
package com.drarorel.android.cajreader.pageview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarorel.android.cajreader.PageRender;
import com.drarorel.android.cajreader.PixmapObject;
import com.drarorel.android.cajreader.R;
import com.drarorel.android.cajreader.note.NoteObject;
import com.drarorel.android.cajreader.note.NoteLayer;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class TiledView extends View {
	
	PageRender.MyView pageView;
	Paint paint = new Paint();
	PageDrawInfo topPage = null;
	PageDrawInfo pendingPage = null;
	
	Rect pageRect = new Rect();
	Rect loadingRect = new Rect();
	
	/**
	 * Spinner frames are decoded once and shared by all instances.
	 */
	static Bitmap[] loadingFrames = null;
	/**
	 * Running spinner timers across all instances; layoutView starts no new one while three or
	 * more run.
	 */
	static int activeTimers = 0;
	Bitmap cachedBitmap = null;
	int loadingFrame = 0;
	
	/**
	 * Timer ticks run off the UI thread, so they post message 0 here and invalidate runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				invalidate();
			}
			super.handleMessage(msg);
		};
	};
	
	Timer loadingTimer = null;
	
	public TiledView(Context context) {
		super(context);
	}
	
	public TiledView(Context context, PageRender.MyView pageView)
	{
		super(context);
		
		this.pageView = pageView;
		this.setBackgroundResource(R.drawable.view_frame);
		
		Resources r = getResources();
		paint.setAntiAlias(true);
		if (loadingFrames == null) {
			loadingFrames = new Bitmap[12];
			
			loadingFrames[0] = BitmapFactory.decodeResource(r, R.drawable.blue_loading0);
			loadingFrames[1] = BitmapFactory.decodeResource(r, R.drawable.blue_loading1);
			loadingFrames[2] = BitmapFactory.decodeResource(r, R.drawable.blue_loading2);
			loadingFrames[3] = BitmapFactory.decodeResource(r, R.drawable.blue_loading3);
			loadingFrames[4] = BitmapFactory.decodeResource(r, R.drawable.blue_loading4);
			loadingFrames[5] = BitmapFactory.decodeResource(r, R.drawable.blue_loading5);
			loadingFrames[6] = BitmapFactory.decodeResource(r, R.drawable.blue_loading6);
			loadingFrames[7] = BitmapFactory.decodeResource(r, R.drawable.blue_loading7);
			loadingFrames[8] = BitmapFactory.decodeResource(r, R.drawable.blue_loading8);
			loadingFrames[9] = BitmapFactory.decodeResource(r, R.drawable.blue_loading9);
			loadingFrames[10] = BitmapFactory.decodeResource(r, R.drawable.blue_loading10);
			loadingFrames[11] = BitmapFactory.decodeResource(r, R.drawable.blue_loading11);
		}
		loadingPadding = r.getDimensionPixelSize(R.dimen.icon_size) / 2;
	}
	
	private void drawPage(Bitmap bitmap, Canvas canvas) {
		// The first real draw stops the spinner and frees its place in activeTimers.
		if (loadingTimer != null) {
			activeTimers--;
			loadingTimer.cancel();
			loadingTimer = null;
		}
		
		canvas.drawBitmap(bitmap, null, pageRect, paint);
		
		NoteLayer pageNotes = pageView.getPageObjects(topPage.pageNumber, false);
		if (pageNotes != null)
			pageNotes.drawAll(canvas, paint, topPage.offset, topPage.scale * pageView.getDeviceDPI());
		
		NoteObject selection = pageView.getSelectTextObject(topPage.pageNumber);
		if(selection != null) selection.draw(canvas, paint, topPage.offset, topPage.scale * pageView.getDeviceDPI());
	}
	
	public void close() {
		if (loadingTimer != null) {
			activeTimers--;
			loadingTimer.cancel();
			loadingTimer = null;
			cachedBitmap = null;
		}
	}
	
	public int getTopPage()
	{
		return topPage.pageNumber;
	}
	
	public PageDrawInfo getTopPageObject()
	{
		return topPage;
	}
	
	private int loadingPadding;
	
	public void layoutView(int left, int top, int right, int bottom) {
		loadingFrame = 0;

		// The view extends 5 pixels past each side for the frame; setViewPages moves the page
		// offset by the same 5.
		layout(left-5, top-5, right+5, bottom+5);
		this.setVisibility(View.VISIBLE);
		
		if (loadingTimer == null && activeTimers < 3) {
			activeTimers++;
			loadingTimer = new Timer();
			// Frames advance every 200 ms after a one-second delay, so the 12-frame cycle takes
			// 2.4 seconds and frame 0 shows first.
			loadingTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					loadingFrame = (loadingFrame + 1) % 12;

					handler.sendEmptyMessage(0);
				}
			}, 1000, 200);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (topPage == null)
			return;
		
		PixmapObject pageObject = pageView.getPageImage(topPage.pageNumber, topPage.scale, 1);
		Bitmap frame;
		if (pageObject == null || pageObject.getBitmap() == null) {
			
			// clear the background
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFFFFFFF);
			// The fill leaves the 5 pixel frame border uncovered.
			canvas.drawRect(5, 5, this.getWidth()-5, this.getHeight()-5, paint);
			
			// draw the loading frames
			frame=loadingFrames[loadingFrame];
			canvas.drawBitmap(frame, null, loadingRect, paint);
		}
		else
			drawPage(pageObject.getBitmap(), canvas);
	}
	
	public void setViewPages(PageDrawInfo top, PageDrawInfo pending) {

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int statusBarHeight = 0;
		try {
			// The status bar height is read by reflection; on any failure it stays 0 and the full
			// display height is used.
			Class<?> c = Class.forName("com.android.internal.R$dimen");  
	        Object obj = c.newInstance();  
	        Field field = c.getField("status_bar_height");  
	        int  x = Integer.parseInt(field.get(obj).toString());  
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}  
		int contentHeight = dm.heightPixels-statusBarHeight;
		int contentWidth = dm.widthPixels;
		
		topPage = top;
		pendingPage = pending;
		
		if (topPage != null) {
			// The caller's offset is changed in place, so passing the same object again moves it
			// another 5 pixels.
			topPage.offset.x += 5;
			topPage.offset.y += 5;
			pageRect.set(topPage.offset.x, topPage.offset.y, topPage.offset.x + topPage.width, topPage.offset.y + topPage.height);
			
			int centerWidth = Math.min(contentWidth, topPage.width);
			int centerHeight = Math.min(contentHeight, topPage.height);
			// The capped sizes act as right and bottom here; offset (5,5) with 720 by 1200 gives
			// centre (362,602), and the next line puts a square reaching loadingPadding from that
			// centre in each direction.
			loadingRect.set(topPage.offset.x, topPage.offset.y, centerWidth, centerHeight);
			loadingRect.set(loadingRect.centerX()-loadingPadding, loadingRect.centerY()-loadingPadding, loadingRect.centerX()+loadingPadding, loadingRect.centerY()+loadingPadding);
		}
	}
}
