/*
 * A sliding on/off switch: a FrameLayout holding one ImageView cursor, which rests at the left
 * margin for status 1 and at the right end for status 0. Optional open and closed backgrounds come
 * from XML attributes. initAttr reads the size, resources and status, then init adds the cursor
 * and works out its two x positions from the width and height. onLayout places the cursor when the
 * bounds change. Dragging moves it only if the press began on it, and on release it snaps to the
 * half under the finger with a 400 ms slide. onMeasure uses the attribute size as the preferred
 * size.
 */
package com.drarorel.android.agencylibrary.my;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarorel.android.agencylibrary.DimenUtils;
import com.drarorel.android.agencylibrary.R;

public class MyToggleButton extends FrameLayout {
    // 属性
    private int mStatus; // 状态
    /**
     * -1 means the attribute was absent; backgrounds are applied only when both open and closed
     * are set.
     */
    private int mColorT = -1; // 游标色
    private int mColorO = -1; // open状态背景色
    private int mColorC = -1; // closed状态背景色
    private int mWidth; // 宽
    private int mHeight; // 高
    private int mRadius; // 半径
    private int mCirleRadiusInPixel; // 游标的直接大小
    private int mLeftMarginInPixel; // 游标左端在容器内的坐标
    /**
     * Right-end x of the cursor, width + margin - height; with width 100, height 40 and a 4 px
     * margin it is 64.
     */
    private int mLeftMarginInPixelMx;
    private int mTargetX; // 游标最终坐标
    private int mCurrentX; // 游标当前坐标

    private Context mContext;

    private ImageView mCircle;
    private boolean mBtnTouched = false;

    /**
     * Reads no attributes, so width and height stay 0, both cursor positions equal the margin and
     * no background is set.
     */
    public MyToggleButton(Context context) {
	super(context);
	init(context);
    }

    public MyToggleButton(Context context, AttributeSet attrs) {
	super(context, attrs);
	initAttr(context, attrs);
    }

    public MyToggleButton(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initAttr(context, attrs);
    }

    /**
     * Status 0 uses the open background and status 1 the closed one.
     */
    public void setStatus(int status) {
	this.mStatus = status;
	if (mColorC != -1 && mColorO != -1) {
	    setBackgroundResource(mStatus == 0 ? mColorO : mColorC);
	}
	// Offsetting by the difference from the current left works wherever the cursor sits.
	mCircle.offsetLeftAndRight((mStatus == 1 ? mLeftMarginInPixel : mLeftMarginInPixelMx) - mCircle.getLeft());
	invalidate();
    }

    public int getStatus() {
	return this.mStatus;
    }

    private void open() {
    }

    private void close() {

    }

    private void init(Context context) {
	mContext = context;
	mCircle = new ImageView(context);

	if (mColorT != -1) {
	    mCircle.setBackgroundResource(mColorT);
	}
	this.addView(mCircle);

	// The margin also serves as the cursor's top, so it keeps the same inset vertically.
	mLeftMarginInPixel = DimenUtils.dip2px(mContext, 2);
	mCirleRadiusInPixel = DimenUtils.dip2px(mContext, 16);
	// Uses mWidth and mHeight, which is why initAttr reads the attributes before calling init.
	mLeftMarginInPixelMx = mWidth + mLeftMarginInPixel - mHeight;
    }

