/*
 * Fills a journal row with cover, title and latest issue, and builds the cover address that
 * HomeListAdapter also uses.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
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
public class PagerListAdapter extends BeanListAdapter<PagerBean> {
	public PagerListAdapter(Context context, ArrayList<PagerBean> list) {
		super(context, list, R.layout.item_pager_list);
	}

	@Override
	protected void bind(View row, PagerBean bean) {
		ImageLoad.newInstance(context.getApplicationContext()).displayImage(coverUrl(bean), (ImageView) row.findViewById(R.id.iv));
		((TextView) row.findViewById(R.id.title)).setText(bean.getTitle());
		((TextView) row.findViewById(R.id.issue)).setText("最新一期：" + bean.getNewYearIssue());
	}

	/** 期刊最新一期的封面 */
	public static String coverUrl(PagerBean bean) {
		// The address uses the journal id as a folder and joins id and latest year-issue in the
		// file name: id ABC with issue 201503 gives IMAGE_PAGER_URL followed by ABC/ABC201503.jpg.
		return ServerAddr.IMAGE_PAGER_URL + bean.getId() + "/" + bean.getId() + bean.getNewYearIssue() + ".jpg";
	}
}
