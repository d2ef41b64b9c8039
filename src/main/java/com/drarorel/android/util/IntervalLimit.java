/*
 * Throttles repeated actions: after startRunAbleCmpLast records a time, isRunAbleCmpLast stays
 * false until 500 ms pass. Before the first start it is always true.
 */
package com.drarorel.android.util;

public class IntervalLimit {
	private long mLastTimeMillis = 0;
	private boolean isStartRunAbleCmpLast = false;

	public void startRunAbleCmpLast() {
		isStartRunAbleCmpLast = true;
		mLastTimeMillis = System.currentTimeMillis();
	}

	public boolean isRunAbleCmpLast() {
		if (isStartRunAbleCmpLast) {
			long nowTimeMillis = System.currentTimeMillis();

			if (nowTimeMillis - mLastTimeMillis >= 500) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
}
