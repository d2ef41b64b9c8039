package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.bean.BooksBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;
import com.drarorel.android.data.ServerAddr;

import java.util.ArrayList;

/**
 * 图书列表：封面、书名、作者、出版社、出版日期
 */
public class BookListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<BooksBean> list;

	public BookListAdapter(Context context, ArrayList<BooksBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public BooksBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_book_list, null);
		}
		BooksBean bean = list.get(position);
		ImageLoad.newInstance(context.getApplicationContext()).displayImage(coverUrl(bean), (ImageView) convertView.findViewById(R.id.iv));
		((TextView) convertView.findViewById(R.id.title)).setText(bean.getBookTitle());
		((TextView) convertView.findViewById(R.id.creator)).setText("作者：" + bean.getCreator());
		((TextView) convertView.findViewById(R.id.publisher)).setText("出版社：" + bean.getPublisher());
		((TextView) convertView.findViewById(R.id.date)).setText("出版日期：" + bean.getPublishDate());
		return convertView;
	}

	/** 图书封面 */
	public static String coverUrl(BooksBean bean) {
		return ServerAddr.IMAGE_URL + bean.getBookNo() + ".jpg";
	}
}
