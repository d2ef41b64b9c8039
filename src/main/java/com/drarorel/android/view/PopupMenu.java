/*
 * Builds a pop-up menu as a vertical LinearLayout of text items separated by divider views, then
 * shows it in a PopupWindow at a given gravity and offset relative to the anchor. Each item's view
 * id is its menu id, and a tap dismisses the popup and passes that id to the registered
 * OnPopupItemClickListener. show must run before any item can be tapped, since the click handler
 * dismisses mPopup.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;

import java.util.List;

/**
 * 弹出式菜单
 *
 */
public class PopupMenu {
	private static final String TAG = "PopupMenu";
	
	private PopupWindow mPopup;
	private LinearLayout mRootView;
	/**
	 * Cached measured size; 0 means not yet measured.
	 */
	private int mRootViewHeight = 0;
	private int mRootViewWidth = 0;

	private Context mContext;
	private LayoutInflater mInflater;
	private View mAnchor;
	private int mAnimationStyle = 0;

	public PopupMenu(Context context, View v, List<String> titles) {
		mContext = context;
		mAnchor = v;
		mInflater = LayoutInflater.from(context);

		mRootView  = (LinearLayout)mInflater.inflate(R.layout.popupmenu, null);

		for (int i=0; i < titles.size(); ++i)
		{
			if (i!=0) {
				View line = mInflater.inflate(R.layout.popupmenuitem_line, null);
				mRootView.addView(line);				
			}
			TextView tv = (TextView)mInflater.inflate(R.layout.popupmenuitem, null);
			tv.setText(titles.get(i));
			// Ids are the list positions 0 to n-1, so a listener can use the id as an index into
			// titles.
			tv.setId(i);
			tv.setOnClickListener(tv_click_listener);
			mRootView.addView(tv);
		}		
	}

	public PopupMenu(Context context, View v, String[] titles, int[] ids) {
		mContext = context;
		mAnchor = v;
		mInflater = LayoutInflater.from(context);

		mRootView  = (LinearLayout)mInflater.inflate(R.layout.popupmenu, null);

		for (int i=0; i < titles.length; ++i)
		{
			if (i!=0) {
				View line = mInflater.inflate(R.layout.popupmenuitem_line, null);
				mRootView.addView(line);				
			}
			TextView tv = (TextView)mInflater.inflate(R.layout.popupmenuitem, null);
			tv.setText(titles[i]);
			// ids must have at least as many entries as titles.
			tv.setId(ids[i]);
			tv.setOnClickListener(tv_click_listener);
			mRootView.addView(tv);
		}		
	}
	
	public void setAnimationStyle(int animationStyle) {
		this.mAnimationStyle = animationStyle;
	}
	
	public int getRootViewHeigth() {
		// Measures once and caches both height and width; items added later by add do not change
		// the cached values.
		if (mRootViewHeight == 0) {
			mRootView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mRootViewHeight = mRootView.getMeasuredHeight();
			mRootViewWidth = mRootView.getMeasuredWidth();
		}
		return mRootViewHeight;
	}
	
	public int getRootViewWidth() {
		if (mRootViewWidth == 0) {
			mRootView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mRootViewHeight = mRootView.getMeasuredHeight();
			mRootViewWidth = mRootView.getMeasuredWidth();
		}
		return mRootViewWidth;
	}
	public void add(String[] titles, int[] ids)
	{
		for (int i=0; i < titles.length; ++i)
		{
			// A divider goes before each item whenever the menu already has children, so items
			// appended to an existing menu are separated too.
			if (mRootView.getChildCount()!=0)
			{
				View line = mInflater.inflate(R.layout.popupmenuitem_line, null);
				mRootView.addView(line);				
			}
			TextView tv = (TextView)mInflater.inflate(R.layout.popupmenuitem, null);
			tv.setText(titles[i]);
			tv.setId(ids[i]);
			tv.setOnClickListener(tv_click_listener);
			mRootView.addView(tv);
		}		
		
	}

	public void show(int gravity, int x, int y) {
		// A fresh PopupWindow is created on each call and replaces mPopup.
		mPopup = new PopupWindow(mContext);
		
		mPopup.setContentView(mRootView);
		mPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		if (mAnimationStyle != 0)
			mPopup.setAnimationStyle(mAnimationStyle);
		
		// An empty drawable gives the popup a non-null background, which PopupWindow relies on to
		// dismiss on outside touches.
		BitmapDrawable drawable = new BitmapDrawable();
		mPopup.setBackgroundDrawable(drawable);
		
		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		mPopup.setOutsideTouchable(true);
		
		mPopup.update();
		
		mPopup.showAtLocation(mAnchor, gravity, x, y);
	}

	private OnPopupItemClickListener mPopupItemClickListener;

	View.OnClickListener tv_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Dismisses first, then reports the tapped view's id; the listener's boolean result is
			// ignored.
			mPopup.dismiss();
			if (mPopupItemClickListener != null)
				mPopupItemClickListener.onPopupItemClick(v.getId());
		}
	};

	public void setOnPopupItemClickListener(OnPopupItemClickListener listener) {
		mPopupItemClickListener = listener;
	}
	
	public interface OnPopupItemClickListener {
		boolean onPopupItemClick(int id);
	}


}
