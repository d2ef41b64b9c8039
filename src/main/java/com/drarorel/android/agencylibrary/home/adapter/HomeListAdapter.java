/*
 * Draws the home page as one section per knowledge-base category, in the order of TITLES, each
 * with a "more" link to that category's list screen and up to six item cells laid out three per
 * row. The section position is at once the key into the data map and the index into TITLES and
 * LISTS, so the three must stay aligned. Tapping a cell goes through openDetail, which records the
 * item in the browsing history before opening its detail screen.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord;
import com.drarorel.android.agencylibrary.home.activity.AnswerDetailActivity;
import com.drarorel.android.agencylibrary.home.activity.AnswerListActivity;
import com.drarorel.android.agencylibrary.home.activity.Book_detailsActivity;
import com.drarorel.android.agencylibrary.home.activity.BooksListActivity;
import com.drarorel.android.agencylibrary.home.activity.PagerListActivity;
import com.drarorel.android.agencylibrary.home.activity.PaperDetailActivity;
import com.drarorel.android.agencylibrary.home.activity.PhotoDetailActivity;
import com.drarorel.android.agencylibrary.home.activity.PhotoListActivity;
import com.drarorel.android.agencylibrary.home.activity.VideoListActivity;
import com.drarorel.android.agencylibrary.home.activity.Video_detailActivity;
import com.drarorel.android.agencylibrary.home.bean.AnswerBean;
import com.drarorel.android.agencylibrary.home.bean.BooksBean;
import com.drarorel.android.agencylibrary.home.bean.PagerBean;
import com.drarorel.android.agencylibrary.home.bean.ParentBean;
import com.drarorel.android.agencylibrary.home.bean.PhotoBean;
import com.drarorel.android.agencylibrary.home.bean.VideoBean;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;
import com.drarorel.android.agencylibrary.home.view.PullDragLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 首页知识库：每个分类一行(第i行对应第i个标签)，有标题、"更多"和最多6个条目
 */
public class HomeListAdapter extends BaseAdapter {
	/**
	 * TITLES and LISTS are parallel: index 2 is the video section and its list screen, and the
	 * same index is the key expected for videos in the data map.
	 */
	private static final String[] TITLES = {"图书", "期刊", "视频", "图片", "问答"};
	private static final Class<?>[] LISTS = {BooksListActivity.class, PagerListActivity.class,
			VideoListActivity.class, PhotoListActivity.class, AnswerListActivity.class};
	private static final int MAX_CELLS = 6;
	private static final int COLUMNS = 3;

	private Context context;
	/**
	 * Held as given, not copied; a category with no entry in the map is drawn as a section with a
	 * title and no cells.
	 */
	private HashMap<Integer, ArrayList> data;

