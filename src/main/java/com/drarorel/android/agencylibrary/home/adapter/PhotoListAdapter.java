package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.data.PhotoDetailsData;
import com.drarorel.android.agencylibrary.home.bean.BookListBean;
import com.drarorel.android.agencylibrary.home.bean.PhotoBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;
import com.drarorel.android.data.ServerAddr;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图片集列表：封面(第一张图片)、主题、张数、分类
 */
public class PhotoListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PhotoBean> list;

	public PhotoListAdapter(Context context, ArrayList<PhotoBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PhotoBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_photo_list, null);
		}
		PhotoBean bean = list.get(position);
		displayCover(context, bean, (ImageView) convertView.findViewById(R.id.iv));
		((TextView) convertView.findViewById(R.id.title)).setText(bean.getPicIndexTheme());
		((TextView) convertView.findViewById(R.id.num)).setText("共" + bean.getPicIndexNum() + "张");
		((TextView) convertView.findViewById(R.id.subject)).setText(bean.getSubjectName());
		return convertView;
	}

	/** 图片集编号 -> 封面地址 */
	private static HashMap<String, String> sCoverUrl = new HashMap<String, String>();
	/** 图片集编号 -> 等待封面的ImageView */
	private static HashMap<String, ImageView> sWaiting = new HashMap<String, ImageView>();

	/**
	 * 图片集封面是集里的第一张图片：先查出它的文件名，再显示
	 */
	public static void displayCover(final Context context, PhotoBean bean, ImageView iv) {
		final String id = bean.getPicIndexID();
		iv.setTag(id);
		if (sCoverUrl.containsKey(id)) {
			ImageLoad.newInstance(context.getApplicationContext()).displayImage(sCoverUrl.get(id), iv);
			return;
		}
		iv.setImageResource(R.mipmap.empty);
		if (sWaiting.put(id, iv) != null) {
			return;// 已在查询
		}
		try {
			PhotoDetailsData.getPhotoCoverData(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					ImageView view = sWaiting.remove(id);
					BookListBean result = new Gson().fromJson(msg.getData().getString("result"), BookListBean.class);
					if (result == null || result.Rows == null || result.Rows.isEmpty()) {
						return;
					}
					for (BookListBean.BookInfo b : result.Rows.get(0).Cells) {
						if ("PicFileName".equals(b.Name)) {
							sCoverUrl.put(id, ServerAddr.IMAGE_PHOTO_URL + id + "/m_" + b.Value);
						}
					}
					if (sCoverUrl.containsKey(id) && id.equals(view.getTag())) {
						ImageLoad.newInstance(context.getApplicationContext()).displayImage(sCoverUrl.get(id), view);
					}
				}
			}, id, 0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
