/*
 * Turns a fling into a left or right swipe callback when the movement is mostly horizontal and
 * longer than 30 pixels, passing the raw screen coordinates of both ends to the listener.
 */
package com.drarorel.android.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGesture extends GestureDetector.SimpleOnGestureListener
{
	public static final int SWIPE_MIN_DISTANCE = 30;
	private static final int SWIPE_THRESHOLD_VELOCITY = 0;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final float SWIPE_TAN = 0.5f;
	
	OnSwipeGestureListener mListener;
	
	public SwipeGesture(OnSwipeGestureListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		boolean touch = false;
		
		try
		{
			// Rejects steep flings. With dx = 100 and dy = 40 the slope 0.4 passes, while dy = 60
			// gives 0.6 and the fling is ignored. A zero dx skips this check, but then neither
			// distance branch below can fire.
			if(e1.getX() - e2.getX() != 0 && Math.abs((e1.getY() - e2.getY())/(e1.getX() - e2.getX())) > SWIPE_TAN)
			{
				return false;
			}
			
			if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				mListener.swipeLeft(new SwipeEvent(e1.getRawX(), e1.getRawY(), e2.getRawX(), e2.getRawY()));
				touch = true;
			}
			else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{				
				mListener.swipeRight(new SwipeEvent(e1.getRawX(), e1.getRawY(), e2.getRawX(), e2.getRawY()));
				touch = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return touch;
	}
	
	public interface OnSwipeGestureListener
	{
		public void swipeLeft(SwipeEvent pEvent);
		public void swipeRight(SwipeEvent pEvent);
	}
}
