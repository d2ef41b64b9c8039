/*
 * Supplies page-number labels to an adapter view, one TextView per item. The item at selectedIndex
 * is drawn in blue and the rest in white. getCount reports the count passed in, while getView
 * indexes labels directly, so labels needs at least count entries.
 */
package com.drarorel.android.cajreader.pageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.cajreader.R;

public class PageNumberAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private String[] labels;
    private int count;
    /**
     * -1 highlights nothing, since positions start at 0.
     */
    private int selectedIndex = -1;

    public PageNumberAdapter(Context context, String[] labels, int count) {
        inflater = LayoutInflater.from(context);
        this.labels = labels;
        this.count = count;
    }

    private boolean highlight(TextView v) {
        v.setTextColor(Color.BLUE);
        return true;
    }

    private boolean unhighlight(TextView v) {
        v.setTextColor(Color.WHITE);
        return true;
    }

    public String getLabel(int position) {
        return this.labels[position];
    }

    /**
     * The new index only shows on the next getView for each row. Visible rows keep their colour
     * until they are rebound.
     */
    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int i) {
        return getLabel(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        TextView holder;
        // The tag holds the TextView itself, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.page_num_text2, null);
            holder = convertView.findViewById(R.id.text_num2);
            convertView.setTag(holder);

        } else {
            holder = (TextView) convertView.getTag();
        }

        // The colour is set on every bind, because a recycled view keeps whatever colour it last
        // had.
        if (i == selectedIndex)
            highlight(holder);
        else
            unhighlight(holder);
        holder.setText(this.labels[i]);
        return convertView;
    }

}
