/*
 * Adapts a list of label/value pairs to a popup list, drawing each row as a recycled text view
 * that shows only the label. The three public edit fields are plain state that callers set, and
 * endEdit returns them to their idle values.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;

import java.util.List;

public class GeneralPopupWindowListAdapter extends BaseAdapter  {
	private LayoutInflater mInflater;
	/**
	 * Held by reference, so changes the caller makes to this list show up at the next redraw.
	 */
	List< Pair<String, Object> > bookclass;
	private int right_margin=0;
	public boolean editing=false;
	public boolean text_editing=false;
	public int in_edit_position=-1;
	public GeneralPopupWindowListAdapter(Context context, List <Pair<String, Object> > data) {
		mInflater = LayoutInflater.from(context);
		this.bookclass = data;
	}
	public void endEdit() {
		in_edit_position=-1;
		editing=false;
		text_editing=false;
	}
	@Override
	public int getCount() {
		return bookclass.size();
	}

	@Override
	public String getItem(int position) {
		return bookclass.get(position).first;
	}

	@Override
	public long getItemId(int position) {
		// The pair's second value must be an Integer or this cast throws; MySpinner stores 0 in
		// every pair, so all its rows get id 0.
		return (Integer)bookclass.get(position).second;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.general_popup_window_row, null);
			text = (TextView)convertView.findViewById(R.id.general_popup_window_row_content);
			convertView.setTag(text);
		} else {
			text = (TextView)convertView.getTag();
		}

		text.setText(bookclass.get(position).first);
		return convertView;
	}
	
}
