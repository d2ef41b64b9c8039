/*
 * A two-way toggle bar. Child 0 is a highlight that covers either the left or the right segment,
 * and optional children 1 and 2 are TextView labels whose colors show which side is chosen.
 * onFinishInflate reads the segment widths and colors from resources and sizes the highlight to
 * the left segment. onTouchEvent takes the x of each finger lift and compares it to the left width
 * to pick a side. It calls switchView and the listener only when the side changes. mCurrent holds
 * the chosen side between touches and starts as LEFT.
 */
package com.drarorel.android.agencylibrary.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.util.MyLog;

public class TopView extends FrameLayout {
    public enum SLIP {LEFT, RIGHT}

    private int mpos;
    private Context mContext;
    /**
     * The side now chosen. switchView and animation set it, and onTouchEvent reads it so that a
     * tap on the side already chosen does nothing.
     */
    private SLIP mCurrent;
    /**
     * Label color for the side that is not chosen; textColorS is the color for the chosen side.
     */
    private int textColor;
    private int textColorS;
    private TextView mLeftTv, mRightTv;
    private OnTopViewClickListener mOnTopViewClickListener;
    /**
     * The highlight view (child 0). Its width and left position are moved between the two
     * segments.
     */
    private View mTv;
    /**
     * Widths in pixels of the left and right segments. left_w is also the x where the right
     * segment begins: with left_w 120, a lift at x 80 picks LEFT and a lift at x 200 picks RIGHT.
     */
    private int left_w;
    private int right_w;

    public TopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TopView(Context context, AttributeSet attars) {
        super(context, attars);
        init(context);
    }

    public TopView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mCurrent = SLIP.LEFT;
    }

    public void setOnTopViewClickListener(OnTopViewClickListener lis) {
        mOnTopViewClickListener = lis;
    }

    /**
     * Slides the highlight over 500 ms between x left_w and x 0 and sets its width for side s. The
     * layout params are applied when the animation starts, and the label colors change only when
     * it ends. setFillAfter keeps the highlight at the end position once the run is over.
     */
    private void animation(final TopView.SLIP s) {
        TranslateAnimation animation = null;
        final ViewGroup.LayoutParams params = mTv.getLayoutParams();
        switch (s) {
            case LEFT:
                animation = new TranslateAnimation(left_w, 0, 0, 0);
                mCurrent = SLIP.LEFT;
                params.width = left_w;
                break;
            case RIGHT:
                animation = new TranslateAnimation(0, left_w, 0, 0);
                mCurrent = SLIP.RIGHT;
                params.width = right_w;
                break;
        }

        if (animation != null) {
            animation.setDuration(500);
            animation.setFillAfter(true);
            mTv.startAnimation(animation);
            // The listener is attached after startAnimation but before the next frame is drawn,
            // and that frame is when the animation starts and calls onAnimationStart.
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation anim) {
                    mTv.setLayoutParams(params);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    if (mLeftTv != null) {
                        mLeftTv.setTextColor(s == SLIP.LEFT ? textColorS : textColor);
                    }
                    if (mRightTv != null) {
                        mRightTv.setTextColor(s == SLIP.RIGHT ? textColorS : textColor);
                    }
                }
            });
        }
    }

    /**
     * Moves the highlight at once, with no animation. For LEFT it gets margin 0 and width left_w;
     * for RIGHT it gets margin left_w and width right_w. The chosen label then gets textColorS and
     * the other gets textColor. The margin and width are written into the highlight's own params
     * object, and setLeft moves its left edge directly.
     */
    private void switchView(final TopView.SLIP s) {
        MyLog.v("download", "getBottom()= " + getBottom());
        // The cast holds because the highlight is a child of this FrameLayout, so its params are
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams params = (LayoutParams) mTv.getLayoutParams();
        switch (s) {
            case LEFT:
                mCurrent = SLIP.LEFT;
                params.leftMargin = 0;
                params.width = left_w;
                mTv.setLeft(0);
                break;
            case RIGHT:
                mCurrent = SLIP.RIGHT;
                mTv.setLeft(right_w);
                params.leftMargin = left_w;
                params.width = right_w;
                break;
        }

        // Either label is null when fewer than three children were inflated, and the null checks
        // skip it.
        if (mLeftTv != null) {
            mLeftTv.setTextColor(s == SLIP.LEFT ? textColorS : textColor);
        }
        if (mRightTv != null) {
            mRightTv.setTextColor(s == SLIP.RIGHT ? textColorS : textColor);
        }
    }

    /**
     * Runs once the XML children have been added. Children 1 and 2 must be TextViews when there
     * are at least three children, or the casts throw. The highlight starts at left_w so that it
     * matches the initial mCurrent of LEFT.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        System.out.println("getChildCount = " + getChildCount());
        if (getChildCount() >= 0) {
            if (getChildAt(0) instanceof View) {
                mTv = getChildAt(0);
                left_w = mContext.getResources().getDimensionPixelSize(R.dimen.top_btn_download_w);
                right_w = mContext.getResources().getDimensionPixelSize(R.dimen.top_btn_scan_w);
                textColor = mContext.getResources().getColor(R.color.text_normal_light);
                textColorS = mContext.getResources().getColor(R.color.text_normal);
                if (getChildCount() >= 3) {
                    mLeftTv = (TextView) getChildAt(1);
                    mRightTv = (TextView) getChildAt(2);
                }
                ViewGroup.LayoutParams params = mTv.getLayoutParams();
                params.width = left_w;
                mTv.setLayoutParams(params);
            } else {
                mTv = null;
            }
        }
    }

    /**
     * Returning true on ACTION_DOWN claims the gesture, so the MOVE and UP events for it are
     * delivered here. Example: with left_w 120 and LEFT chosen, a lift at x 200 picks RIGHT, moves
     * the highlight and reports RIGHT to the listener. A second lift on the right side does
     * nothing. ACTION_UP falls into default and then ends with the FrameLayout handling.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
            }
            break;
            case MotionEvent.ACTION_UP: {
                mpos = (int) ev.getX();
                if (mpos < left_w) {
                    if (mCurrent != TopView.SLIP.LEFT) {
                        switchView(TopView.SLIP.LEFT);
                        if (mOnTopViewClickListener != null) {
                            mOnTopViewClickListener.OnClick(TopView.SLIP.LEFT);
                        }
                    }
                } else {
                    if (mCurrent != TopView.SLIP.RIGHT) {
                        switchView(TopView.SLIP.RIGHT);
                        if (mOnTopViewClickListener != null) {
                            mOnTopViewClickListener.OnClick(TopView.SLIP.RIGHT);
                        }
                    }
                }
            }
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Called with the newly chosen side only when a tap changes the side. The interface is
     * package-private, so only classes in this package can implement it.
     */
    interface OnTopViewClickListener {
        void OnClick(TopView.SLIP s);
    }
}
