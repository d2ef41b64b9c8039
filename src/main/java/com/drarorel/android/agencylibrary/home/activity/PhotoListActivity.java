/*
 * Shows a paged list of photo records fetched through BookListData: all photos, photos of one
 * classify code, or search results when the activity is started with a "search" extra. Requests go
 * out from initData and the classify popup, and replies come back on handler as a JSON string
 * under "result", which parserData maps into PhotoBean objects and appends to, or swaps into, the
 * list behind PhotoListAdapter. currentPage, currentCode, isSetFirst and count are shared state: a
 * popup choice resets the page and sets isSetFirst, while loadMore advances the page and clears
 * it. Classify entries are fetched on a tap while only "全部" exists, then cached in itemText and
 * classifyList. Tapping a photo records it in Scanrecord and opens PhotoDetailActivity.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord;
import com.drarorel.android.agencylibrary.data.BookListData;
import com.drarorel.android.agencylibrary.home.adapter.PWBookListAdapter;
import com.drarorel.android.agencylibrary.home.adapter.PhotoListAdapter;
import com.drarorel.android.agencylibrary.home.bean.BookListBean;
import com.drarorel.android.agencylibrary.home.bean.BookListBean.BookBean;
import com.drarorel.android.agencylibrary.home.bean.BookListBean.BookInfo;
import com.drarorel.android.agencylibrary.home.bean.PhotoBean;
import com.drarorel.android.agencylibrary.home.bean.PhotoClassifyBean;
import com.drarorel.android.agencylibrary.home.utils.CommonUtils;
import com.drarorel.android.agencylibrary.home.view.AbPullToRefreshView;
import com.drarorel.android.agencylibrary.home.view.AbPullToRefreshView.OnFooterLoadListener;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PhotoListActivity extends Activity implements OnClickListener,
		OnFooterLoadListener {
	private AbPullToRefreshView mPullRefreshView;
	private ListView listview;
	private LinearLayout back;
	private ImageView search;
	private LinearLayout classify;
	/**
	 * 1-based page number sent with every request; a popup choice resets it to 1.
	 */
	private int currentPage = 1;
	/**
	 * Only used by loadMore to judge whether more pages exist; it is not passed to BookListData.
	 */
	private int pageSize = 10;
	private PhotoListAdapter adapter;
	/**
	 * Raw list of PhotoBean that is the adapter's own backing list, so clear/addAll followed by
	 * notifyDataSetChanged redraws the ListView.
	 */
	private ArrayList bookDataList;
	/**
	 * Scratch list for the beans of one reply; emptied after they are copied into bookDataList.
	 */
	private ArrayList listBean;
	private Context context;
	/**
	 * Total number of records reported by the latest reply's Count field.
	 */
	private int count = 0;
	private TextView title;
	private TextView name;
	private ImageView iv;
	/**
	 * Popup labels: index 0 is "全部" and index n is the subject of classifyList entry n - 1.
	 */
	private ArrayList<String> itemText;
	private PopupWindow pw;
	private LinearLayout classify_ll;
	/**
	 * Classify code used by initData; empty means no filter.
	 */
	private String currentCode = "";
	private TextView tv_num;
	/**
	 * The chosen classify index; 0 means the "全部" entry.
	 */
	private int currentPosition = 0;
	/**
	 * Keyword from the starting intent; null when the activity was not opened from a search.
	 */
	private String search_tv;
	private TextView search_result_tv;
	/**
	 * When true, the next reply replaces the list and scrolls to the top; when false it is
	 * appended.
	 */
	private boolean isSetFirst = true;
	private ArrayList<PhotoClassifyBean> classifyList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookslist);
		context = this;
		search_tv = getIntent().getStringExtra("search");
		initView();
	}

	private void initView() {
		back = (LinearLayout) findViewById(R.id.back);
		search = (ImageView) findViewById(R.id.search);
		name = (TextView) findViewById(R.id.name);
		name.setText("图片");
		classify = (LinearLayout) findViewById(R.id.classify);
		mPullRefreshView = (AbPullToRefreshView) findViewById(R.id.mPullRefreshView);
		listview = (ListView) findViewById(R.id.listview);
		title = (TextView) findViewById(R.id.title);
		iv = (ImageView) findViewById(R.id.iv);
		classify_ll = (LinearLayout) findViewById(R.id.classify_ll);
		tv_num = (TextView) findViewById(R.id.tv_num);
		search_result_tv = (TextView) findViewById(R.id.search_result_tv);

		back.setOnClickListener(this);
		search.setOnClickListener(this);
		classify.setOnClickListener(this);
		pw = new PopupWindow(context);

		// Pull-down refresh is off, so new pages only come from the footer load.
		mPullRefreshView.setPullRefreshEnable(false);
		mPullRefreshView.setOnFooterLoadListener(this);
		mPullRefreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		listBean = new ArrayList();
		bookDataList = new ArrayList();
		classifyList = new ArrayList<>();
		adapter = new PhotoListAdapter(context, bookDataList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The position indexes bookDataList directly because the adapter was built on that
				// same list.
				PhotoBean bean = (PhotoBean) bookDataList.get(position);
				Scanrecord.getInstance().addRecord(bean, Scanrecord.TYPE.IMAGE);
				Intent intent = new Intent(context, PhotoDetailActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("photo", bean);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});
		// 如果是搜索跳转过来，就不能显示搜索类别，反之显示
		if (search_tv != null) {
			classify_ll.setVisibility(View.GONE);
			search_result_tv.setVisibility(View.VISIBLE);
			search_result_tv.setText("正在搜索中...");
		} else {
			classify_ll.setVisibility(View.VISIBLE);
			search_result_tv.setVisibility(View.GONE);
		}
		itemText = new ArrayList<>();
		itemText.add("全部");
		// Requests page 1 in search, classify or unfiltered mode, as chosen by search_tv and
		// currentCode.
		initData(search_tv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.search:
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtra("classify", "图片");
				startActivity(intent);
				break;
			case R.id.classify:
				// More than the single "全部" entry means the classify list was already fetched;
				// otherwise it is fetched and classifyHandler opens the popup.
				if (itemText != null && itemText.size() > 1) {
					showPW(classify, title, iv, itemText);
				} else {
					try {
						// Asynchronous; classifyHandler fills the lists and opens the popup when
						// the reply arrives.
						BookListData.getPhotoClassifyData(classifyHandler);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		loadMore();
	}

	public void loadMore() {
		// Example with pageSize 10 and count 25: at page 2, 20 < 25, so page 3 is requested; at
		// page 3, 30 < 25 fails and the toast is shown.
		if (currentPage * pageSize < count) {
			// Without a network initData sends nothing, so the page is kept for the next try.
			if (CommonUtils.isNetworkConnected(context)) {
				currentPage++;
			}
			isSetFirst = false;
			initData(search_tv);
		} else {
			CommonUtils.showToast(this, "无更多数据");
		}
		// Called at once, before the asynchronous reply arrives, so the footer spinner stops
		// immediately.
		mPullRefreshView.onFooterLoadFinish();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void initData(String search_tv) {
		// 判断网络状态
		if (CommonUtils.isNetworkConnected(context)) {
			try {
				// A search keyword takes precedence over any classify filter; an empty currentCode
				// means no filter.
				if (search_tv != null) {
					BookListData.getPhotoDataBySearch(handler, currentPage,
							search_tv);
				} else {
					if ("".equals(currentCode)) {
						BookListData.getPhotoListData(handler, currentPage);
					} else {
						BookListData.getPhotoDataByClassify(handler,
								currentPage, currentCode);
					}
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// No request is sent and the list stays as it was.
			CommonUtils.show(context, "网络状态异常");
		}
	}

	// 处理异步请求返回值
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			parserData(result);
		}
	};

	public void parserData(String result) {
		// 解析json
		Gson gson = new Gson();
		// Gson returns null for a null or empty result string, which leads to the "无数据" branch.
		BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
		if (bookListBean != null) {
			count = bookListBean.Count;
			tv_num.setText("共" + count + "个");
			// Updated in every mode, although the view is only visible in search mode.
			search_result_tv.setText("共搜索到 "
					+ Html.fromHtml("<font color=#ff0000>" + search_tv
					+ "</font>") + " " + count + "条");
			// count: 得到总数
			ArrayList<BookBean> bookBean = bookListBean.Rows;
			// Each row is a list of Name/Value cells; cells with names not matched below are
			// ignored.
			for (BookBean i : bookBean) {
				// I:如果反馈结果包含目标的其中一条数据
				ArrayList<BookInfo> bookInfo = i.Cells;
				// Cells:包含的信息
				PhotoBean bean = new PhotoBean();
				for (BookInfo b : bookInfo) {
					// B:包含的信息中的某一条
					if ("PicFormat".equals(b.Name)) {
						bean.setPicFormat(b.Value);
					} else if ("PicIndexID".equals(b.Name)) {
						bean.setPicIndexID(b.Value);
					} else if ("PicIndexNum".equals(b.Name)) {
						bean.setPicIndexNum(b.Value);
					} else if ("PicIndexTheme".equals(b.Name)) {
						// The theme value has every '#' and '$' stripped before it is stored.
						bean.setPicIndexTheme(b.Value.replace("#", "").replace(
								"$", ""));
					} else if ("SubjectName".equals(b.Name)) {
						bean.setSubjectName(b.Value);
					} else if ("PicIndexThemeIntroduce".equals(b.Name)) {
						bean.setPicIndexThemeIntroduce(b.Value);
					} else if ("PicIndexThemeKeyWords".equals(b.Name)) {
						bean.setPicIndexThemeKeyWords(b.Value);
					} else if ("SubjectCode".equals(b.Name)) {
						bean.setSubjectCode(b.Value);
					}
				}
				listBean.add(bean);
			}
			// A first page replaces the list, so the reply to a filter chosen before the last one's
			// arrived is not kept with it.
			if (isSetFirst) {
				bookDataList.clear();
			}
			bookDataList.addAll(listBean);
			adapter.notifyDataSetChanged();
			if (isSetFirst) {
				// Only a fresh first page jumps back to the top; appended pages keep the scroll
				// position.
				listview.setSelection(0);
			}
			// Emptying the scratch list stops the next reply from adding these beans a second
			// time.
			listBean.clear();
		} else {
			search_result_tv.setText("无数据");
		}
	}

	@SuppressWarnings("unchecked")
	private void showPW(LinearLayout ll, final TextView tv, final ImageView iv,
						final ArrayList<String> list) {
		// The content view and adapter are rebuilt on each call, while the single pw instance is
		// reused and its listeners replaced.
		View view = View.inflate(context, R.layout.pw_book_list, null);
		ListView listview = (ListView) view.findViewById(R.id.listview);
		PWBookListAdapter adapter = new PWBookListAdapter(context, list);
		listview.setAdapter(adapter);
		LinearLayout bottom = (LinearLayout) view.findViewById(R.id.bottom);
		// The arrow points up while the popup is open and is set back down by the dismiss
		// listener.
		iv.setBackgroundResource(R.drawable.arrow_up);
		bottom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		pw.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				iv.setBackgroundResource(R.drawable.arrow_down);
			}
		});
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Choosing the entry already selected only closes the popup and sends no request.
				if (currentPosition != position) {
					currentPosition = position;
					isSetFirst = true;
					String string = list.get(position);
					tv.setText(string);
					currentPage = 1;
					// The data is cleared here, and the list told, as a new filter starts again at
					// page 1.
					bookDataList.clear();
					PhotoListActivity.this.adapter.notifyDataSetChanged();
					// Position 0 is "全部", so the filter is cleared; other positions map to
					// classifyList at position - 1 because of that extra first label.
					if (position == 0) {
						currentCode = "";
						try {
							// Sent directly, so unlike initData there is no network check here.
							BookListData.getPhotoListData(handler, currentPage);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						PhotoClassifyBean bean = classifyList.get(position - 1);
						currentCode = bean.getCode();
						try {
							BookListData.getPhotoDataByClassify(handler,
									currentPage, bean.getCode());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				pw.dismiss();
			}
		});
		pw.setContentView(view);
		pw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		pw.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		pw.setFocusable(true);
		pw.setBackgroundDrawable(new ColorDrawable(0));
		// getHeight returns the MATCH_PARENT value set just above, which becomes the drop-down's
		// vertical offset.
		int height = pw.getHeight();
		pw.update();
		pw.showAsDropDown(ll, 0, height);
	}

	/**
	 * Handles the classify list reply: each row becomes a PhotoClassifyBean built from its "Code"
	 * and "Subject" cells.
	 */
	private Handler classifyHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Gson gson = new Gson();
			BookListBean bookListBean = gson
					.fromJson(result, BookListBean.class);
			if (bookListBean != null) {
				ArrayList<BookBean> bookBean = bookListBean.Rows;
				for (BookBean i : bookBean) {
					// I:如果反馈结果包含目标的其中一条数据
					ArrayList<BookInfo> bookInfo = i.Cells;
					// Cells:包含的信息
					PhotoClassifyBean bean = new PhotoClassifyBean();
					for (BookInfo b : bookInfo) {
						// B:包含的信息中的某一条
						if ("Code".equals(b.Name)) {
							bean.setCode(b.Value);
						} else if ("Subject".equals(b.Name)) {
							bean.setSubject(b.Value);
						}
					}
					// Appending to both lists together keeps itemText index i + 1 matched with
					// classifyList index i.
					itemText.add(bean.getSubject());
					classifyList.add(bean);
				}
				// Opened only when the reply parsed; a null parse leaves itemText at one entry, so
				// the next tap fetches again.
				showPW(classify, title, iv, itemText);
			}
		}
	};

}
