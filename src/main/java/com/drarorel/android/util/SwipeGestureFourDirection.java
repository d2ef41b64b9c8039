/*
 * Classifies a fling as up, down, left or right by its slope and calls the matching no-argument
 * callback. Movements of 30 pixels or less along the chosen axis produce no call.
 */
package com.drarorel.android.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureFourDirection extends GestureDetector.SimpleOnGestureListener
{
	public static final int SWIPE_MIN_DISTANCE = 30;
	private static final int SWIPE_THRESHOLD_VELOCITY = 0;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final float SWIPE_TAN = 0.5f;
	public static final int INF = 9999;
	
	OnSwipeGestureListener mListener;
	
	public SwipeGestureFourDirection(OnSwipeGestureListener listener)
	{
		mListener = listener;
	}
	
    @Override 
    public boolean onDown(MotionEvent e) 
    {
            return true; 
    }

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		try
		{
			// A zero dx leaves s at INF, so a purely vertical fling is always treated as vertical.
			float s = (float)INF;
			
			if(e1.getX() - e2.getX() != 0)
			{
				s = Math.abs((e1.getY() - e2.getY())/(e1.getX() - e2.getX()));
			}
			
			// A slope above 0.5 means vertical: dx = 20 and dy = -80 give s = 4, and since e1.y -
			// e2.y = 80 exceeds 30, swipeUp is called.
			if (s > SWIPE_TAN)
			{
				if ((e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
				{
					mListener.swipeUp();
				}
				else if ((e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
				{
					mListener.swipeDown();
				}
				
				return false;
			}
			
			if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				mListener.swipeLeft();
			}
			else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{				
				mListener.swipeRight();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Returns false whether or not a callback fired.
		return false;
	}
	
	
	public interface OnSwipeGestureListener
	{
		public void swipeLeft();
		public void swipeRight();
		public void swipeUp();
		public void swipeDown();
	}
}
