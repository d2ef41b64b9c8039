package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;

import java.util.ArrayList;

/**
 * 分类弹窗的列表，每项一个分类名；期刊年份/期号格子与搜索历史同样是一行文字
 */
public class PWBookListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> list;
	private int layout;

	public PWBookListAdapter(Context context, ArrayList<String> list) {
		this(context, list, R.layout.item_pw_list);
	}

	protected PWBookListAdapter(Context context, ArrayList<String> list, int layout) {
		this.context = context;
		this.list = list;
		this.layout = layout;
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
			convertView = View.inflate(context, layout, null);
		}
		((TextView) convertView.findViewById(R.id.tv)).setText(list.get(position));
		return convertView;
	}
}
