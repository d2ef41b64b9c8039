/*
 * Shows scan records as single-line list rows, each row's text taken from the object in the cell's
 * first field and chosen by the kind in its second field. Each kind has its own bean type and
 * title getter.
 */
package com.drarorel.android.agencylibrary.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.scanrecord.MapCell;
import com.drarorel.android.agencylibrary.home.bean.AnswerBean;
import com.drarorel.android.agencylibrary.home.bean.BooksBean;
import com.drarorel.android.agencylibrary.home.bean.PagerBean;
import com.drarorel.android.agencylibrary.home.bean.PhotoBean;
import com.drarorel.android.agencylibrary.home.bean.VideoBean;

import java.util.List;

public class ListAdaterImpScan extends BaseAdapter{

	/**
	 * The list is kept as given, not copied, so outside changes appear after the next refresh.
	 */
	private List<MapCell> mData;
	private Context context;
	
	public ListAdaterImpScan(Context c,List<MapCell> data){
		mData=data;
		context=c;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row views are reused, but the text view is looked up again on each bind because no
		// holder is kept.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.layout_scan_listview_cell, null);
		}
		// A kind not matched by the switch leaves the row text empty.
		String titlecontent="";
		// The object in first must be the bean class that matches the kind in second, or the cast
		// throws ClassCastException.
		switch(mData.get(position).second){
		case BOOK:
			BooksBean bb=(BooksBean) mData.get(position).first;
			titlecontent=bb.getBookTitle();
			break;
		case IMAGE:
			PhotoBean pb=(PhotoBean) mData.get(position).first;
			titlecontent=pb.getPicIndexTheme();
			break;
		case MAGAZINE:
			PagerBean pbb=(PagerBean) mData.get(position).first;
			titlecontent=pbb.getTitle();
			break;
		case QUESTION:
			AnswerBean ab=(AnswerBean) mData.get(position).first;
			titlecontent=ab.getNAME();
			break;
		case VIDEO:
			VideoBean vb=(VideoBean) mData.get(position).first;
			titlecontent=vb.getShowName();
			break;	
		}
		TextView text=(TextView) convertView.findViewById(R.id.scan_listcell_txt);
		text.setText(titlecontent);
		return convertView;
	}

}
