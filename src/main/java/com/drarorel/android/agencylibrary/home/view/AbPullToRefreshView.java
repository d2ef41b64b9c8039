/*
 * Takes the list child found after inflation and appends a FooterView below it. A load starts
 * either from a click on the footer or from an upward drag while the list's last row is fully
 * shown. Both paths go through footerLoad, which sets mLoading so that later triggers are ignored.
 * The caller must report the end with onFooterLoadFinish, which also restores the footer text.
 */
package com.drarorel.android.agencylibrary.home.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表容器：布局里的ListView/GridView为直接子View，底部加一个"加载更多"的footer。
 * 在列表底部上拉或点击footer时回调OnFooterLoadListener。下拉刷新不提供(调用处都关闭它)。
 */
public class AbPullToRefreshView extends LinearLayout {

	public interface OnFooterLoadListener {
		void onFooterLoad(AbPullToRefreshView view);
	}

	private AbsListView mAdapterView;
	private FooterView mFooterView;
	private OnFooterLoadListener mOnFooterLoadListener;
	private boolean mLoading = false;
	private boolean mPulled = false;// 本次触摸是否已触发加载
	private float mDownY;
	private int mTouchSlop;

	public AbPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// A finger must move this far upward before a drag counts, so the small jitter of a tap
		// does not start a load.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFooterView = new FooterView(context);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				footerLoad();
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If several AbsListView children exist, the last one found is kept. Each list gets height
		// 0 with weight 1 and so takes the space the footer leaves.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AbsListView) {
				mAdapterView = (AbsListView) getChildAt(i);
				// 列表占满剩余空间，footer在最下面
				mAdapterView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			}
		}
		// The footer is added after the loop, so it ends up below the list.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down position is recorded and mPulled is cleared on each gesture, so one touch
			// triggers at most one load.
			mDownY = ev.getY();
			mPulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 手指上移且列表已到底
			if (!mPulled && mDownY - ev.getY() > mTouchSlop && isAtEnd()) {
				// mPulled is set before footerLoad so the rest of this gesture cannot trigger
				// again, even if the listener finishes synchronously and clears mLoading.
				mPulled = true;
				footerLoad();
			}
			break;
		}
		// Events are still dispatched normally, so the list keeps scrolling while the load starts.
		return super.dispatchTouchEvent(ev);
	}

	/** 列表最后一项已完全显示 */
	private boolean isAtEnd() {
		if (mAdapterView == null) {
			return false;
		}
		int count = mAdapterView.getCount();
		if (count == 0) {
			// An empty list counts as being at its end, so an upward drag on it can request the
			// first items.
			return true;
		}
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		// Example: 20 items, last visible position 19, last child bottom 800, height 810 and
		// bottom padding 10. Since 800 <= 800, the list is at its end.
		return mAdapterView.getLastVisiblePosition() == count - 1 && last != null
				&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
	}

	private void footerLoad() {
		// Triggers are dropped while a load runs, and also when no listener is set, so mLoading
		// only turns true when a listener will be told.
		if (mLoading || mOnFooterLoadListener == null) {
			return;
		}
		mLoading = true;
		mFooterView.setLoading(true);
		mOnFooterLoadListener.onFooterLoad(this);
	}

	/** 加载结束，footer恢复 */
	public void onFooterLoadFinish() {
		mLoading = false;
		mFooterView.setLoading(false);
	}

	/** 没有下拉刷新，调用处都传false */
	public void setPullRefreshEnable(boolean enable) {
	}

	public void setOnFooterLoadListener(OnFooterLoadListener listener) {
		mOnFooterLoadListener = listener;
	}

	public FooterView getFooterView() {
		return mFooterView;
	}

	/**
	 * 底部"加载更多"：加载中显示进度圈
	 */
	public static class FooterView extends LinearLayout {
		private ProgressBar mProgressBar;
		private TextView mTextView;

		public FooterView(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);
			// 10 dp of vertical padding in pixels. The progress circle is twice that, 20 dp
			// square. At density 2.0 this gives 20 px of padding and a 40 px circle.
			int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
			setPadding(0, pad, 0, pad);
			mProgressBar = new ProgressBar(context);
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(GONE);
			addView(mProgressBar, new LayoutParams(pad * 2, pad * 2));
			mTextView = new TextView(context);
			mTextView.setText("加载更多");
			mTextView.setPadding(pad, 0, pad, 0);
			addView(mTextView);
		}

		public void setFooterProgressBarDrawable(Drawable drawable) {
			mProgressBar.setIndeterminateDrawable(drawable);
		}

		void setLoading(boolean loading) {
			mProgressBar.setVisibility(loading ? VISIBLE : GONE);
			mTextView.setText(loading ? "正在加载..." : "加载更多");
		}
	}
}
