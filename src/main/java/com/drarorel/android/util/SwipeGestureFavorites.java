/*
 * Turns horizontal flings from a gesture detector into left or right swipes and sends them to one
 * of two receivers. onFling uses the swipe listener, with distance, speed and vertical drift
 * limits, when document tree switching is enabled and the fling's midpoint lies right of the
 * boundary, or when the screen is large. Otherwise, and only on screens that are not large, it
 * uses the TouchFling receiver with a slope limit. Every path returns false, and exceptions are
 * printed rather than thrown.
 */
package com.drarorel.android.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.drarorel.android.agencylibrary.Common;
import com.drarorel.android.view.TouchFling;

public class SwipeGestureFavorites extends GestureDetector.SimpleOnGestureListener 
{	
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MAX_OFF_PATH = 250;

	OnSwipeGestureListener mListener;
	TouchFling mLeftListener;
	
	private int mBoundryX;
	
	boolean LocalDocClassTransfer;
	
	public SwipeGestureFavorites(OnSwipeGestureListener listener,TouchFling leftlistener,int boundryX)
	{
		this.mListener = listener;
		this.mLeftListener = leftlistener;
		this.mBoundryX=boundryX;
		this.LocalDocClassTransfer=true;
	}
	
	
	/**
	 * 设置边界横坐标
	 * @param aX int
	 */
	public void setBoundryX(int aX)
	{
		this.mBoundryX=aX;
	}
	
	/**
	 * 设置本地文档文件树切换响应
	 * @param aEnable boolean
	 */
	public void setLocalDocClassTransferEnabled(boolean aEnable)
	{
		this.LocalDocClassTransfer=aEnable;
	}


	@Override 
	public boolean onDown(MotionEvent e) 
	{
		// Returning true claims the down event, which GestureDetector needs before it will report
		// a later fling.
		return true; 
	}
	
	
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		
		try
		{			
			// A sum above twice the boundary means the midpoint of start and end x lies right of
			// it; with boundary 300, a fling from 500 to 200 sums to 700, which is over 600.
			if(this.LocalDocClassTransfer && (e1.getX()+e2.getX()>this.mBoundryX*2 || Common.GetScreenInfomation().isLarge()))
			{
				// Vertical drift over 250 pixels ends handling without any callback.
				if (Math.abs(e1.getY()-e2.getY())>SWIPE_MAX_OFF_PATH)
				{
					return false;
				}
				
				
				if( Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY )
				{
					// A fling from 500 to 200 covers 300, which is over 120, so it counts as a
					// left swipe.
					if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE)
					{
						this.mListener.swipeLeft(new SwipeEvent(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
					}
					else if ((e2.getX()-e1.getX()) > SWIPE_MIN_DISTANCE)
					{				
						this.mListener.swipeRight(new SwipeEvent(e1.getX(), e1.getY(), e2.getX(), e2.getY()));						
					}
				}		
			}
			else
			{
                if (!Common.GetScreenInfomation().isLarge())
                {
                	// The nonzero horizontal delta guards the slope division, and flings steeper
                	// than the SwipeGesture slope limit are ignored.
                	if(e1.getX()-e2.getX()!=0 && !(Math.abs((e1.getY()-e2.getY())/(e1.getX()-e2.getX()))>SwipeGesture.SWIPE_TAN))
                	{                    
                    	if (e1.getX()-e2.getX()>SwipeGesture.SWIPE_MIN_DISTANCE)
                    	{
                        	this.mLeftListener.swipeLeft(new SwipeEvent(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
                    	}
                    	else if((e2.getX()-e1.getX())>SwipeGesture.SWIPE_MIN_DISTANCE)
                    	{
                        	this.mLeftListener.swipeRight(new SwipeEvent(e1.getX(), e1.getY(), e2.getX(), e2.getY()));						
                    	}
                	}
                }
                
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	
	
	public interface OnSwipeGestureListener
	{
		public void swipeLeft(SwipeEvent pEvent);
		public void swipeRight(SwipeEvent pEvent);
	}
}
