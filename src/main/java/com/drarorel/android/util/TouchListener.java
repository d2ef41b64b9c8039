/*
 * Recognizes horizontal swipes and, optionally, a long press from raw touch events on a view. A
 * down records the start point and resets mBackType. Later moves fix a direction once a scaled
 * distance is passed. In TYPE_LONG_CLICK mode, a timer started on down posts a long-click message
 * through mHandler if no direction has been chosen after one second.
 */
package com.drarorel.android.util;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.drarorel.android.agencylibrary.Common;

import java.util.Timer;
import java.util.TimerTask;

public class TouchListener implements View.OnTouchListener
{	
	public static final int NULL = 0;

	public static final int LEFT = 1;

	public static final int RIGHT = 2;

	public static final int UP = 3;

	public static final int DOWN = 4;

	public static final int LONG_CLICK = 5;

	public static final int TYPE_NORMAL = 0;

	public static final int TYPE_LONG_CLICK = 1;

	private int mTouchFirstX;

	private int mTouchFirstY;

	private int mTouchStatus = 0;
	private int MIN_DISTANCE = 60;
	private int MIN_DISTANCE_TIME = 600;
	private int mBackType;
	
	private int mType = 0;

	OnSwipeGestureListener mListener;

	public TouchListener(OnSwipeGestureListener listener)
	{
		mListener = listener;
		initial();
	}
	
	public TouchListener(OnSwipeGestureListener listener, int type)
	{
		mListener = listener;
		mType = type;
		initial();
	}

	private void initial()
	{
		// Scales the 60-pixel threshold by the screen scale, so a scale of 2 gives 120 pixels.
		MIN_DISTANCE *= Common.GetScreenInfomation().getScale();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mTouchFirstX = (int) event.getX();
			mTouchFirstY = (int) event.getY();
			mBackType = NULL;
			
			if (mType == TYPE_LONG_CLICK)
			{
				mView = v;
				mTimer = new Timer(true);
				mTask = new TaskLongClick();
				// The first run comes after LONG_CLICK_INTERVAL, and the task cancels the timer
				// after that run, so the long press fires at most once per down.
				mTimer.schedule(mTask, LONG_CLICK_INTERVAL, LONG_CLICK_INTERVAL);
			}
			break;
		case MotionEvent.ACTION_UP:
			stopTimer();
			// Consuming the up after LEFT, RIGHT or LONG_CLICK keeps it from also being handled as
			// a click. Vertical or no movement lets it through.
			if (mBackType != NULL && mBackType != UP && mBackType != DOWN)
			{
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float xd = Math.abs(event.getX() - mTouchFirstX);
			float yd = Math.abs(event.getY() - mTouchFirstY);
			if (!(xd > MIN_DISTANCE || yd > MIN_DISTANCE))
			{
				break;
			}
			
			// Only the first horizontal-dominant move past the threshold fires, because mBackType
			// then stops being NULL. Once UP or DOWN is set, later horizontal moves no longer
			// fire.
			if (xd > yd && mBackType == NULL)
			{
				if (event.getX() - mTouchFirstX < 0.0f)
				{
					mBackType = LEFT;
					mListener.swipeLeft(xd);					
				}
				else
				{
					mBackType = RIGHT;
					mListener.swipeRight(xd);					
				}
				mListener.touchUp(mBackType, xd, yd);
				return true;
			}
			if (xd < yd)
			{
				if (mBackType == UP || mBackType == DOWN || mBackType == NULL)
				{
					if (event.getY() - mTouchFirstY < 0.0f)
					{
						mBackType = UP;
					}
					else
					{
						mBackType = DOWN;
					}
					
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mListener.touchUp(NULL, 0.0f, 0.0f);
			stopTimer();
			break;
		}

		return false;
	}
	
	
	
	/**
	 * 长按计时器
	 */
	Timer	mTimer	= null;
	/**
	 * 长按任务
	 */
	TaskLongClick mTask = null;
	
	final int LONG_CLICK_INTERVAL = 1000;
	
	/**
	 * 首次按下的视图
	 */
	View mView;
	
	final float TAN = 1.0f;

	private void stopTimer()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
		}
	}
	
	private final int LONG_CLICK_MSG = 0;
	
	/**
	 * 用Handler处理定时器触发的长按事件
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// mHandler was built with the no-argument constructor, so it delivers on the looper of
			// the thread that created this listener, and onLongClick runs there rather than on the
			// timer thread.
			switch (msg.what)
			{
			case LONG_CLICK_MSG:
				mBackType = LONG_CLICK;
				if (mView != null)
				{
					mListener.onLongClick(mView);
				}

				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 长按计时器任务
	 */
	private class TaskLongClick extends TimerTask
	{
		@Override
		public void run()
		{
			// Skipped once a direction was chosen, so moving the finger far enough cancels the
			// long press.
			if (mBackType == NULL)
			{
				Message message = new Message();
				message.what = LONG_CLICK_MSG;
				mHandler.sendMessage(message);
			}

			mTimer.cancel();
			mTimer = null;
		}
	}
	
	

	public interface OnSwipeGestureListener
	{
		public void swipeUp(float distance);

		public void swipeDown(float distance);

		public void swipeRight(float distance);

		public void swipeLeft(float distance);

		public void touchUp(int type, float distanceX, float distanceY);
		
		public void onLongClick(View view);
	}
}
