package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.bean.PagerBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;
import com.drarorel.android.data.ServerAddr;

import java.util.ArrayList;

/**
 * 期刊列表：封面、刊名、最新一期
 */
public class PagerListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PagerBean> list;

	public PagerListAdapter(Context context, ArrayList<PagerBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PagerBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_pager_list, null);
		}
		PagerBean bean = list.get(position);
		ImageLoad.newInstance(context.getApplicationContext()).displayImage(coverUrl(bean), (ImageView) convertView.findViewById(R.id.iv));
		((TextView) convertView.findViewById(R.id.title)).setText(bean.getTitle());
		((TextView) convertView.findViewById(R.id.issue)).setText("最新一期：" + bean.getNewYearIssue());
		return convertView;
	}

	/** 期刊最新一期的封面 */
	public static String coverUrl(PagerBean bean) {
		return ServerAddr.IMAGE_PAGER_URL + bean.getId() + "/" + bean.getId() + bean.getNewYearIssue() + ".jpg";
	}
}
