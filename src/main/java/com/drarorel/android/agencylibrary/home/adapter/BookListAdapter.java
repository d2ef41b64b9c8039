/*
 * Fills a book row from a BooksBean and builds the cover address from BookNo, which
 * HomeListAdapter reuses for its book cells.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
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
public class BookListAdapter extends BeanListAdapter<BooksBean> {
	public BookListAdapter(Context context, ArrayList<BooksBean> list) {
		super(context, list, R.layout.item_book_list);
	}

	@Override
	protected void bind(View row, BooksBean bean) {
		// Each label is concatenated in front of its value, so a null creator shows the label
		// followed by the word null.
		ImageLoad.newInstance(context.getApplicationContext()).displayImage(coverUrl(bean), (ImageView) row.findViewById(R.id.iv));
		((TextView) row.findViewById(R.id.title)).setText(bean.getBookTitle());
		((TextView) row.findViewById(R.id.creator)).setText("作者：" + bean.getCreator());
		((TextView) row.findViewById(R.id.publisher)).setText("出版社：" + bean.getPublisher());
		((TextView) row.findViewById(R.id.date)).setText("出版日期：" + bean.getPublishDate());
	}

	/** 图书封面 */
	public static String coverUrl(BooksBean bean) {
		// The cover file is the book number plus .jpg under IMAGE_URL, so book number 123 maps to
		// IMAGE_URL followed by 123.jpg.
		return ServerAddr.IMAGE_URL + bean.getBookNo() + ".jpg";
	}
}
