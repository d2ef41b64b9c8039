/*
 * Supplies the rows of a sort-option list, where each row shows an option label, an icon and an
 * ascending or descending arrow. One index, mHighLightId, marks the selected row, which gets the
 * selected background colour and its highlighted icon. A parallel boolean array holds each
 * option's sort direction, with false meaning descending. Callers move the highlight or flip a
 * direction through the setters, and most of them call notifyDataSetChanged so the rows redraw.
 * The normal-icon array sets the row count, so the label and highlighted-icon arrays must be at
 * least that long.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;

public class SearchOrderPopupWindowListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	// 排序选项内容
	private String[] mTypes;
	// 标准状态下的图标
	private int[] mNormal;
	// 选中状态下的图标
	private int[] mHighlight;
	// 高亮颜色项
	private int mHighLightId;
	// 选项数量
	private int mCount;
	// 升序排列标志
	private boolean mOrder[];

	public SearchOrderPopupWindowListAdapter(Context context, int[] images,
			int[] himages, String[] sTypes, int nHighLightId) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mTypes = sTypes;
		mHighLightId = nHighLightId;
		// Only the normal-icon array sets the count; if mTypes or mHighlight is shorter, getView
		// throws on the extra positions.
		mCount = images.length;
		mNormal = images;
		mHighlight = himages;

		initialOrder();
	}

	// set default order
	public SearchOrderPopupWindowListAdapter(Context context, int[] images,
			int[] himages, String[] sTypes, int nHighLightId, boolean defaultSortAs) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mTypes = sTypes;
		mHighLightId = nHighLightId;
		mCount = images.length;
		mNormal = images;
		mHighlight = himages;

		initialOrder();
		// This runs after initialOrder so the highlighted option's direction overrides the
		// all-descending default; nHighLightId must be a valid index or this throws.
		mOrder[mHighLightId] = defaultSortAs;
	}

	public Drawable getImageNormal(int n, int nType) {
		// An nType of 0 selects the normal drawable, and any other value selects the highlighted
		// one.
		if (0 == nType){
			return mContext.getResources().getDrawable(mNormal[n]);
		}
		else{
			return mContext.getResources().getDrawable(mHighlight[n]);
		}
	}

	/**
	 * 初始化order的值都为false，即降序
	 */
	private void initialOrder() {
		mOrder = new boolean[mCount];
		for (int i = 0; i < mCount; i++) {
			mOrder[i] = false;
		}
	}

	/**
	 * 改变order
	 * 
	 * @param n
	 */
	public void changeOrder(int n) {
		mOrder[n] = !mOrder[n];

		notifyDataSetChanged();
	}

	public void setOrder(int n, boolean b) {
		// This does not notify, so the arrow changes only on the next redraw.
		mOrder[n] = b;
	}

	public void setHighLightId(int n) {
		mHighLightId = n;
		notifyDataSetChanged();
	}

	public void setHighLightId(int n, boolean b) {
		mHighLightId = n;
		mOrder[n] = b;

		notifyDataSetChanged();
	}

	public int getHighLightId() {
		return mHighLightId;
	}

	public boolean getOrder() {
		// This reports the direction of the currently highlighted option only.
		return mOrder[mHighLightId];
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, not the label.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text;
		ImageView img;
		int color;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.order_row, null);
		}
		text = (TextView)convertView.findViewById(R.id.row_content);
		text.setText(mTypes[position]);
		img = (ImageView)convertView.findViewById(R.id.imageView1);
		// image
		if (position != mHighLightId)
		{
			// Both branches set the colour and the icon because a recycled convertView may still
			// carry the other state.
			color = mContext.getResources().getColor(com.drarorel.android.cajreader.R.color.invisible_color);
			img.setImageResource(mNormal[position]);
		} else {
			color = mContext.getResources().getColor(R.color.selected_row_color);
			img.setImageResource(mHighlight[position]);
		}

		convertView.findViewById(R.id.row).setBackgroundColor(color);

		img = (ImageView)convertView.findViewById(R.id.desc_aesc);
		// A true value shows the ascending arrow and false shows the descending one.
		if (mOrder[position]) {
			img.setImageResource(R.drawable.order_asc);
		} else {
			img.setImageResource(R.drawable.order_desc);
		}

		// 用于第一次查询排序的上下
		text.setTag(position);

		return convertView;
	}
}
