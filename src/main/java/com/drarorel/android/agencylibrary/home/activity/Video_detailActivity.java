/*
 * Shows one video's details from the VideoBean passed under the "video" extra and, on play, asks
 * the shared ReadAndDownload instance for a download address. The reply arrives on the handler
 * field, which swaps the cover image for the VideoView and starts streaming, or shows a prompt
 * with the error code. Play needs a login: when isLoginWithPrompt returns false no request is
 * made.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.adapter.VideoListAdapter;
import com.drarorel.android.agencylibrary.home.bean.VideoBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;
import com.drarorel.android.agencylibrary.util.ReadAndDownload;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.data.server.SyncUtility;

/**
 * 视频详情：显示视频信息，播放时取下载地址后在VideoView中播放
 */
public class Video_detailActivity extends Activity implements View.OnClickListener {
	private VideoBean bean;
	private ImageView iv;
	private VideoView video;
	private ReadAndDownload mRd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_detail);
		// The extra is required, since onCreate reads fields of bean right away; without a "video"
		// parcelable the calls below get a null bean.
		bean = (VideoBean) getIntent().getParcelableExtra("video");
		iv = (ImageView) findViewById(R.id.iv);
		video = (VideoView) findViewById(R.id.video);
		video.setMediaController(new MediaController(this));
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.play).setOnClickListener(this);

		((TextView) findViewById(R.id.title)).setText(bean.getShowName());
		((TextView) findViewById(R.id.tv_content)).setText("栏目：" + bean.getColumnName() + "\n播出时间："
				+ bean.getBroadCastDate() + "\n时长：" + bean.getDuration() + "\n\n" + bean.getShowInfo());
		ImageLoad.newInstance(getApplicationContext()).displayImage(VideoListAdapter.coverUrl(bean), iv);
		mRd = ReadAndDownload.getInstance();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.play:
			// ReadAndDownload是单例，点击时再设置本视频
			mRd.setTypeId(ReadAndDownload.CACV_ID);
			mRd.setInstanceId(bean.getId());
			mRd.setTitle(bean.getShowName());
			mRd.setContext(this);
			if (AgencyLibraryApplication.GetMyCnkiAccount().isLoginWithPrompt(this)) {
				mRd.getDownloadUrl(handler);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Built with the default constructor while the activity is constructed, so it runs on the main
	 * thread's looper; messages with any other what are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != ReadAndDownload.FETCH_DOWNLOAD_URL_VIDEO_IMAGE) {
				return;
			}
			SyncUtility.FetchDownloadUrl fetch = (SyncUtility.FetchDownloadUrl) msg.obj;
			String downloadurl = null;
			// downloadurl stays null when the fetch failed or the JSON has no readable downurl
			// string, which routes to the prompt branches below.
			if (fetch.isok) {
				try {
					downloadurl = fetch.json.getString("downurl");
				} catch (Exception ex) {
				}
			}
			if (downloadurl != null) {
				iv.setVisibility(View.GONE);
				video.setVisibility(View.VISIBLE);
				video.setVideoURI(Uri.parse(downloadurl));
				video.start();
			} else if (fetch.errcode != 0) {
				mRd.showPrompt(String.format("%s(%d)", getResources().getString(R.string.text_get_download_url_failed),
						fetch.errcode), Video_detailActivity.this);
			} else {
				mRd.showPrompt(R.string.text_get_download_url_failed, Video_detailActivity.this);
			}
		}
	};
}
