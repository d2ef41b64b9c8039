/*
 * Shows a paged grid of videos, filled either from the search term in the starting intent or from
 * a classification chosen in a popup, and opens a detail screen when an item is tapped. onCreate
 * reads the "search" extra and initView wires the views, then initData asks BookListData for page
 * currentPage with handler as the callback. The handler parses each JSON reply with Gson into
 * VideoBean rows and adds them to videoDataList, which backs the grid adapter. Footer loads go
 * through loadMore, which advances currentPage while fewer than count items have been requested.
 * Choosing a new classification resets paging and sets isSetFirst so the next reply replaces the
 * list.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord;
import com.drarorel.android.agencylibrary.data.BookListData;
import com.drarorel.android.agencylibrary.home.adapter.PWBookListAdapter;
import com.drarorel.android.agencylibrary.home.adapter.VideoListAdapter;
import com.drarorel.android.agencylibrary.home.bean.BookListBean;
import com.drarorel.android.agencylibrary.home.bean.VideoBean;
import com.drarorel.android.agencylibrary.home.utils.CommonUtils;
import com.drarorel.android.agencylibrary.home.view.AbPullToRefreshView;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class VideoListActivity extends Activity implements
		AbPullToRefreshView.OnFooterLoadListener, View.OnClickListener {
	private Context context;
	/**
	 * pageSize is never sent with a request; loadMore only compares currentPage * pageSize with
	 * count.
	 */
	private int pageSize = 10;
	private int currentPage = 1;
	private VideoListAdapter adapter;
	private GridView gridView;
	private AbPullToRefreshView mPullRefreshView;
	private ArrayList<Integer> list;
	// 总数
	private int count = 0;
	private ArrayList<VideoBean> listBean;
	/**
	 * Backs the grid adapter, and grid positions index straight into it, so it is changed in place
	 * and never reassigned.
	 */
	private ArrayList<VideoBean> videoDataList;

	private ArrayList<String> itemText;
	private PopupWindow pw;
	// 当前分类名
	private String currentCode = "";

	private TextView search_result_tv;
	private TextView tv_num;
	private ImageView search;
	private LinearLayout classify;
	private LinearLayout back;
	private TextView name;
	private TextView title;
	private ImageView iv;
	private LinearLayout classify_ll;
	/** 是否初始化加载 */
	private boolean isSetFirst = false;
	/** 当前选中的分类位置，0为全部 */
	private int currentPosition = 0;
	/** 手动搜索内容 */
	private String search_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videolist);
		context = this;
		// A non-null extra puts the screen in search mode for its whole life; null means
		// classification browsing.
		search_tv = getIntent().getStringExtra("search");
		initView();
	}

	private void initView() {
		back = (LinearLayout) findViewById(R.id.back);
		search = (ImageView) findViewById(R.id.search);
		name = (TextView) findViewById(R.id.name);
		classify = (LinearLayout) findViewById(R.id.classify);
		mPullRefreshView = (AbPullToRefreshView) findViewById(R.id.pullRefreshView);
		gridView = (GridView) findViewById(R.id.gridView);
		title = (TextView) findViewById(R.id.title);
		iv = (ImageView) findViewById(R.id.iv);
		classify_ll = (LinearLayout) findViewById(R.id.classify_ll);
		search_result_tv = (TextView) findViewById(R.id.search_result_tv);
		tv_num =(TextView) findViewById(R.id.tv_num);
		listBean = new ArrayList<VideoBean>();
		videoDataList = new ArrayList<VideoBean>();
		pw = new PopupWindow(context);
		back.setOnClickListener(this);
		search.setOnClickListener(this);
		classify.setOnClickListener(this);
		// Only footer paging is enabled; there is no pull-down refresh.
		mPullRefreshView.setPullRefreshEnable(false);
		mPullRefreshView.setOnFooterLoadListener(this);
		mPullRefreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));

		adapter = new VideoListAdapter(context, videoDataList);
		gridView.setAdapter(adapter);


		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VideoBean bean = videoDataList.get(position);
				// 添加阅览记录(视频)
				Scanrecord.getInstance().addRecord(bean, Scanrecord.TYPE.VIDEO);
				Intent intent = new Intent(context, Video_detailActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("video", bean);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});

		// In search mode the classification bar is hidden and the result line shows progress until
		// the first reply.
		if (search_tv != null) {
			classify_ll.setVisibility(View.GONE);
			search_result_tv.setVisibility(View.VISIBLE);
			search_result_tv.setText("正在搜索中...");
		} else {
			classify_ll.setVisibility(View.VISIBLE);
			search_result_tv.setVisibility(View.GONE);
		}
		// Entry order must match the position checks in showPW: 0, 1 and 2.
		itemText = new ArrayList<String>();
		itemText.add("全部");
		itemText.add("种植技术");
		itemText.add("养殖技术");
		initData(search_tv);
	}

	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		loadMore();
	}

	public void loadMore() {
		// With count 25 and pageSize 10: page 1 gives 10 < 25 and loads page 2; page 2 gives 20 <
		// 25 and loads page 3; page 3 gives 30, not below 25, so the toast shows.
		if (currentPage * pageSize < count) {
			// Without a network initData sends nothing, so the page is kept for the next try.
			if (CommonUtils.isNetworkConnected(context)) {
				currentPage++;
			}
			// Later pages must append to the list, not replace it.
			isSetFirst = false;
			initData(search_tv);
		} else {
			CommonUtils.showToast(VideoListActivity.this, "无更多数据");
		}
		// Runs as soon as initData returns, not when the reply reaches the handler.
		mPullRefreshView.onFooterLoadFinish();
	}

	public void initData(String search_tv) {
		if (CommonUtils.isNetworkConnected(context)) {
			try {
				// A search term takes precedence over the classification. An empty currentCode means
				// no classification filter.
				if (search_tv != null) {
					BookListData.getVideoDataBySearch(handler, currentPage, search_tv);
				} else {
					if ("".equals(currentCode)) {
						BookListData.getVideoListData(handler, currentPage);
					} else {
						BookListData.getVideoDataByClassify(handler, currentPage, currentCode);
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// No request is sent in this case, so the list and page stay as they are.
			CommonUtils.show(context, "网络状态异常");
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply JSON is read from the "result" key of the message data.
			String result = msg.getData().getString("result");
			Gson gson = new Gson();
			BookListBean bookListBean = gson.fromJson(result,
					BookListBean.class);
			// Gson gives null for a null result, which lands in the "无数据" branch.
			if (bookListBean != null) {
				count = bookListBean.Count;
				// count is overwritten by each reply's total, so loadMore always checks against
				// the latest one.
				tv_num.setText("共"+count+"个");
				// This text is set in both modes but is only visible in search mode.
				search_result_tv.setText("共搜索到 "
						+ Html.fromHtml("<font color=#ff0000>" + search_tv
								+ "</font>") + " " + count + "条");
				ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
				// Each row carries Cells of Name/Value pairs. Names that are not listed are
				// ignored, and a missing name leaves that field unset.
				for (BookListBean.BookBean i : bookBean) {
					ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
					VideoBean bean = new VideoBean();

					for (BookListBean.BookInfo b : bookInfo) {
						if ("ColumnName".equals(b.Name)) {
							bean.setColumnName(b.Value);
						} else if ("Duration".equals(b.Name)) {
							bean.setDuration(b.Value);
						} else if ("Id".equals(b.Name)) {
							bean.setId(b.Value);
						} else if ("ShowName".equals(b.Name)) {
							// Every "#" and "$" is stripped, so "#Title$" becomes "Title".
							bean.setShowName(b.Value.replace("#", "").replace(
									"$", ""));
						} else if ("BroadCastDate".equals(b.Name)) {
							bean.setBroadCastDate(b.Value);
						} else if ("ShowInfo".equals(b.Name)) {
							bean.setShowInfo(b.Value);
						} else if ("SubjectCode".equals(b.Name)) {
							bean.setSubjectCode(b.Value);
						}
					}
					listBean.add(bean);
				}
				// listBean is only a buffer for this one response. It is cleared below so the next
				// page does not append these rows again. A new classification's first page replaces
				// the list, so the reply to one chosen before the last one's arrived is not kept.
				if (isSetFirst) {
					videoDataList.clear();
				}
				videoDataList.addAll(listBean);
				if (isSetFirst) {
					// isSetFirst stays true until loadMore clears it, so until then each reply
					// replaces the list and rebinds the adapter.
					gridView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				listBean.clear();
			} else {
				search_result_tv.setText("无数据");
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.search:
			Intent intent = new Intent(context, SearchActivity.class);
			intent.putExtra("classify", "视频");
			startActivity(intent);
			break;
		case R.id.classify:
			showPW(classify, title, iv, itemText);
			break;
		}
	}

	/**
	 * A new content view and adapter are built on each call, while the single pw field is reused,
	 * along with its listeners.
	 */
	private void showPW(final LinearLayout ll, final TextView tv,
			final ImageView iv, final ArrayList<String> list) {
		View view = View.inflate(context, R.layout.pw_book_list, null);
		ListView listview = (ListView) view.findViewById(R.id.listview);

		PWBookListAdapter adapter = new PWBookListAdapter(context, list);
		listview.setAdapter(adapter);

		LinearLayout bottom = (LinearLayout) view.findViewById(R.id.bottom);
		// The arrow points up while the popup is open; the dismiss listener turns it back down.
		iv.setBackgroundResource(R.drawable.arrow_up);
		bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
		});

		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				iv.setBackgroundResource(R.drawable.arrow_down);
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the entry that is already selected only closes the popup.
				if (currentPosition != position) {
					currentPosition = position;
					isSetFirst = true;
					String string = list.get(position);
					tv.setText(string);
					currentPage = 1;
					// The grid is emptied at once, so it shows nothing until the first page of the
					// new classification arrives.
					videoDataList.clear();
					VideoListActivity.this.adapter.notifyDataSetChanged();
					// Positions follow the itemText order: 0 loads everything with currentCode "",
					// while 1 and 2 send the codes "A" and "B".
					if (position == 0) {
						try {
							currentCode = "";
							// These requests skip the network check that initData makes.
							BookListData.getVideoListData(handler, currentPage);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (position == 1) {
						try {
							currentCode = "A";
							BookListData.getVideoDataByClassify(handler,
									currentPage, "A");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (position == 2) {
						try {
							currentCode = "B";
							BookListData.getVideoDataByClassify(handler,
									currentPage, "B");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				pw.dismiss();
			}
		});

		pw.setContentView(view);
		pw.setWidth(LayoutParams.MATCH_PARENT);
		pw.setHeight(LayoutParams.MATCH_PARENT);

		pw.setFocusable(true);
		// A zero colour is a fully transparent background drawable.
		pw.setBackgroundDrawable(new ColorDrawable(0));
		// getHeight returns the MATCH_PARENT value set above, which is -1, so the popup drops one
		// pixel above the bottom of the anchor.
		int height = pw.getHeight();
		pw.update();
		pw.showAsDropDown(ll, 0, height);
	}
}
