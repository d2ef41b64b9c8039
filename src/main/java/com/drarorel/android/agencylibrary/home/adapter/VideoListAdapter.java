package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.bean.VideoBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;
import com.drarorel.android.data.ServerAddr;

import java.util.ArrayList;

/**
 * 视频格子：缩略图、名称、时长
 */
public class VideoListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<VideoBean> list;

	public VideoListAdapter(Context context, ArrayList<VideoBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public VideoBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_video_grid, null);
		}
		VideoBean bean = list.get(position);
		ImageLoad.newInstance(context.getApplicationContext()).displayImage(coverUrl(bean), (ImageView) convertView.findViewById(R.id.iv));
		((TextView) convertView.findViewById(R.id.title)).setText(bean.getShowName());
		((TextView) convertView.findViewById(R.id.duration)).setText("时长：" + bean.getDuration());
		return convertView;
	}

	/** 视频缩略图 */
	public static String coverUrl(VideoBean bean) {
		return ServerAddr.IMAGE_VIDEO_URL + bean.getId() + ".jpg";
	}
}
