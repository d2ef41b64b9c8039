/*
 * Tells a horizontal slide over one row apart from a vertical scroll. dispatchTouchEvent records
 * the down point and the touched row, and flags sliding once a move passes the touch slop
 * horizontally while staying within it vertically. From then on onTouchEvent keeps events from the
 * list and reports each step and the final direction to the sliding listener.
 */
package com.drarorel.android.cajreader.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class MyListView extends ListView{

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private View slidingView;
    private int touchSlop;
    private int touchPosition;
    private int downX;
    private int downY;
    private int lastX;
    private int moveX;
    private int moveY;
    private boolean sliding;
    boolean swipedLeft = false;
    
    /*
     * 
      ACTION_DOWN
      当触屏开始初始，用于标记用户的手指已经到达屏幕的那一刻。无论是触摸屏幕的哪一部分，这个事件一定会被触发。 
      ACTION_UP
      当用户的手指从屏幕上抬起的一刻，该事件被触发。 
      ACTION_MOVE
      当用户的手指在屏幕上滑动的时候(尚未抬起)，会连续的触发该事件。 
     */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        	downX = x;
        	downY = y;
        	lastX = x;
            touchPosition = pointToPosition(downX, downY);
            // Children are indexed from the first visible row: position 12 with 10 first visible
            // gives child 2. A point on no row gives no child, and slidingView is null.
            slidingView = getChildAt(touchPosition - this.getFirstVisiblePosition());
            swipedLeft = false;
            break;
        case MotionEvent.ACTION_MOVE:
            moveX = x;
            moveY = y;
            int dx = moveX - downX;
            int dy = moveY - downY;
            // With a slop of 16, dx 30 and dy 5 start a slide but dy 20 does not. Once set,
            // sliding stays true until the up.
            if (Math.abs(dx) > touchSlop && Math.abs(dy) < touchSlop) {
                sliding = true;
            }
            break;
        case MotionEvent.ACTION_UP:
            break;
        }
        return super.dispatchTouchEvent(event);
	}
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret;
        int action = event.getAction();
        if (sliding) {
            switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (slidingListener != null) {
                    // deltaX is measured from the previous move, not from the down point, so the
                    // listener receives increments.
                    slidingListener.onSlide(slidingView, (int)event.getX() - lastX);
                }
                	// Only the last step's sign counts, so a slide that ends moving left reports
                	// swipedLeft.
                	swipedLeft = ((int)event.getX()-lastX) < 0;
                	lastX = (int) event.getX();
                break;
            case MotionEvent.ACTION_UP:
                sliding = false;
                if (slidingListener != null) {
                    slidingListener.onSlideEnd(slidingView, swipedLeft);
                }
                break;
            }
            ret = true;
        } else ret = super.onTouchEvent(event);
        return ret;
    }

    private SlidingListener slidingListener;

    public void setSlidingListener(SlidingListener listener ) {
        this.slidingListener = listener;
    }

    public interface SlidingListener{

        void onSlide(View view, int deltaX);

        void onSlideEnd(View view, boolean swipedLeft);
    }
}
