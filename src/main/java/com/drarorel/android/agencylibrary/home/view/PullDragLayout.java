/*
 * A FrameLayout whose second child slides vertically over its first, with the lower child's top
 * kept between 0 and the first child's height, driven by a ViewDragHelper. onInterceptTouchEvent
 * weighs the drag direction, the current status and the scroll position of the list with id
 * home_list, then passes events to the helper. Both finger drags and the settle animations started
 * by open and close end in onViewPositionChanged. That callback clamps the lower child, recomputes
 * the status from the drag fraction and scales and shifts the upper child. computeScroll advances
 * each animation frame by frame. onFinishInflate must run before onSizeChanged, which sets the
 * range and places the lower child.
 */
package com.drarorel.android.agencylibrary.home.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.drarorel.android.agencylibrary.R;
import com.nineoldandroids.view.ViewHelper;

public class PullDragLayout extends FrameLayout {

	private int width;
	private int height;
	/**
	 * Drag range in pixels, taken from the first child's measured height; also the largest top the
	 * lower child may have.
	 */
	public int mRange;
	public static final int Close = 1;
	public static final int Draging = 2;
	public static final int Open = 3;
	/**
	 * Holds Close, Draging or Open; recomputed on every position change and forced to Close in
	 * computeScroll when the lower child's top is 0.
	 */
	private int status = Close;
	
	/**
	 * Last touch point seen while intercepting; moves that fall through overwrite it, so later
	 * moves compare against the previous move and not the down point.
	 */
	private int downY;
	private int downX;

	ViewDragHelper.Callback cb = new ViewDragHelper.Callback() {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return true;
		}
		@Override
		public int getViewVerticalDragRange(View child) {
			return mRange;
		}
		@Override
		public int clampViewPositionVertical(View child, int top,
				int dy) {
			// Only the lower child is clamped; a dragged upper child is laid back at 0 in
			// onViewPositionChanged anyway.
			if (child == mBottomContent) {
				return fixTop(top);
			}
			return top;
		}
		@Override
		public void onViewPositionChanged(View changedView, int left, int top,int dx, int dy) {
			// Dragging the upper child pins it at 0 and moves the lower child by dy instead, e.g.
			// lower top 100, dy 30, range 120 gives 130, clamped to 120.
			if (changedView == mTopContent) {
				mTopContent.layout(0, 0, width, mRange);
				int newTop = mBottomContent.getTop() + dy;// 滑动过程中mBottomContent的top
				newTop = fixTop(newTop);
				mBottomContent.layout(0, newTop, width, newTop + height);
			}
			dispatchDragEvent();// 根据拖动位置更新状态和动画
			invalidate();// 刷新
		}
		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// With no vertical speed, the layout opens once the lower top passes half the range
			// (range 400, top 250 > 200 opens); a downward fling opens; any other release closes.
			if (yvel == 0 && mBottomContent.getTop() > mRange * 0.5f) {
				open();
			} else if (yvel > 0) {
				open();
			} else
				close();
		}
	};

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public PullDragLayout(Context context) {
		this(context, null);
	}

	public PullDragLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullDragLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private ViewDragHelper mHelper = ViewDragHelper.create(this, 1.0f, cb);
	private View mTopContent, mBottomContent;

	public void open() {
		if (mHelper.smoothSlideViewTo(mBottomContent, 0, mRange)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
		
	}
	public void open(int top) {
		if (mHelper.smoothSlideViewTo(mBottomContent, 0, top)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
		
	}
	public void close() {
		if (mHelper.smoothSlideViewTo(mBottomContent, 0, 0)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Each settling step moves the view and fires onViewPositionChanged, so status and
		// animation follow the slide; true means more frames remain.
		if (mHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
		if(mBottomContent.getTop() == 0){
			status = Close;
		}
	}

	private void dispatchDragEvent() {
		// Fraction of the range, e.g. top 60 of range 240 gives 0.25.
		float percent = mBottomContent.getTop() * 1.0f / mRange;// 拖动百分比

		status = updateStatus(percent);
		animView(percent);
	}

	private int updateStatus(Float percent) {
		int Status = Draging;
		// Exact comparisons: only a fraction of exactly 0 or 1 gives Close or Open, and everything
		// between is Draging.
		if (percent.floatValue() == 0) {
			Status = Close;
		} else if (percent.floatValue() == 1) {
			Status = Open;
		}
		return Status;
	}

	private void animView(float percent) {

		// At fraction 0 the upper child has scale 0 and is shifted up by half the range; at 0.5
		// with range 400 it has scale 0.5 and translationY -100.
		ViewHelper.setScaleX(mTopContent, evaluate(percent, 0, 1));
		ViewHelper.setScaleY(mTopContent, evaluate(percent, 0, 1));
		ViewHelper.setTranslationY(mTopContent,
				evaluate(percent, -mRange / 2.0f, 0));
	}

	/**
	 * Linear interpolation: start + (end - start) * fraction.
	 */
	public Float evaluate(float fraction, Number startValue, Number endValue) {
		float starFloat = startValue.floatValue();// 获取初始值
		return starFloat + (endValue.floatValue() - starFloat) * fraction;

	}

	private int fixTop(int top) {
		if (top < 0) {
			top = 0;
		} else if (top > mRange) {
			top = mRange;
		}
		return top;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean isIntercept = false;
		ListView lv = (ListView) findViewById(R.id.home_list);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			 downY = (int) event.getY();
			 downX = (int)event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			 int moveY = (int) event.getY();
			 int moveX = (int)event.getX();
			 int dX = Math.abs(moveX - downX);
			 int dY = Math.abs(moveY - downY);
			 int position = lv.getFirstVisiblePosition();
			// Horizontal-leaning moves, and upward moves while closed, go to the children. Upward
			// moves while open are intercepted. Downward moves while closed on the list's first
			// item are intercepted only if the first row's top is not above the list (or the list
			// has no rows). All other downward moves go to the children, and every move while
			// Draging is intercepted.
			if (dX > dY ||(moveY < downY && status == Close)) {
				return false;
			}else if(moveY < downY && status == Open){
				return true;
			}else if(moveY > downY && status == Close && position == 0){
				View child = lv.getChildAt(0);
				int top;
				if (child == null) {
					top = 0;
				} else {
					top = child.getTop();
				}
				if(top >= 0){
					isIntercept = true;
				}else{
					isIntercept = false;
				}
				return isIntercept;
			}else if((moveY > downY && status == Close && position != 0) || (moveY > downY && status == Open)){
				return false;
			} else if (status == Draging){
				return true;
			}
			// Only reached when the pointer has not moved on either axis and the status is not
			// Draging.
			downX = moveX;
			downY = moveY;
			break;
		default:
			break;
		}
		// Down events and unhandled moves still reach the helper so it can track the pointer
		// before a capture.
		isIntercept = mHelper.shouldInterceptTouchEvent(event);
		return isIntercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Helper exceptions are printed and dropped; returning true keeps the rest of the
			// gesture coming here.
			mHelper.processTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout needs at least two children: index 0 is the upper view and index 1 the
		// sliding one.
		mTopContent = getChildAt(0);// 第一个子View为TopView
		mBottomContent = getChildAt(1);// 获得缓缓从底部滑上来的控件
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		mRange = mTopContent.getMeasuredHeight();// 拖拽范围
		// The lower child starts with its top at the range, the same top that open() slides to,
		// and it is as tall as the whole layout.
		mBottomContent.layout(0, mRange, width, mRange + height);
	}
}
