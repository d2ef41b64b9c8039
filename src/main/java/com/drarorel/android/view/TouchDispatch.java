/*
 * Recognises horizontal swipes on screens that are not large and posts FLING_MSG to
 * MainActivity.msHandler, with the direction in arg1. A swipe must exceed MIN_DISTANCE
 * horizontally and be more than twice its vertical movement. More than MIN_DISTANCE_TIME must also
 * have passed since the last page turn was sent, and both thresholds are scaled by the screen
 * scale. LITTLE_VIEW sends on move and BIG_VIEW sends on up, while bResult carries a recognised
 * move into the up. A view whose tag is Boolean true skips one turn and has its tag cleared.
 */
package com.drarorel.android.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.drarorel.android.agencylibrary.Common;
import com.drarorel.android.agencylibrary.MainActivity;

/**
 * 
 * @Description 处理touch事件，在非大屏设备上识别水平滑动并发送翻页消息：
 *              大阅读器在抬起时翻页，小阅读器在移动时翻页
 */
public class TouchDispatch implements View.OnTouchListener {
	public static final int BIG_VIEW = 0;
	public static final int LITTLE_VIEW = 1;

	// 处理标识
	private int mTouchStatus = 0;
	// 开始触屏点
	private int mTouchFirstX, mTouchFirstY;
	/**
	 * This holds the time of the last page turn sent; it starts at zero, so the first swipe passes
	 * the time check.
	 */
	private long mTimeMilles = 0;

	/**
	 * These are base values that the constructor multiplies by the scale and casts back to int;
	 * for example, a scale of 1.5 gives 45 and 900.
	 */
	private int MIN_DISTANCE = 30;
	private int MIN_DISTANCE_TIME = 600;

	Handler mHandler;
	private boolean bResult = false;

	// 标识
	private int mType = BIG_VIEW;

	public TouchDispatch() {
		super();

		MIN_DISTANCE *= Common.GetScreenInfomation().getScale();
		MIN_DISTANCE_TIME *= Common.GetScreenInfomation().getScale();
	}

	public void setType(int n) {
		mType = n;
	}

	/**
	 * For example, dx 50 and dy 20 pass because 50 is greater than 40, while dy 30 fails.
	 */
	final float TAN = 2f; 

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (Common.GetScreenInfomation().isLarge()) {
			// Returning false leaves events unconsumed, so there are never page turns on large
			// screens.
			return false;
		}
		boolean bConsumed = false;

		float xd = 0;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.d("move", "touch listener down" + event.getX() + ":" + event.getY() + ":" + mType);
			mTouchFirstX = (int)event.getX();
			mTouchFirstY = (int)event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d("move", "touch listener move" + event.getX() + ":" + event.getY() + ":" + mType);
			xd = Math.abs(event.getX() - mTouchFirstX);
			if (xd > MIN_DISTANCE && xd > (Math.abs(event.getY() - mTouchFirstY) * TAN)) {
				// This time gate stops one long drag, which produces many move events, from
				// turning several pages.
				if (System.currentTimeMillis() - mTimeMilles > MIN_DISTANCE_TIME) {
					bResult = true;
					if (mType == LITTLE_VIEW) {
						if (v != null) {
							// 标记为true的View本次不翻页，并清除标记
							Object obj = v.getTag();
							// Any non-null tag on the view must be a Boolean, or the cast throws.
							if (obj != null && (Boolean)obj) {
								v.setTag(false);
								// The break leaves bResult true, so the following up is still
								// treated as a swipe, and the tag check there clears nothing more.
								break;
							}
						}

						mTimeMilles = System.currentTimeMillis();

						mHandler = MainActivity.msHandler;
						Message msg = mHandler.obtainMessage();
						msg.what = MainActivity.FLING_MSG;

						// A negative dx means the finger moved left.
						if ((event.getX() - mTouchFirstX) < 0) {
							msg.arg1 = TouchFling.TOUCHFLING_LEFT;
						} else {
							msg.arg1 = TouchFling.TOUCHFLING_RIGHT;
						}

						mHandler.sendMessage(msg);

					}
				} else {
					bResult = false;
				}
			} else {
				bResult = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			xd = Math.abs(event.getX() - mTouchFirstX);
			// The up counts as a swipe either when a move already recognised one or when it passes
			// the angle and time tests itself; the distance minimum is not checked on this path.
			if (bResult || ( xd> (Math.abs(event.getY() - mTouchFirstY) * TAN)
				 && (System.currentTimeMillis() - mTimeMilles > MIN_DISTANCE_TIME))) {
				bResult = false;
				if (mType == BIG_VIEW) {
					if (v != null) {
						// 标记为true的View本次不翻页，并清除标记
						Object obj = v.getTag();
						if (obj != null && (Boolean)obj) {
							v.setTag(false);
							break;
						}
					}

					mTimeMilles = System.currentTimeMillis();

					mHandler = MainActivity.msHandler;
					Message msg = mHandler.obtainMessage();
					msg.what = MainActivity.FLING_MSG;

					if ((event.getX() - mTouchFirstX) < 0) {
						msg.arg1 = TouchFling.TOUCHFLING_LEFT;
					} else {
						msg.arg1 = TouchFling.TOUCHFLING_RIGHT;
					}

					mHandler.sendMessage(msg);

				}
				// This is reached only when no tag skipped the turn; BIG_VIEW then consumes the
				// up, while LITTLE_VIEW passes it on.
				if (mType == BIG_VIEW) {
					bConsumed = true;
				} else {
					bConsumed = false;
				}
			}
			break;
		default:
			break;
		}
		// Down and move events always return false, so the view still receives them.
		return bConsumed;
	}
}
