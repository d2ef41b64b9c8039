/*
 * Lists books one page at a time, either as a keyword search, when launched with a "search" extra,
 * or by browsing all books or one category. initData requests currentPage, and handler passes each
 * JSON reply to parserData. parserData turns the rows into BooksBean entries and either replaces
 * or appends to bookDataList, as isSetFirst decides. A footer pull calls loadMore, which advances
 * the page while count says more rows exist. The category button fetches categories once into
 * itemText and classifyList, and a pick in showPW resets paging and reloads. Tapping a book
 * records it and opens Book_detailsActivity with it as the "book" extra.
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
import android.view.ViewGroup;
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
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord.TYPE;
import com.drarorel.android.agencylibrary.data.BookListData;
import com.drarorel.android.agencylibrary.home.adapter.BookListAdapter;
import com.drarorel.android.agencylibrary.home.adapter.PWBookListAdapter;
import com.drarorel.android.agencylibrary.home.bean.BookClassifyBean;
import com.drarorel.android.agencylibrary.home.bean.BookListBean;
import com.drarorel.android.agencylibrary.home.bean.BooksBean;
import com.drarorel.android.agencylibrary.home.utils.CommonUtils;
import com.drarorel.android.agencylibrary.home.view.AbPullToRefreshView;
import com.drarorel.android.agencylibrary.home.view.AbPullToRefreshView.OnFooterLoadListener;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 图书列表，滑到底部加载更多
 */
@SuppressLint ("HandlerLeak")
public class BooksListActivity extends Activity implements OnFooterLoadListener,OnClickListener  {
    
	private LinearLayout back,classify;
	private ImageView search;
	private TextView name;
	
	private Context context;
	
	private AbPullToRefreshView mPullRefreshView;
	private ListView listview;
	private BookListAdapter adapter;
	
	private TextView title,search_result_tv,tv_num;
	private ImageView iv;
	private PopupWindow pw;
	
	// A currentPosition of -1 means no category has been picked yet.
	private int currentPosition = -1;
	// Total row count from the last reply's Count; only loadMore reads it.
	private int count=0;
	
	// listBean holds the entries parsed from one reply and is emptied after merging; bookDataList
	// backs the adapter.
	private ArrayList bookDataList,listBean; 
	// 1-based; reset to 1 when a category is picked.
	private int currentPage = 1;
	// Used only in loadMore's check; no request receives it.
	private int pageSize = 10;
	private String currentCode = "";//当前分类的导航代码，空串表示全部
	// Entry 0 is "全部", so itemText index i matches classifyList index i-1.
	private ArrayList<String> itemText;
	private ArrayList<BookClassifyBean> classifyList;
	private LinearLayout classify_ll; 
	
	private String search_tv;
	
