/*
 * Routes touches for the page area: each intercepted event first feeds a horizontal swipe check,
 * then goes to the page view, and only events the page view declines are used for pinch zoom. Zoom
 * reaches the page view as the ratio between consecutive finger spans rather than as the
 * detector's cumulative factor.
 */
package com.drarorel.android.cajreader.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

import com.drarorel.android.cajreader.PageRender;

/**
 * Sends every touch to pageView first. It also treats two-finger gestures as pinch zoom and reports
 * horizontal swipes to mListener.
 */
public class MyLinearLayout extends LinearLayout {
	static public String TAG = "MyLinearLayout";
	public ScaleGestureDetector scaleGestureDetector;
	public PageRender.MyView pageView;
	private float touchDownX, touchCurrentX;
	
	ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
		
		// previousSpan is seeded by onScaleBegin, so the first onScale ratio starts near 1.
		private float previousSpan, currentSpan;
		
		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
			currentSpan = scaleGestureDetector.getCurrentSpan();
			// Spans of 200 then 220 pixels give 1.1; the page view gets step factors whose product
			// is the total zoom.
			float scaleFactor = currentSpan / previousSpan;
			
			Log.d(TAG, "onScale " + scaleFactor);
			
			pageView.onScale(scaleFactor);
			
			// Storing the span after use keeps each factor relative to the previous step, not to
			// the gesture start.
			previousSpan = currentSpan;
			
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
			Log.d(TAG, "onScaleBegin " + scaleGestureDetector.getScaleFactor());
			
			previousSpan = currentSpan = scaleGestureDetector.getCurrentSpan();
			
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
			Log.d(TAG, "onScaleEnd " + scaleGestureDetector.getScaleFactor());
		}
	};
    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initDetector(context);
    }
    public MyLinearLayout(Context context) {
        super(context);
        initDetector(context);
    }
    
	private void initDetector(Context context) {
		scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		Log.d(TAG, "onInterceptTouchEvent " + motionEvent.getAction() + " Pointer=" + motionEvent.getPointerCount());
		
		// Swipe detection sees every intercepted event, whether or not pageView consumes it, and its
		// result is ignored.
		detectSwipe(motionEvent);
		// pageView must be set before the first touch arrives.
		if(pageView.touchEvent(motionEvent)) return true;
		
		int action = (motionEvent.getAction() & MotionEvent.ACTION_MASK);
        // Only two-finger down, pointer down and move events are taken over. Returning true here
        // makes the layout intercept the gesture, so children get a cancel and later events come
        // straight to onTouchEvent.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) && motionEvent.getPointerCount() == 2) {
    		return onTouchEvent(motionEvent);
        } else
        	return super.onInterceptTouchEvent(motionEvent);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		Log.d(TAG, "onTouchEvent " + motionEvent.getAction());
		// The page view gets first refusal here too; the scale detector sees only what it does not
		// consume.
		if(pageView.touchEvent(motionEvent)) return true;
		scaleGestureDetector.onTouchEvent(motionEvent);
		return true;
	}
	
    public interface SwipeListener
    {
        public void onSwipeRight();
        public void onSwipeLeft();
    }
    
    public boolean detectSwipe(MotionEvent touchevent)
    {
        boolean handled = true;
        // The action is compared unmasked, so pointer down and up actions, which carry a pointer
        // index, fall to the default branch.
        switch (touchevent.getAction())
        {
                case MotionEvent.ACTION_DOWN:
                {
                        touchDownX = touchevent.getX();
                        break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                        touchCurrentX = touchevent.getX();
                        // Every move more than 20 pixels from the down point fires, so one drag
                        // can notify the listener many times. Moving right calls onSwipeLeft: down
                        // at 100 and a move to 150 give a difference of -50.
                        if (Math.abs(touchDownX-touchCurrentX) > 20)
                        {
                                if (touchDownX-touchCurrentX < 0)
                                {
                                        if (mListener != null)
                                                mListener.onSwipeLeft();
                                }
                                if (touchDownX-touchCurrentX > 0)
                                {
                                        if (mListener != null)
                                                mListener.onSwipeRight();
                                }
                        }
                        else
                        {
                                // consider as something else - a screen tap for example
                        	Log.i(TAG,"Swipe was only " + Math.abs(touchDownX-touchCurrentX) + " long, need at least 20");
                        	handled = false;
                        }
                        break;
                }
                default:
                        handled = false;
                        break;
        }
        return handled;
    }
    
    /**
     * While null, swipes are detected and logged but not reported.
     */
    public SwipeListener mListener = null;
}
