/*
 * Shows the details of one book. The book comes in as the "book" extra of the launching intent and
 * supplies all of the metadata shown. Its number starts a request for chapter data, and that reply
 * arrives in handler. handler parses the chapter rows, then fills the metadata block, title,
 * creator, date, cover image and table of contents. A click on read or download first loads this
 * book into the shared ReadAndDownload instance and then acts. EnableOnLineBtn toggles the yulan
 * view through msHandler, and it sends nothing while msHandler is null.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.data.BookDetailsData;
import com.drarorel.android.agencylibrary.home.bean.BookDirectorBean;
import com.drarorel.android.agencylibrary.home.bean.BookListBean;
import com.drarorel.android.agencylibrary.home.bean.BooksBean;
import com.drarorel.android.agencylibrary.util.ReadAndDownload;
import com.drarorel.android.cajcloud.BaseActivity;
import com.drarorel.android.customwidget.CustomDownloadDialog;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 图书详情
 */
public class Book_detailsActivity extends BaseActivity implements OnClickListener {
	private LinearLayout back1;
	/**
	 * Static, so EnableOnLineBtn can reach it without an instance; ONLINEBTN messages posted to it
	 * run enableOnLineBtn.
	 */
	public static MyHandler msHandler = null;
	@SuppressWarnings("unused")
	private String mZhubian = "主编";
	/**
	 * Cell name that handler matches to take a chapter's title from each reply row.
	 */
	String chapterTitleName = "Title@CN";
	private ImageView iv,back,share;
	private TextView title, data, creator,tv_content,tv_contents;
	private TextView down_load;
	private ArrayList<BookDirectorBean> bookDataList;
	private ArrayList<BookListBean.BookBean> bookBean;
	private ArrayList<BookDirectorBean> listBean;
	/**
	 * sb collects table-of-contents lines and sb1 the metadata block; handler appends to both and
	 * never clears them.
	 */
	StringBuffer sb = new StringBuffer();
	StringBuffer sb1 = new StringBuffer();
	/**
	 * Message what code that MyHandler answers by enabling or disabling the yulan view.
	 */
	private static final int ONLINEBTN = 1; // 预览键
	private ReadAndDownload mRd;

