/*
 * Fills a list with search results. Each row shows a page label built from a format string and the
 * result text with one marked passage coloured red. Rows reuse recycled views through a ViewHolder
 * kept in each view's tag.
 */
package com.drarorel.android.cajreader;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class TextSearchResultAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	List<SearchResult> results;

	public TextSearchResultAdapter(Context c, List<SearchResult> results) {
		context = c;
		inflater = LayoutInflater.from(context);
		this.results = results;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView pageView;
		TextView textView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated only when no recycled one is passed, so findViewById runs once per
		// row view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.text_search_result_item, null);
			holder = new ViewHolder();
			holder.pageView = (TextView) convertView.findViewById(R.id.tv_search_result);
			holder.textView = (TextView) convertView.findViewById(R.id.tv_result_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.pageView.setText(String.format(context.getResources().getString(R.string.text_search_result_page),
				results.get(position).page));
		String text = results.get(position).text;
		// Each index is taken after the tags before it are removed, so it points into the cleaned
		// text. For "ab<H>cd</H>e", begin is 2, end is 4, and the span covers "cd" in "abcde".
		int begin = text.indexOf("<H>");
		text = text.replace("<H>", "");
		int end = text.indexOf("</H>");
		text = text.replace("</H>", "");
		SpannableString ss = new SpannableString(text);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#CC0000"));
		// The text must hold "<H>" before "</H>". Otherwise an index is -1 or begin exceeds end.
		ss.setSpan(colorSpan, begin, end, 0);
		holder.textView.setText(ss);
		return convertView;
	}
}
