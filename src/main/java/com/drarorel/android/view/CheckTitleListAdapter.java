/*
 * Shows a list of (title, id) pairs as checkable rows. The row whose integer id equals the id
 * given at construction gets a check mark. getItem returns the title and getItemId returns the
 * pair's id, so every pair's second value must be an Integer.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.drarorel.android.agencylibrary.R;

import java.util.List;

public class CheckTitleListAdapter extends BaseAdapter {

	List<Pair<String, Object>> bookclass;
	private LayoutInflater mInflater;

	/**
	 * An id, not a position: it is compared with each pair's second value.
	 */
	int checkedItem;

	public CheckTitleListAdapter(Context context,
			List<Pair<String, Object>> it, int checked) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		bookclass = it;
		checkedItem = checked;
	}

	public int getCount() {
		return bookclass.size();
	}

	public String getItem(int position) {
		return bookclass.get(position).first;
	}
	
	public long getItemId(int position) {
		return (Integer) bookclass.get(position).second;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		boolean bChecked = false;
		// Rows are reused without a holder, and the title view is looked up on every bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.checktitlelist_row, null);
		}
		CheckedTextView text = (CheckedTextView) convertView.findViewById(com.drarorel.android.cajreader.R.id.title);
		text.setText(bookclass.get(position).first);
		// For example, with checked 5, only the pair whose second value is 5 shows check1. All
		// other rows have their drawable cleared, so recycled rows lose any old mark.
		bChecked = ((Integer)bookclass.get(position).second) == checkedItem;
		if (bChecked) {
			text.setCheckMarkDrawable(R.drawable.check1);
			text.setChecked(true);
		} else {
			text.setCheckMarkDrawable(0);
	        text.setChecked(false);
		}
		return convertView;
	}
	
}