	private String mBookNo;
	BooksBean bean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_details);

		// initView must run first, because handler writes into the views and into listBean, which
		// initView creates.
		initView();
		initData();

	}

	/**
	 * 初始化
	 */
	private void initView() {
		iv = (ImageView) findViewById(R.id.iv);
		title = (TextView) findViewById(R.id.title);
		data = (TextView) findViewById(R.id.data);
		creator = (TextView) findViewById(R.id.creator);
		down_load=(TextView) findViewById(R.id.download);
		tv_content=(TextView) findViewById(R.id.tv_content);
		tv_contents=(TextView) findViewById(R.id.tv_contents);
		listBean = new ArrayList<BookDirectorBean>();
		back=(ImageView) findViewById (R.id.back);
		back1=(LinearLayout) findViewById (R.id.back1);
		share=(ImageView) findViewById (R.id.share);
		share.setOnClickListener (new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		findViewById(R.id.tv_read).setOnClickListener(this);
		findViewById(R.id.download).setOnClickListener(this);
		back1.setOnClickListener (new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Clears the read guard so the first read click on this screen opens the book.
		mOpening = false;
		mRd = ReadAndDownload.getInstance();
		try {
			// Parcelable BooksBean put under "book" by the list screen; its getters supply every
			// metadata field that handler shows.
			bean = this.getIntent().getParcelableExtra("book");
			mBookNo = bean.getBookNo();
			// The reply is delivered to handler as a "result" string in the message data.
			BookDetailsData.getBookDetailData(handler, mBookNo);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}


	// 添加监听
	@Override
	public void onClick(View v) {
		// ReadAndDownload是单例，点击时再设置本书
		mRd.setTitle(bean.getBookTitle());
		mRd.setCreator(bean.getCreator());
		
		// The type id is passed as given.
		mRd.setTypeId(1);
		// The book number serves as the instance id.
		mRd.setInstanceId(mBookNo);
		
		// The activity and context are reset on every click because the instance comes from
		// getInstance and outlives this screen.
		mRd.setActivity(this);
		mRd.setContext(this);
		switch (v.getId()) {
		case R.id.tv_read:
			// Later read clicks do nothing until mOpening is cleared again; in this class only
			// initData clears it.
			if (!mOpening) {
				 mOpening = true;
				mRd.Read(); 
			}
			break;
		case R.id.download:
				// The dialog's two choices set the download type, local or cloud, and then call
				// Download.
				CustomDownloadDialog dlg = new CustomDownloadDialog(this, R.style.dialog);
				dlg.setTitle("下载提示");
				dlg.setOnClickListener(new CustomDownloadDialog.OnDialogClickListener() {
	
					@Override
					public void OnLocal() {
						mRd.setDownloadType(ReadAndDownload.LOCAL);
						mRd.Download();
					}
	
					@Override
					public void OnCloud() {
						mRd.setDownloadType(ReadAndDownload.CLOUD);
						mRd.Download();
					}
	
				});
				dlg.show();
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			System.out.println("bbbbbbbbbbb" + result);
			Gson gson = new Gson();
			// Gson returns null for null or empty JSON, which skips the chapter parsing but still
			// fills the metadata from the intent's book.
			BookListBean bookListBean = gson.fromJson(result,
					BookListBean.class);
			if (bookListBean != null) {
				bookBean = bookListBean.Rows;
				if (bookBean != null) {
					// Each row becomes one BookDirectorBean; only the title, start page and end
					// page cells are read, and others are ignored.
					for (BookListBean.BookBean b : bookBean) {
						ArrayList<BookListBean.BookInfo> bookInfo = b.Cells;
						BookDirectorBean bdBean = new BookDirectorBean();
						// This loop variable hides the field bean, so inside it bean is a cell,
						// not the book.
						for (BookListBean.BookInfo bean : bookInfo) {
							if (chapterTitleName.equals(bean.Name)) {
								bdBean.setTitle(bean.Value);
							} else if ("ChapterStartPage".equals(bean.Name)) {
								bdBean.setChapterStartPage(bean.Value);
							} else if ("ChapterEndPage".equals(bean.Name)){
								bdBean.setChapterEndPage(bean.Value);
							}
						}
						
						listBean.add(bdBean);
						System.out.println(listBean.toString());
					}
				}
			}
			// From here bean is the field again, the book from the intent.
			String publishDate = bean.getPublishDate();
			String yearMonth="";
			// PublishDate must begin with yyyyMM, so "20150301" gives "2015-03"; anything shorter
			// than six characters throws and leaves yearMonth empty.
			try {
				String year = publishDate.substring(0, 4);
				String month = publishDate.substring(4, 6);
				yearMonth= year + "-" + month;
			} catch (Exception e) {
				MainActivity.DismissWaitDialog();
				e.printStackTrace();
			}
			sb1.append("【编者】"+"  "+bean.getCreator()+"\n");
			sb1.append("【出版社】"+"  "+bean.getPublisher()+"\n");
			sb1.append("【出版地】"+"  "+bean.getPublicationPlace()+"\n");
			sb1.append("【出版日期】"+"  "+yearMonth+"\n");
			sb1.append("【ISBN】"+"  "+bean.getISBN()+"\n");
			sb1.append("【定价】"+"  "+bean.getPrice()+"\n");
			sb1.append("【页码】"+"  "+bean.getPageNo()+"\n");
			sb1.append("【开本】"+"  "+bean.getSize()+"\n");
			tv_content.setText(sb1.toString());
			
			creator.setText(bean.getCreator());
			title.setText(bean.getBookTitle());
			String date = bean.getPublishDate();
     		String dateText="";
			// The same parse again, for the date view; on failure the view is set to "".
			try {
				String year = date.substring(0, 4);
				String month = date.substring(4, 6);
				dateText= year + "-" + month;
			} catch (Exception e) {
				e.printStackTrace();
			}
			data.setText(dateText);
			// The cover URL is built from the book number and loaded asynchronously into iv.
			String path = "http://library.example/covers/jpg/"+ bean.getBookNo() + ".jpg";
			ImageLoader.getInstance().displayImage(path, iv);
			// One line per chapter, title then five spaces then start—end, for example "Intro
			// 1—12".
			for (int u = 0; u < listBean.size(); u++) {
				BookDirectorBean b = listBean.get(u);
				sb.append(b.getTitle());
				sb.append("     ");
				sb.append(b.getChapterStartPage());
				sb.append("—");
				sb.append(b.getChapterEndPage());
				sb.append("\n");
			}

			tv_contents.setText(sb.toString());

		}
	};


	// 处理预览键的启用状态
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ONLINEBTN:
				// A nonzero arg1 enables the view, and zero disables it.
				enableOnLineBtn(msg.arg1 != 0);
				break;
			default:
				break;
			}
		}
	}

	public static void EnableOnLineBtn(boolean bEnable) {
		if (null != msHandler) {
			Message msg = msHandler.obtainMessage();
			msg.what = ONLINEBTN;
			// The boolean travels as arg1, 1 or 0, because a Message carries ints.
			msg.arg1 = bEnable ? 1 : 0;
			msHandler.sendMessage(msg);
		}
	}

	protected void onPause() {
		super.onPause();
	}

	private void enableOnLineBtn(boolean bEnabled) {
		// The yulan view must exist in the current layout, or v is null.
		View v = findViewById(R.id.yulan);
		v.setEnabled(bEnabled);
	}
	

}