	// When true, the next reply replaces the list and scrolls to the top; loadMore sets it false
	// and a category pick sets it true.
	private boolean isSetFirst = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookslist);
		
		context = this;
		// A null value means browse mode; a non-null value is the search keyword for every page.
		search_tv = getIntent().getStringExtra("search");
		initView();
	}
	
	/**
	 * 初始化
	 */
	private void initView(){
		back = (LinearLayout) findViewById(R.id.back);
		search = (ImageView) findViewById(R.id.search);
		name = (TextView) findViewById(R.id.name);
		name.setText("图书");
		
		classify = (LinearLayout) findViewById(R.id.classify);
		mPullRefreshView = (AbPullToRefreshView) findViewById(R.id.mPullRefreshView);
		listview = (ListView) findViewById(R.id.listview);
		title = (TextView) findViewById(R.id.title);
		iv = (ImageView) findViewById(R.id.iv);
		
		tv_num = (TextView) findViewById(R.id.tv_num);
		classify_ll=(LinearLayout) findViewById(R.id.classify_ll);
		search_result_tv=(TextView) findViewById(R.id.search_result_tv);
		
		back.setOnClickListener(this);
		search.setOnClickListener(this);
		classify.setOnClickListener(this);
		pw = new PopupWindow(context);
		
		// Only footer loading is used here; pulling down does nothing.
		mPullRefreshView.setPullRefreshEnable(false); // 关闭下拉刷新
		mPullRefreshView.setOnFooterLoadListener(this); // 设置加载更多监听
		
		//自定义加载更多的样式
		mPullRefreshView.getFooterView().setFooterProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
		listBean=new ArrayList<>();
		bookDataList = new ArrayList();
		classifyList=new ArrayList<BookClassifyBean>();
		// The adapter is given bookDataList itself, so clearing or adding to it and then calling
		// notifyDataSetChanged updates the list.
		adapter=new BookListAdapter(context, bookDataList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes bookDataList directly because the list has no header views.
				BooksBean bean= (BooksBean) bookDataList.get(position);
				// The book is added to the Scanrecord record as a BOOK before the details screen
				// opens.
				Scanrecord.getInstance().addRecord(bean, TYPE.BOOK);
				Intent intent=new Intent(context,Book_detailsActivity.class);
				Bundle mBundle=new Bundle();
				// Book_detailsActivity reads this key with getParcelableExtra.
				mBundle.putParcelable("book", bean);
				intent.putExtras(mBundle);
				startActivity(intent);
			}} );
		if (search_tv!=null) {//搜索的关键字不为空
			classify_ll.setVisibility(View.GONE);
			search_result_tv.setVisibility(View.VISIBLE);
			search_result_tv.setText("正在搜索中...");
		}else {
			classify_ll.setVisibility(View.VISIBLE);
			search_result_tv.setVisibility(View.GONE);
		}
		
		itemText = new ArrayList<String>(); 
		// "全部" always sits at index 0, ahead of any fetched categories.
		itemText.add("全部");
		// Loads page 1 on start, with isSetFirst still true.
		initData(search_tv);
		
		
	}
	 
	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		  loadMore(); 
	}
	
	public void loadMore(){
		// pageSize is the page length assumed here. With count 25, page 2 gives 20 < 25 and
		// loads page 3; page 3 gives 30, which stops further loading.
		if (currentPage*pageSize<count) {
			// Without a network initData sends nothing, so the page is kept for the next try.
			if (CommonUtils.isNetworkConnected(context)) {
				currentPage++;
			}
			// Set false so the reply is appended after the rows already shown.
			isSetFirst = false;
			initData(search_tv);
		}else {
			CommonUtils.showToast(this, "无更多数据");
		}
		
		// The footer spinner stops at once, without waiting for the reply.
		mPullRefreshView.onFooterLoadFinish();
	}
	
	/**
	 * 根据条件加载数据
	 * @param search_tv
	 */
	public void initData(String search_tv){
		// When offline no request is sent, and only a message is shown.
		if (CommonUtils.isNetworkConnected(context)) {
			if (search_tv!=null) {//搜索
				try {
					// Search ignores currentCode and pages through the keyword's results.
					BookListData.getBooksDataBySearch(handler, currentPage, search_tv);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else {
				try {
					// An empty currentCode means all books; otherwise it holds the chosen category's
					// navigation code.
					if ("".equals(currentCode)) {
						BookListData.getBookListData(handler, currentPage);
					} else {
						BookListData.getBooksDataByClassify(handler, currentPage, currentCode);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
		} else {
			CommonUtils.show(context, "网络状态异常");
		}
		
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			// All three request kinds reply through this handler, so parserData cannot tell which
			// request a reply answers.
			parserData(result);
		}
	};
	
	public void parserData(String result){
		Gson gson = new Gson();
		BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
		if (bookListBean != null) {
			// Count is the total across all pages, not the size of this page.
			count = bookListBean.Count;
			tv_num.setText("共"+count+"个");
			
			// Set on every reply, although the view is hidden in browse mode.
			search_result_tv.setText("共搜索到 "+Html.fromHtml("<font color=#ff0000>"+search_tv+"</font>")+" "+count+"条");
			
			ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
			// Each row's cells are name/value pairs; names not listed below are skipped, and
			// missing ones leave the field unset.
			for (BookListBean.BookBean b : bookBean) {
				ArrayList<BookListBean.BookInfo> bookInfo = b.Cells;
				BooksBean bean = new BooksBean();
				for (BookListBean.BookInfo bi : bookInfo) {
					if ("BookNo".equals(bi.Name)) {
						bean.setBookNo(bi.Value);
					} else if ("BookTitle".equals(bi.Name)) {
						// '#' and '$' characters are removed from titles before display.
						bean.setBookTitle(bi.Value.replace("#", "").replace("$", ""));
					} else if ("Creator".equals(bi.Name)) {
						bean.setCreator(bi.Value);
					} else if ("PublishDate".equals(bi.Name)) {
						bean.setPublishDate(bi.Value);
					} else if ("Publisher".equals(bi.Name)) {
						bean.setPublisher(bi.Value);
					} else if ("PublicationPlace".equals(bi.Name)) {
						bean.setPublicationPlace(bi.Value);
					} else if ("ISBN".equals(bi.Name)) {
						bean.setISBN(bi.Value);
					} else if ("Price".equals(bi.Name)) {
						bean.setPrice(bi.Value);
					}else if ("PageNo".equals(bi.Name)) {
						bean.setPageNo(bi.Value);
					}else if ("Size".equals(bi.Name)) {
						bean.setSize(bi.Value);
					}else if ("BookCategoryCode".equals(bi.Name)) {
						bean.setBookCategoryCode(bi.Value);
					}
				}
				
				// Collected first, so that the merge below can decide whether to clear the list.
				listBean.add(bean);
			}
			// Later pages are appended; the first page of a load or category replaces the list, so
			// the reply to a category chosen before the last one's arrived is not kept with it.
			if (isSetFirst) {
				// When isSetFirst is false, the earlier pages stay and this page is appended.
				bookDataList.clear();
			}
			bookDataList.addAll(listBean);
			adapter.notifyDataSetChanged();
			if (isSetFirst) {
				listview.setSelection(0);//跳转到第一项
			} 
			// Emptied so the next reply starts from nothing.
			listBean.clear();
		}else {
			// A null reply leaves the list as it was and only updates the search text.
			search_result_tv.setText("无数据");
		}
		

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.search:
			Intent intent=new Intent(context,SearchActivity.class);
			// Tells SearchActivity to search books.
			intent.putExtra("classify", "图书");
			startActivity(intent);
			break;
		case R.id.classify:
			// itemText holds only "全部" until categories arrive, so the first tap fetches them and
			// classifyHandler opens the popup.
			if (itemText!= null&&itemText.size()>1) {
				// Categories are already loaded, so the popup opens without a request.
				showPW(classify,title,iv,itemText);
			} else {
				try {
					BookListData.getBooksClassifyData(classifyHandler);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
	private Handler classifyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			
			Gson gson = new Gson();
			BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
			if (bookListBean != null) {
				ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
				// Each row is a category; its SubjectName goes into itemText and the bean into
				// classifyList, in the same order, which keeps the offset of one.
				for (BookListBean.BookBean b : bookBean) {
					ArrayList<BookListBean.BookInfo> bookInfo = b.Cells;
					BookClassifyBean bean = new BookClassifyBean();
					for (BookListBean.BookInfo bi : bookInfo) {
						if ("NavigationCode".equals(bi.Name)) {
							bean.setNavigationCode(bi.Value);
						} else if ("SequenceNumber".equals(bi.Name)) {
							bean.setSequenceNumber(bi.Value);
						} else if ("SubColumn2".equals(bi.Name)) {
							bean.setSubColumn2(bi.Value);
						} else if ("SubColumn3".equals(bi.Name)) {
							bean.setSubColumn3(bi.Value);
						} else if ("SubjectName".equals(bi.Name)) {
							bean.setSubjectName(bi.Value);
						}
					}
					itemText.add(bean.getSubjectName());
					classifyList.add(bean);
				}
				// The popup opens as soon as the categories arrive, completing the first tap.
				showPW(classify,title,iv,itemText);
			}
			
		}
	};
	
	
	/**
	 * PopupWIndow
	 * @param ll
	 * @param tv
	 * @param iv
	 * @param list
	 */
	private void showPW(LinearLayout ll,TextView tv,ImageView iv,ArrayList<String> list) {
		
		View view = View.inflate(context, R.layout.pw_book_list, null);
		ListView litview = (ListView) view.findViewById(R.id.listview);
		PWBookListAdapter adapter = new PWBookListAdapter(context, list);
		litview.setAdapter(adapter);
		
		LinearLayout bottom = (LinearLayout) view.findViewById(R.id.bottom);
		// The arrow points up while the popup is open; the dismiss listener sets it back down.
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
		litview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Picking the category already shown only closes the popup.
				if (currentPosition != position) {
					currentPosition = position;
					isSetFirst = true;
					String string=list.get(position);
					tv.setText(string);
					// Paging restarts and the old rows are cleared at once, so no rows from the
					// previous category stay on screen while the reply loads.
					currentPage = 1;
					bookDataList.clear();
					BooksListActivity.this.adapter.notifyDataSetChanged();
					// "全部" clears currentCode, so later pages go through getBookListData.
					if (position == 0) {
						currentCode = "";
						try {
							BookListData.getBookListData(handler, currentPage);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						// Skips the "全部" entry: position 3 maps to classifyList entry 2.
						int p = position - 1;
						BookClassifyBean bean = classifyList.get(p);
						currentCode = bean.getNavigationCode();
						try {
							BookListData.getBooksDataByClassify(handler, currentPage, bean.getNavigationCode());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				// Closes on every pick, whether or not the category changed.
				pw.dismiss();
			}
		});
		
		pw.setContentView(view);
		pw.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		pw.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		pw.setFocusable(true);
		// A background drawable lets the focusable popup close on an outside touch or on back.
		pw.setBackgroundDrawable(new ColorDrawable(0));
		int h = pw.getHeight();
		pw.update();
		
		// The popup is anchored below the category bar.
		pw.showAsDropDown(ll, 0, h);
	}
	
}
