/*
 * Shows catalog entries as list rows, one per entry of the list given at construction, each with
 * its title and a left indent set by its level.
 */
package com.drarorel.android.cajreader.pageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.cajreader.R;

import java.util.List;

public class CatalogAdapter extends BaseAdapter {
	public CatalogAdapter(Context context,List<CatalogEntry> catalogs){
		inflater = LayoutInflater.from(context);
		catalogItems = catalogs;
	}
	
	LayoutInflater inflater;
	List<CatalogEntry> catalogItems;

	@Override
	public int getCount() {
		return catalogItems.size();
	}

	@Override
	public Object getItem(int i) {
		return catalogItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the row id.
		return i;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		View rowView = convertView;
		// Recycled rows are reused as they are and a new row is inflated only when none is
		// supplied, so every setting below must be applied on each call or a row keeps values from
		// an earlier entry.
		if (null == rowView){
			rowView = inflater.inflate(R.layout.cataloglist_row, null);
		}
		
		// set the background
		rowView.setBackgroundColor(0xFFEBEFF2);
		// fill in the contents, indented by level
		TextView nameView = (TextView) rowView.findViewById(R.id.tv_text);
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
		// Each level adds 30 pixels of left margin, so a level 2 entry is indented 60 pixels and
		// level 0 not at all.
		p.leftMargin = catalogItems.get(i).level*30;
		nameView.setText(catalogItems.get(i).title);
		return rowView;
	}
}
