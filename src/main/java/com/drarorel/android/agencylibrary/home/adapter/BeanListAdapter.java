/*
 * Shares the row plumbing of the list adapters: it counts and indexes the caller's list, held by
 * reference and not copied, and getView recycles or inflates one row and lets the subclass's bind
 * fill it.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 列表页的适配器：每项用同一行布局显示列表里的一个条目，由子类填写
 */
public abstract class BeanListAdapter<T> extends BaseAdapter {
	protected Context context;
	private ArrayList<T> list;
	private int layout;

	protected BeanListAdapter(Context context, ArrayList<T> list, int layout) {
		this.context = context;
		this.list = list;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so bind must set every view in the row or a reused row keeps the
		// previous item's values.
		if (convertView == null) {
			convertView = View.inflate(context, layout, null);
		}
		bind(convertView, list.get(position));
		return convertView;
	}

	/** 把条目显示到行里 */
	protected abstract void bind(View row, T bean);
}
