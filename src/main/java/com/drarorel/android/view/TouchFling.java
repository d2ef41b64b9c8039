/*
 * Adapts a swipe listener to a Handler by sending one message for each left or right swipe. The
 * message's what is the id given to the constructor, its arg1 is TOUCHFLING_LEFT or
 * TOUCHFLING_RIGHT, and its obj is the SwipeEvent.
 */
package com.drarorel.android.view;

import android.os.Handler;
import android.os.Message;

import com.drarorel.android.util.SwipeEvent;
import com.drarorel.android.util.SwipeGesture;

/**
 * 将左右滑动手势转为消息发送给handler
 */
public class TouchFling implements SwipeGesture.OnSwipeGestureListener {
	public static final int TOUCHFLING_LEFT = 0;
	public static final int TOUCHFLING_RIGHT = 1;

	Handler mHandler;
	int mBackId;

	/**
	 * nBackId becomes msg.what, which lets the handler tell these swipes apart from its other
	 * messages.
	 */
	public TouchFling(Handler handler, int nBackId) {
		mHandler = handler;
		mBackId = nBackId;
	}

	@Override
	public void swipeLeft(SwipeEvent e) {
		Message msg = mHandler.obtainMessage();
		msg.what = mBackId;
		msg.arg1 = TOUCHFLING_LEFT;
		msg.obj = e;
		mHandler.sendMessage(msg);
	}

	@Override
	public void swipeRight(SwipeEvent e) {
		Message msg = mHandler.obtainMessage();
		msg.what = mBackId;
		msg.arg1 = TOUCHFLING_RIGHT;
		msg.obj = e;
		mHandler.sendMessage(msg);
	}

}