	/**
	 * @param pulldrag 首页的拖动布局，由HomeFragment控制
	 * @param data 分类序号 -> 该分类的条目(BooksBean, PagerBean, VideoBean, PhotoBean, AnswerBean)
	 */
	public HomeListAdapter(Context context, PullDragLayout pulldrag, HashMap<Integer, ArrayList> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public ArrayList getItem(int position) {
		ArrayList list = data.get(position);
		// Missing keys yield a fresh empty list, so getView never sees null.
		return list == null ? new ArrayList() : list;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new section view is inflated on every call instead of reusing convertView, because
		// cells are appended to the cells container and a reused view would keep the cells of its
		// previous binding.
		View view = View.inflate(context, R.layout.item_home_section, null);
		((TextView) view.findViewById(R.id.tv_section)).setText(TITLES[position]);
		view.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, LISTS[position]));
			}
		});
		LinearLayout cells = (LinearLayout) view.findViewById(R.id.cells);
		ArrayList list = getItem(position);
		LinearLayout row = null;
		// At most MAX_CELLS items are shown; a new horizontal row starts at indexes 0 and 3, so
		// seven items give two rows of three and the seventh is left out.
		for (int i = 0; i < Math.min(list.size(), MAX_CELLS); i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				// 空位补齐，每格等宽
				row.setWeightSum(COLUMNS);
				cells.addView(row);
			}
			// Each cell gets width 0 and weight 1 against a weight sum of 3, so a row holding one
			// item gives it a third of the width instead of stretching it.
			row.addView(getCell((ParentBean) list.get(i)),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		return view;
	}

	/**
	 * Picks title and image by the bean's runtime class and reuses each list adapter's coverUrl,
	 * so home cells and list rows load the same image address; a bean of none of these classes
	 * gets no text or image.
	 */
	private View getCell(final ParentBean bean) {
		View cell = View.inflate(context, R.layout.item_home_cell, null);
		ImageView iv = (ImageView) cell.findViewById(R.id.iv);
		TextView tv = (TextView) cell.findViewById(R.id.tv);
		ImageLoad imageLoad = ImageLoad.newInstance(context.getApplicationContext());
		if (bean instanceof BooksBean) {
			tv.setText(((BooksBean) bean).getBookTitle());
			imageLoad.displayImage(BookListAdapter.coverUrl((BooksBean) bean), iv);
		} else if (bean instanceof PagerBean) {
			tv.setText(((PagerBean) bean).getTitle());
			imageLoad.displayImage(PagerListAdapter.coverUrl((PagerBean) bean), iv);
		} else if (bean instanceof VideoBean) {
			tv.setText(((VideoBean) bean).getShowName());
			imageLoad.displayImage(VideoListAdapter.coverUrl((VideoBean) bean), iv);
		} else if (bean instanceof PhotoBean) {
			tv.setText(((PhotoBean) bean).getPicIndexTheme());
			imageLoad.displayImage(PhotoListAdapter.coverUrl((PhotoBean) bean), iv);
		} else if (bean instanceof AnswerBean) {
			tv.setText(((AnswerBean) bean).getNAME());
			imageLoad.displayImage(AnswerListAdapter.coverUrl((AnswerBean) bean), iv);
		}
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail(bean);
			}
		});
		return cell;
	}

	/**
	 * 打开详情页并记入浏览历史，与各列表页相同
	 */
	private void openDetail(ParentBean bean) {
		Intent intent;
		Bundle mBundle = new Bundle();
		// Each branch records the bean under its history type before starting the screen and puts
		// it under the extra key that screen reads, such as "video" for Video_detailActivity.
		if (bean instanceof BooksBean) {
			Scanrecord.getInstance().addRecord(bean, Scanrecord.TYPE.BOOK);
			intent = new Intent(context, Book_detailsActivity.class);
			mBundle.putParcelable("book", (BooksBean) bean);
		} else if (bean instanceof PagerBean) {
			Scanrecord.getInstance().addRecord(bean, Scanrecord.TYPE.MAGAZINE);
			intent = new Intent(context, PaperDetailActivity.class);
			mBundle.putParcelable("pager", (PagerBean) bean);
		} else if (bean instanceof VideoBean) {
			Scanrecord.getInstance().addRecord(bean, Scanrecord.TYPE.VIDEO);
			intent = new Intent(context, Video_detailActivity.class);
			mBundle.putParcelable("video", (VideoBean) bean);
		} else if (bean instanceof PhotoBean) {
			Scanrecord.getInstance().addRecord(bean, Scanrecord.TYPE.IMAGE);
			intent = new Intent(context, PhotoDetailActivity.class);
			mBundle.putParcelable("photo", (PhotoBean) bean);
		} else {
			Scanrecord.getInstance().addRecord(bean, Scanrecord.TYPE.QUESTION);
			intent = new Intent(context, AnswerDetailActivity.class);
			mBundle.putParcelable("answer", (AnswerBean) bean);
		}
		intent.putExtras(mBundle);
		context.startActivity(intent);
	}
}
