/*
 * Fills a picture-set row with cover, theme, picture count and subject, and builds the cover
 * address shared with HomeListAdapter.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.bean.PhotoBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;
import com.drarorel.android.data.ServerAddr;

import java.util.ArrayList;

/**
 * 图片集列表：封面、主题、张数、分类
 */
public class PhotoListAdapter extends BeanListAdapter<PhotoBean> {
	public PhotoListAdapter(Context context, ArrayList<PhotoBean> list) {
		super(context, list, R.layout.item_photo_list);
	}

	@Override
	protected void bind(View row, PhotoBean bean) {
		// The count is wrapped in 共 and 张, so a set of 12 pictures reads 共12张.
		ImageLoad.newInstance(context.getApplicationContext()).displayImage(coverUrl(bean), (ImageView) row.findViewById(R.id.iv));
		((TextView) row.findViewById(R.id.title)).setText(bean.getPicIndexTheme());
		((TextView) row.findViewById(R.id.num)).setText("共" + bean.getPicIndexNum() + "张");
		((TextView) row.findViewById(R.id.subject)).setText(bean.getSubjectName());
	}

	/** 图片集封面 */
	public static String coverUrl(PhotoBean bean) {
		// The cover file is the set's PicIndexID plus .jpg under IMAGE_PHOTO_URL.
		return ServerAddr.IMAGE_PHOTO_URL + bean.getPicIndexID() + ".jpg";
	}
}