    private void initAttr(Context context, AttributeSet attrs) {
	TypedArray mTypeArray = context.obtainStyledAttributes(attrs,
		R.styleable.myToggleButton);
	try {
	    mRadius = mTypeArray.getDimensionPixelSize(R.styleable.myToggleButton_toggle_2_radius, 5);
	    mWidth = mTypeArray.getDimensionPixelSize(R.styleable.myToggleButton_toggle_0_width, 5);
	    mHeight = mTypeArray.getDimensionPixelSize(R.styleable.myToggleButton_toggle_1_height, 0);
	    mColorC = mTypeArray.getResourceId(R.styleable.myToggleButton_toggle_5_closed_background, -1);
	    mColorO = mTypeArray.getResourceId(R.styleable.myToggleButton_toggle_4_open_background, -1);
	    mColorT = mTypeArray.getResourceId(R.styleable.myToggleButton_toggle_3_cursor, -1);
	    mStatus = mTypeArray.getInt(R.styleable.myToggleButton_toggle_6_status, 0);
	    mTypeArray.recycle();
	} catch (Exception e) {
	    System.out.println("error " + e.getMessage());
	}

	if (mColorC != -1 && mColorO != -1) {
	    setBackgroundResource(mStatus == 0 ? mColorO : mColorC);
	}

	init(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	boolean isConsum = true;

	mTargetX = (int) event.getX();
	// Equals mLeftMarginInPixel; rightMax is computed the same way as mLeftMarginInPixelMx.
	int leftMax = DimenUtils.dip2px(mContext, 2);
	int rightMax = mWidth + leftMax - mHeight;

	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN:
	    // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view.
	    mBtnTouched = regiontouched((int) event.getX(), (int) event.getY());
	    return isConsum;
	case MotionEvent.ACTION_UP:

	    // The release point picks the side: width 100 with release at x 30 gives left, status 1; x
	    // 70 gives right, status 0. This happens even when the press missed the cursor.
	    if (mTargetX < mWidth
				/ 2) {
			// The cursor's layout bounds move to the new side; the animation slides its drawing
			// there from the old one.
			Animation an = getMoveAnimation(leftMax - mCircle.getLeft());
			mCircle.offsetLeftAndRight(leftMax - mCircle.getLeft());
			mCircle.startAnimation(an);
			mStatus = 1;
		} else {
			Animation an = getMoveAnimation(rightMax - mCircle.getLeft());
			mCircle.offsetLeftAndRight(rightMax - mCircle.getLeft());
			mCircle.startAnimation(an);
			mStatus = 0;
		}

		if (mColorC != -1 && mColorO != -1) {
		    setBackgroundResource(mStatus == 0 ? mColorO : mColorC);
		}
	    break;
	case MotionEvent.ACTION_MOVE:
	    if (mBtnTouched) {
		// Clamps the cursor between the two rest positions.
		mTargetX = mTargetX < mLeftMarginInPixel ? mLeftMarginInPixel
			: (mTargetX > mLeftMarginInPixelMx ? mLeftMarginInPixelMx
				: mTargetX);

		// The cursor is a square whose side is mCirleRadiusInPixel, placed at the margin from the
		// top.
		mCircle.layout(mTargetX, mLeftMarginInPixel, mTargetX
			+ mCirleRadiusInPixel, mLeftMarginInPixel
			+ mCirleRadiusInPixel);
		if (mColorC != -1 && mColorO != -1) {
		    // The background follows the cursor's centre: left of the middle shows closed,
		    // otherwise open.
		    setBackgroundResource(mTargetX + mCirleRadiusInPixel / 2 < mWidth / 2 ? mColorC
				: mColorO);
		}
		invalidate();
	    }
	    break;
	default:
	    break;
	}
	// For UP and MOVE the return value is whatever the FrameLayout gives.
	isConsum = super.onTouchEvent(event);
	return isConsum;
    }

    public Animation getMoveAnimation(float toXValue) {
	// The animation runs from -toXValue to 0, so the moved cursor starts drawing at its old place:
	// moving from 64 to 4 gives -60, which animates from +60 back to 0.
	TranslateAnimation mTranslateAnimation = new TranslateAnimation(-toXValue,
		0, 0, 0);
	// Keeps the final transform applied after the slide ends.
	mTranslateAnimation.setFillAfter(true);

	mTranslateAnimation.setDuration(400);
	return mTranslateAnimation;
    }

    private boolean regiontouched(int x, int y) {
	boolean res = false;
	Rect rect = new Rect();
	// The hit rect is in this view's coordinates, the same space as the event's x and y.
	mCircle.getHitRect(rect);
	if (rect.contains(x, y)) {
	    res = true;
	}
	return res;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
	    int bottom) {
	// setStatus() and the touch handling place the cursor themselves, so it is placed here only on
	// a layout pass with changed bounds.
	if (changed) {
	    if (this.mStatus == 1) {
		mCircle.layout(mLeftMarginInPixel, mLeftMarginInPixel,
			mLeftMarginInPixel + mCirleRadiusInPixel,
			mLeftMarginInPixel + mCirleRadiusInPixel);
	    } else {
		mCircle.layout(mLeftMarginInPixelMx, mLeftMarginInPixel,
			mLeftMarginInPixelMx + mCirleRadiusInPixel,
			mLeftMarginInPixel + mCirleRadiusInPixel);
	    }
	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// Children are not measured here; the cursor is sized only through layout().
	int width = measureDimension(mWidth, widthMeasureSpec);
	int height = measureDimension(mHeight, heightMeasureSpec);

	setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps the default (default 100 with AT_MOST 80 gives
     * 80), and UNSPECIFIED uses the default.
     */
    protected int measureDimension(int defaultSize, int measureSpec) {
	int result = 0;

	int specMode = MeasureSpec.getMode(measureSpec);
	int specSize = MeasureSpec.getSize(measureSpec);

	if (specMode == MeasureSpec.EXACTLY) {
	    result = specSize;
	} else if (specMode == MeasureSpec.AT_MOST) {
	    result = Math.min(defaultSize, specSize);
	} else {
	    result = defaultSize;
	}

	return result;
    }
}
