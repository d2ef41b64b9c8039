/*
 * Binds each question row to the item_answer_list layout, loading IMG as the picture and showing
 * NAME and INTRODUCTION.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.bean.AnswerBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;

import java.util.ArrayList;

/**
 * 问答列表：图片、问题、简介
 */
public class AnswerListAdapter extends BeanListAdapter<AnswerBean> {
	public AnswerListAdapter(Context context, ArrayList<AnswerBean> list) {
		super(context, list, R.layout.item_answer_list);
	}

	@Override
	protected void bind(View row, AnswerBean bean) {
		ImageLoad.newInstance(context.getApplicationContext()).displayImage(coverUrl(bean), (ImageView) row.findViewById(R.id.iv));
		((TextView) row.findViewById(R.id.title)).setText(bean.getNAME());
		((TextView) row.findViewById(R.id.intro)).setText(bean.getINTRODUCTION());
	}

	/** 问答的图片(IMG为完整地址) */
	public static String coverUrl(AnswerBean bean) {
		// Returns an empty string instead of null when IMG is missing, so the image loader always
		// receives a string; HomeListAdapter uses this for its question cells as well.
		return bean.getIMG() == null ? "" : bean.getIMG();
	}
}
