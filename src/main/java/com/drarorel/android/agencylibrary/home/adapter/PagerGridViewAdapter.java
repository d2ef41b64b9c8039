package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;

import java.util.ArrayList;

/**
 * 期刊年份或期号的选择格子
 */
public class PagerGridViewAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> list;

	public PagerGridViewAdapter(Context context, ArrayList<String> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_pw_grid, null);
		}
		((TextView) convertView.findViewById(R.id.tv)).setText(list.get(position));
		return convertView;
	}
}
