/*
 * A tab cell: a horizontal LinearLayout holding one centered, single-line, focusable TextView that
 * fills it. Callers set the tab's index and title through initText and style it through setters.
 * These setters forward to the text view or to the cell's background.
 */
package com.drarorel.android.agencylibrary.home.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabItemView extends LinearLayout {

    private Context mContext;
    /**
     * Set only by initText; it stays 0 until then.
     */
    private int mIndex;
    private TextView mTextView;

    public TabItemView(Context context) {
        this(context, null);
    }

    public TabItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Every constructor chains here, so the text view exists before any setter runs.
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        mTextView = new TextView(mContext);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mTextView.setFocusable(true);
        // Raw pixel padding, not scaled by density.
        mTextView.setPadding(10, 0, 10, 0);
        mTextView.setSingleLine();
        addView(mTextView);
    }

    public void initText(int index, String title) {
        this.mIndex = index;
        mTextView.setText(title);
    }

    public TextView getmTextView() {
        return mTextView;
    }

    public int getmIndex() {
        return mIndex;
    }

    public void setTabTextSize(int size) {
        ViewUtils.setTextSize(mTextView, size);
    }

    public void setTabTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setTabBackgroundResource(int resId) {
        setBackgroundResource(resId);
    }

    public void setTabBackgroundDrawable(Drawable d) {
        setBackgroundDrawable(d);
    }

    /**
     * setCompoundDrawables draws each drawable within its current bounds, so each non-null side
     * first gets bounds from its intrinsic size passed through ViewUtils.scale. Null sides are
     * left empty.
     */
    public void setTabCompoundDrawables(Drawable left, Drawable top,
                                        Drawable right, Drawable bottom) {
        if (left != null) {
            left.setBounds(0, 0, ViewUtils.scale(mContext, left.getIntrinsicWidth()),
                    ViewUtils.scale(mContext, left.getIntrinsicHeight()));
        }
        if (top != null) {
            top.setBounds(0, 0, ViewUtils.scale(mContext, top.getIntrinsicWidth()),
                    ViewUtils.scale(mContext, top.getIntrinsicHeight()));
        }
        if (right != null) {
            right.setBounds(0, 0, ViewUtils.scale(mContext, right.getIntrinsicWidth()),
                    ViewUtils.scale(mContext, right.getIntrinsicHeight()));
        }
        if (bottom != null) {
            bottom.setBounds(0, 0, ViewUtils.scale(mContext, bottom.getIntrinsicWidth()),
                    ViewUtils.scale(mContext, bottom.getIntrinsicHeight()));
        }
        mTextView.setCompoundDrawables(left, top, right, bottom);
    }

}
