/*
 * Lists question-and-answer entries page by page, either for a search term passed as "search" or,
 * with no term, for all entries or for one chosen category. Requests go to BookListData with
 * handler, and each reply is turned into AnswerBeans by parserData. currentPage, count,
 * currentCode and isSetFirst together decide which page is requested next and whether a reply
 * replaces the list or extends it. Pulling up the footer asks for the next page. The category
 * popup is filled from a classify reply on the first tap and reused after that. Tapping an entry
 * records it in Scanrecord and opens AnswerDetailActivity.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord;
import com.drarorel.android.agencylibrary.data.BookListData;
import com.drarorel.android.agencylibrary.home.adapter.AnswerListAdapter;
import com.drarorel.android.agencylibrary.home.adapter.PWBookListAdapter;
import com.drarorel.android.agencylibrary.home.bean.AnswerBean;
import com.drarorel.android.agencylibrary.home.bean.BookListBean;
import com.drarorel.android.agencylibrary.home.utils.CommonUtils;
import com.drarorel.android.agencylibrary.home.view.AbPullToRefreshView;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class AnswerListActivity extends Activity implements AbPullToRefreshView.OnFooterLoadListener, View.OnClickListener{
	private Context  context;
	private LinearLayout back;
	/*搜索按钮*/
	private ImageView search , iv;
	private LinearLayout classify;
	private TextView name;
	/*下拉加载*/
	private AbPullToRefreshView mPullRefreshView;
	/*显示列表*/
	private ListView listview;
	/*显示数据的条目*/
	private ArrayList listBean;
	/**
	 * Backs the adapter. listBean above is only a buffer for one reply, and it is merged into this
	 * list and then emptied.
	 */
	private ArrayList bookDataList;
	/***如果为question 大类*/
	private ArrayList<AnswerBean> classifyList;
	/*适配器*/
	private AnswerListAdapter adapter;
	/*当前的页码*/
	private int currentPage = 1;
	/*页面的条目*/
	private int pageSize = 10;
	/*条目数*/
	private int count =0;
	private TextView tv_num;
	/*搜索出结果*/
	private TextView search_result_tv;
	private PopupWindow pw;
	private TextView title;
	/**
	 * Index 0 is always "全部", and index i > 0 matches classifyList.get(i - 1). The popup click
	 * handler relies on this offset.
	 */
	private ArrayList<String > itemText;
	private LinearLayout classify_ll;
	/**
	 * Starts at -1 so that the first pick, even index 0, is seen as a change and triggers a load.
	 */
	private int currentPosition =-1;
	/*搜索的条件*/
	private String search_tv;
	/*记录当前的分类*/
	private String currentCode ="";
	/*是不是设置默认的条目*/
	private boolean isSetFirst = true;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_list);
		context = this;
		/*接收参数*/
		search_tv = getIntent().getStringExtra("search");
		initView();
	}
	/*初始化控件*/
	private void initView(){
		back = (LinearLayout)findViewById(R.id.back);
		search = (ImageView)findViewById(R.id.search);
		name = (TextView)findViewById(R.id.name);
		name.setText("问答");
		classify = (LinearLayout)findViewById(R.id.classify);
		mPullRefreshView = (AbPullToRefreshView)findViewById(R.id.mPullRefreshView);
		listview = (ListView)findViewById(R.id.listview);
		title = (TextView)findViewById(R.id.title);
		iv = (ImageView)findViewById(R.id.iv);
		classify_ll =(LinearLayout)findViewById(R.id.classify_ll);
		tv_num =(TextView)findViewById(R.id.tv_num);
		search_result_tv =(TextView)findViewById(R.id.search_result_tv);
		// One PopupWindow is reused for every showPW call, and each call replaces its content view
		// and listeners.
		pw = new PopupWindow(context);
		back.setOnClickListener(this);
		search.setOnClickListener(this);
		classify.setOnClickListener(this);
		listBean = new ArrayList();
		bookDataList = new ArrayList();
		classifyList = new ArrayList<AnswerBean>();
		/*下拉关闭*/
		mPullRefreshView.setPullRefreshEnable(false);
		mPullRefreshView.setOnFooterLoadListener(this);
		mPullRefreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));

		adapter =  new AnswerListAdapter(context, bookDataList);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the bean itself as a Parcelable under "answer", which is the key
				// AnswerDetailActivity reads.
				AnswerBean b = (AnswerBean)bookDataList.get(position);
				Scanrecord.getInstance().addRecord(b, Scanrecord.TYPE.QUESTION);
				Intent intent = new Intent(context, AnswerDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle  mBundle = new Bundle();
				mBundle.putParcelable("answer", b);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});
		// In search mode the category bar is hidden, and the "searching" label stays until
		// parserData overwrites it with the hit count.
		if(search_tv!=null){
			classify_ll.setVisibility(View.GONE);
			search_result_tv.setVisibility(View.VISIBLE);
			search_result_tv.setText("正在搜索中...");
		}else{
			classify_ll.setVisibility(View.VISIBLE);
			search_result_tv.setVisibility(View.GONE);
		}
		/*默认为全部*/
		itemText = new ArrayList<String>();
		itemText.add("全部");
		// Requests the first page. isSetFirst is still true, so this reply replaces the list.
		initData(search_tv);
	}
	/*加载更多*/
	public void loadMore(){
		// With count 25 and pageSize 10, page 1 (10 < 25) moves on to page 2 and page 2 (20 < 25)
		// to page 3. At page 3, 30 is not below 25, so the toast is shown. count is 0 until the
		// first reply, so loading more does nothing before then.
		if (currentPage * pageSize < count) {
			// Without a network initData sends nothing, so the page is kept for the next try.
			if (CommonUtils.isNetworkConnected(context)) {
				currentPage++;
			}
			/*设置不是第一次加载条目*/
			isSetFirst =false;
			/*判断加载数据的类型*/
			initData(search_tv);

		} else {
			CommonUtils.showToast(this, "无更多数据");
		}
		// Called right after the request is sent, so the footer spinner stops without waiting for
		// the reply.
		mPullRefreshView.onFooterLoadFinish();
	}
	/*获取数据*/
	public void  initData( String search_tv){
		/*判断网络连接*/
		if(CommonUtils.isNetworkConnected(context)){
			
			/*搜索发表文章数据*/
			if(search_tv!=null){
				/*搜索*/
				try {
					// In search mode currentCode is ignored, and only the term and the current
					// page are sent.
					BookListData.getAnswerDataBySearch(handler, currentPage, search_tv);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else{
				/*没有搜索而且是全部的问答数据*/
				try {
					// An empty currentCode means "全部" is selected. Otherwise it holds the selected
					// category CODE, so load-more keeps paging inside that category.
					if("".equals(currentCode)){
						BookListData.getAnswerListData(handler, currentPage);
					}else{
						/*按类别获取数据*/
						BookListData.getAnswerDataByClassIfy(handler, currentPage, currentCode);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		}else{
			// No request is sent in this case, so the list and the page number stay as they were.
			CommonUtils.show(context, "网络状态异常");
		}
	}
	
	
	/*上拉加载*/
	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		loadMore();
	}
	/*处理点击事件*/
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.search:
			Intent intent = new Intent(context,SearchActivity.class);
			intent.putExtra("classify", "问答");
			startActivity(intent);
			break;
		case R.id.classify:

				/*显示问答的分类界面*/
				if(itemText!=null &&itemText.size()>1){
					showPW(classify,title,iv,itemText);
				}else{
					/*获取分类信息*/
					try {
						BookListData.getAnswerClassIfyData(classifyHandler);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			
			break;
		default:
			break;
		}

	}
	/*处理主题*/
	private Handler  handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String result =  msg.getData().getString("result");
			parserData(result);
		}
	};

	/*对数据进行解析*/
	public void parserData(String result){
		Gson gson = new Gson();
		// Gson returns null for a null or empty reply, which leads to the "无数据" branch.
		BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
		if(bookListBean!=null){
			// This total drives the loadMore check against currentPage * pageSize.
			count = bookListBean.Count;
			//默认数据设置
			tv_num.setText("共"+count+"个");
			// The text is set in both modes but can only be seen in search mode, where this view
			// is visible.
			search_result_tv.setText("共搜索到 "+Html.fromHtml("<font color=#ff0000>"+search_tv+"</font>")+" "+bookListBean.Count+"条");
			ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
			// Each row's Cells are name/value pairs. For example, CODE="A1" and NAME="#Q$" give a
			// bean with code A1 and name "Q". Names not listed here are ignored.
			for(BookListBean.BookBean i : bookBean){
				ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
				AnswerBean bean = new AnswerBean();
				for(BookListBean.BookInfo b : bookInfo){
					if("CODE".equals(b.Name)){
						bean.setCODE(b.Value);
					}else if("IMG".equals(b.Name)){
						bean.setIMG(b.Value);
					}else if("LEVEL".equals(b.Name)){
						bean.setLEVEL(b.Value);
					}else if("NAME".equals(b.Name)){
						bean.setNAME(b.Value.replace("#", "").replace("$", ""));
					}else if("SEQ".equals(b.Name)){
						bean.setSEQ(b.Value);
					}else if("INTRODUCTION".equals(b.Name)){
						bean.setINTRODUCTION(b.Value);
					}
				}
				listBean.add(bean);
			}
			// Each reply is built in listBean and then appended, so later pages extend the list;
			// a first page replaces it, so the reply to an entry chosen before the last one's
			// arrived is not kept with it. listBean is then cleared for the next reply.
			if(isSetFirst){
				bookDataList.clear();
			}
			bookDataList.addAll(listBean);
			adapter.notifyDataSetChanged();
			if(isSetFirst){
				listview.setSelection(0);
			}
			// listBean is a field reused by every reply, so it must be emptied here, or the next
			// reply would add these entries again.
			listBean.clear();
		}else{
			search_result_tv.setText("无数据");
		}
	}
	/*用于显示pw*/
	private void showPW(LinearLayout  ll,final TextView tv,final ImageView iv,final ArrayList<String> list){
		// A new list view and adapter are inflated on each call, but they share the list passed
		// in, itemText.
		View view = View.inflate(context, R.layout.pw_book_list, null);
		ListView listview = (ListView)view.findViewById(R.id.listview);
		PWBookListAdapter adapter = new PWBookListAdapter(context, list);
		listview.setAdapter(adapter);
		LinearLayout bottom= (LinearLayout)view.findViewById(R.id.bottom); 
		// Shows the arrow pointing up while the popup is open, and the dismiss listener below
		// turns it back down.
		iv.setBackgroundResource(R.drawable.arrow_up);
		/*点击取消*/
		bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
		});

		/*监听PW消失*/
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				iv.setBackgroundResource(R.drawable.arrow_down);
			}
		});
		/*点击某个条目*/
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Choosing the same entry again only closes the popup and does not reload.
				if(currentPosition!=position){
					currentPosition = position;
					/*设置为第一次加载*/
					isSetFirst=true;
					/*获取条目的内容*/
					String string = list.get(position);
					/*设置标题*/
					tv.setText(string);
					/*重置页码*/
					currentPage = 1;
					// The list is emptied, and told, before the new first page is requested.
					bookDataList.clear();
					AnswerListActivity.this.adapter.notifyDataSetChanged();
					// Index 0 is "全部" and clears the category. Other indexes map to classifyList
					// at position - 1 because of the extra first entry in itemText.
					if(position ==0){
						currentCode="";
							try {
								BookListData.getAnswerListData(handler, currentPage);
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
					}else{
							/*按类别*/
							AnswerBean  bean = classifyList.get(position - 1);
							currentCode =bean.getCODE();
							try {
								BookListData.getAnswerDataByClassIfy(handler, currentPage, bean.getCODE());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
					}
				}

				// The popup closes whether or not anything was reloaded.
				pw.dismiss();
			}
		});
		pw.setContentView(view);
		pw.setWidth(WindowManager.LayoutParams.FILL_PARENT);
		pw.setHeight(WindowManager.LayoutParams.FILL_PARENT);
		pw.setFocusable(true);
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// height is the value just set, FILL_PARENT (-1), so the popup drops below the category
		// bar with a -1 pixel offset.
		int height =  pw.getHeight();
		pw.update();
		pw.showAsDropDown(ll, 0, height);
	}
	
	
	/*处理主题*/
	private Handler  classifyHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String result =  msg.getData().getString("result");
			/*对数据进行解析*/
			Gson gson = new Gson();
			// Each category row is added to classifyList and itemText in the same order, which
			// keeps itemText index = classifyList index + 1. INTRODUCTION is not read for
			// categories.
			BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
			if(bookListBean!=null){
				ArrayList<BookListBean.BookBean> bookBean = bookListBean.Rows;
				for(BookListBean.BookBean i : bookBean){
					ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
					AnswerBean bean = new AnswerBean();
					for(BookListBean.BookInfo b : bookInfo){
						if("CODE".equals(b.Name)){
							bean.setCODE(b.Value);
						}else if("IMG".equals(b.Name)){
							bean.setIMG(b.Value);
						}else if("LEVEL".equals(b.Name)){
							bean.setLEVEL(b.Value);
						}else if("NAME".equals(b.Name)){
							bean.setNAME(b.Value.replace("#", "").replace("$", ""));
						}else if("SEQ".equals(b.Name)){
							bean.setSEQ(b.Value);
						}
					}
					classifyList.add(bean);
					itemText.add(bean.getNAME());
				}
				/*显示列表*/
				showPW(classify, title,iv,itemText);
			}
		}
	};
	
}
