/*
 * Reuses the one-string row binding of PWBookListAdapter with the search-record layout, which must
 * therefore contain a tv text view.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;

import com.drarorel.android.agencylibrary.R;

import java.util.ArrayList;

/**
 * 搜索历史记录列表
 */
public class SearchRecordAdapter extends PWBookListAdapter {
	public SearchRecordAdapter(Context context, ArrayList<String> list) {
		super(context, list, R.layout.item_search_record);
	}
}
