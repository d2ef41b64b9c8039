package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.bean.AnswerBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;

import java.util.ArrayList;

/**
 * 问答列表：图片、问题、简介
 */
public class AnswerListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<AnswerBean> list;

	public AnswerListAdapter(Context context, ArrayList<AnswerBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AnswerBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_answer_list, null);
		}
		AnswerBean bean = list.get(position);
		ImageLoad.newInstance(context.getApplicationContext()).displayImage(coverUrl(bean), (ImageView) convertView.findViewById(R.id.iv));
		((TextView) convertView.findViewById(R.id.title)).setText(bean.getNAME());
		((TextView) convertView.findViewById(R.id.intro)).setText(bean.getINTRODUCTION());
		return convertView;
	}

	/** 问答的图片(IMG为完整地址) */
	public static String coverUrl(AnswerBean bean) {
		return bean.getIMG() == null ? "" : bean.getIMG();
	}
}
