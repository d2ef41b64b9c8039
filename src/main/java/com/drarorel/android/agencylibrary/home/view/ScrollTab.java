/*
 * Builds one TabItemView per string inside a horizontal LinearLayout that fills the scroll view,
 * and gives every tab an equal share of the width. A tab click calls setCurrentItem, which
 * recolours every tab and centres the chosen one, and then calls the listener with the same index.
 * Colours and backgrounds set before addItemViews apply to the new tabs. setTabSelectColor takes
 * effect at the next selection.
 */
package com.drarorel.android.agencylibrary.home.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * 横向滑动的标签条，每个标签是一个TabItemView
 */
public class ScrollTab extends HorizontalScrollView {

	public interface OnTabItemClickListener {
		void tabItemOnclick(int position);
	}

	private LinearLayout mTabLayout;
	private int mTabSelectColor = Color.BLUE;
	private int mTabTextColor = Color.DKGRAY;
	/**
	 * 0 means no per-tab background is applied.
	 */
	private int mTabBackgroundResource = 0;
	private OnTabItemClickListener mListener;

	public ScrollTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTabSelectColor(int color) {
		mTabSelectColor = color;
	}

	/** 每个标签的背景 */
	public void setTabBackgroundResource(int resId) {
		mTabBackgroundResource = resId;
	}

	/** 标签条的背景 */
	public void setTabLayoutBackgroundResource(int resId) {
		mTabLayout.setBackgroundResource(resId);
	}

	public void addItemViews(List<String> texts) {
		// Tabs are appended to any that are already present.
		for (int i = 0; i < texts.size(); i++) {
			TabItemView item = new TabItemView(getContext());
			item.initText(i, texts.get(i));
			item.setTabTextColor(mTabTextColor);
			if (mTabBackgroundResource != 0) {
				item.setTabBackgroundResource(mTabBackgroundResource);
			}
			// Copied into a final local so that each click listener keeps its own tab index.
			final int index = i;
			item.getmTextView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
					if (mListener != null) {
						mListener.tabItemOnclick(index);
					}
				}
			});
			mTabLayout.addView(item, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}

	public void setOnTabItemClickListener(OnTabItemClickListener listener) {
		mListener = listener;
	}

	/** 选中第position个标签：变色并滚动到它 */
	public void setCurrentItem(int position) {
		if (position < 0 || position >= mTabLayout.getChildCount()) {
			return;
		}
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TabItemView item = (TabItemView) mTabLayout.getChildAt(i);
			item.setSelected(i == position);
			item.setTabTextColor(i == position ? mTabSelectColor : mTabTextColor);
		}
		View tab = mTabLayout.getChildAt(position);
		// Centres the tab. Example: a tab at left 600 with width 200 in a 400 px wide strip
		// scrolls to 600 - (400 - 200) / 2 = 500. smoothScrollTo keeps the result inside the
		// scroll range.
		smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
	}
}
