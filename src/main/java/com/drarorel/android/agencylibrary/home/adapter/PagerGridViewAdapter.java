/*
 * Reuses the one-string binding of PWBookListAdapter with the grid cell layout, which therefore
 * needs a tv text view.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;

import com.drarorel.android.agencylibrary.R;

import java.util.ArrayList;

/**
 * 期刊年份或期号的选择格子
 */
public class PagerGridViewAdapter extends PWBookListAdapter {
	public PagerGridViewAdapter(Context context, ArrayList<String> list) {
		super(context, list, R.layout.item_pw_grid);
	}
}
