/*
 * Fills a video grid cell with thumbnail, show name and duration, and builds the thumbnail address
 * also used by HomeListAdapter and Video_detailActivity.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.bean.VideoBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;
import com.drarorel.android.data.ServerAddr;

import java.util.ArrayList;

/**
 * 视频格子：缩略图、节目名、时长
 */
public class VideoListAdapter extends BeanListAdapter<VideoBean> {
	public VideoListAdapter(Context context, ArrayList<VideoBean> list) {
		super(context, list, R.layout.item_video_grid);
	}

	@Override
	protected void bind(View row, VideoBean bean) {
		ImageLoad.newInstance(context.getApplicationContext()).displayImage(coverUrl(bean), (ImageView) row.findViewById(R.id.iv));
		((TextView) row.findViewById(R.id.title)).setText(bean.getShowName());
		((TextView) row.findViewById(R.id.duration)).setText("时长：" + bean.getDuration());
	}

	/** 视频缩略图 */
	public static String coverUrl(VideoBean bean) {
		// The thumbnail is the video's Id plus .jpg under IMAGE_VIDEO_URL; the same Id is what
		// Video_detailActivity passes to ReadAndDownload as the instance id.
		return ServerAddr.IMAGE_VIDEO_URL + bean.getId() + ".jpg";
	}
}
