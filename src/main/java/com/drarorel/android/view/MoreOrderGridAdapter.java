/*
 * Backs a grid of buttons, each built from a GridData holding a drawable resource id and a label,
 * by inflating an order_grid cell and filling its image and title. getItem and getItemId tolerate
 * positions past the end, while getView reads the list directly.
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

import java.util.List;

public class MoreOrderGridAdapter extends BaseAdapter {

	public static class GridData {
		public int backgroundId; // 按键图片
		public String name; // 按键名称

		public GridData(int id, String sName) {
			backgroundId = id;
			name = sName;
		}

		public void setData(int id, String sName) {

			backgroundId = id;
			name = sName;
		}

	}

	private Context mContext;
	private List<GridData> mData;

	public static MoreOrderGridAdapter createAdapter(Context context,
	        List<GridData> list) {
        return new MoreOrderGridAdapter(context, list);
	}

	public MoreOrderGridAdapter(Context context, List<GridData> list) {
		mContext = context;
		mData = list;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public GridData getItem(int position) {
		// Positions at or past the end yield null instead of throwing.
		return position<mData.size()?mData.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// The item id is the entry's drawable resource id, or -1 past the end.
		return position<mData.size()?mData.get(position).backgroundId:-1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so the cell is only reused through convertView and its
			// children are looked up again on every call.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.order_grid, null);
		}
		
		GridData data = mData.get(position);
		
		ImageView view = (ImageView) convertView.findViewById(com.drarorel.android.cajreader.R.id.image);
		Drawable drawable = mContext.getResources().getDrawable(data.backgroundId); 
		view.setImageDrawable(drawable);
		
		TextView text = (TextView) convertView.findViewById(com.drarorel.android.cajreader.R.id.title);
		text.setText(data.name);
		
		return convertView;
	}

}
