/*
 * Shows one string per row by setting it into the row's tv text view; the protected constructor
 * lets subclasses reuse this binding with another layout that also has a tv view.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;

import java.util.ArrayList;

/**
 * 分类弹窗的列表，每项一个分类名；期刊年份/期号格子与搜索历史同样是一行文字
 */
public class PWBookListAdapter extends BeanListAdapter<String> {
	public PWBookListAdapter(Context context, ArrayList<String> list) {
		this(context, list, R.layout.item_pw_list);
	}

	protected PWBookListAdapter(Context context, ArrayList<String> list, int layout) {
		super(context, list, layout);
	}

	@Override
	protected void bind(View row, String text) {
		((TextView) row.findViewById(R.id.tv)).setText(text);
	}
}
