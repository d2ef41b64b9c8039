/*
 * Shows the pictures of one photo set in a swipeable pager with a caption and an "(n/total)"
 * counter, and saves the visible picture to external storage. initData reads the "photo" extra,
 * fills the intro and keyword texts, and starts an asynchronous detail request whose reply reaches
 * the handler as GETIMAGEDETAIL. That reply fills listPhotoBean and the url list shared with the
 * adapter, and sets current_pos to 0. A download click configures the ReadAndDownload singleton
 * and, after a login check, asks it for a download URL. The reply comes back through the handler,
 * which starts a worker thread for singleImageDownload; that thread posts SHOWIMAGELOCALPATH when
 * the file is written.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.data.PhotoDetailsData;
import com.drarorel.android.agencylibrary.home.adapter.PhotoDeatilAdapter;
import com.drarorel.android.agencylibrary.home.bean.BookListBean;
import com.drarorel.android.agencylibrary.home.bean.PhotoBean;
import com.drarorel.android.agencylibrary.home.bean.PhotoDirectorBean;
import com.drarorel.android.agencylibrary.util.MyLog;
import com.drarorel.android.agencylibrary.util.ReadAndDownload;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * @description 生产图片详情
 */
public class PhotoDetailActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	private static String TAG = "PhotoDetailActivity";
	private Context context;
	private ImageView back;// 返回上一界面
	private ImageView share;// 分享
	PhotoBean photoBean;
	private ViewPager viewpager;
	private TextView tv, tv_content, tv_content1;// 每个图片的名字，生产图片信息介绍，关键词
	private TextView tv_single_download;
	/**
	 * Filled only from the GETIMAGEDETAIL reply, in the same order as url, so a pager position
	 * indexes both lists.
	 */
	private ArrayList<PhotoDirectorBean> listPhotoBean;

	private PhotoDeatilAdapter adapter;
	/**
	 * The adapter gets this same list instance, so adding URLs and calling notifyDataSetChanged
	 * updates the pages without a new adapter.
	 */
	private ArrayList<String> url; // 网络链接

	/**
	 * The handler switch also handles ReadAndDownload.FETCH_DOWNLOAD_URL_VIDEO_IMAGE, so these
	 * codes have to differ from that constant.
	 */
	private static final int GETIMAGEDETAIL = 0;
	private static final int GETIMAGEURL = 1;
	private static final int SHOWIMAGELOCALPATH = 2;

	/**
	 * Appended to the external storage directory for saving; also the path shown in the success
	 * toast.
	 */
	private String imagePath = "/TTKN/AgencyLibrary/MyImage";
	private int current_pos = -1;
	private String currentId = null;

	/**
	 * Set in getPath and read on the download thread as the file name; for example, set "A" and
	 * picture "7" give "A-7", saved as "A-7.jpg".
	 */
	private String imageid = null;
	private ArrayList<BookListBean.BookBean> bookBean;

	int num = 0; 

	private ReadAndDownload mRd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_photo_detail);
		initView();
		initData();
		mRd = ReadAndDownload.getInstance();
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.back);
		share = (ImageView) findViewById(R.id.share);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		tv = (TextView) findViewById(R.id.tv);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_content1 = (TextView) findViewById(R.id.tv_content1);
		listPhotoBean = new ArrayList<PhotoDirectorBean>();
		back.setOnClickListener(this);
		share.setOnClickListener(this);

		url = new ArrayList<String>();
		adapter = new PhotoDeatilAdapter(url, context);
		viewpager.setAdapter(adapter);

		// 下载按钮
		findViewById(R.id.single_download).setOnClickListener(this);

		viewpager.setOnPageChangeListener(this);
	}

	private void initData() {
		try {
			// The catch below covers only UnsupportedEncodingException, which the detail request
			// can throw.
			photoBean = (PhotoBean) getIntent().getParcelableExtra("photo");
			tv_content.setText(photoBean.getPicIndexThemeIntroduce());
			tv_content1.setText("关键词： " + photoBean.getPicIndexThemeKeyWords());
			 System.out.println("0000000"+photoBean.getPicIndexID());
			// Only starts the request; the lists stay empty until the handler gets the result.
			PhotoDetailsData.getPhotoDetailData(handler, photoBean.getPicIndexID(), GETIMAGEDETAIL);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	// 点击监听
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			PhotoDetailActivity.this.finish();
			break;
		case R.id.single_download:
			getPath();
			break;
		default:
			break;
		}
	}

	private void getPath() {
		// current_pos is -1 until the detail response sets it to 0; before the pictures have
		// loaded (or for an empty set) there is nothing to download.
		if (current_pos < 0 || current_pos >= listPhotoBean.size()) {
			return;
		}
		currentId = listPhotoBean.get(current_pos).getPicID();
		imageid = photoBean.getPicIndexID() + "-" + currentId;
		String keyword = listPhotoBean.get(current_pos).getPicFileName();
		// ReadAndDownload是单例，点击时再设置本图片
		mRd.setTypeId(4);
		mRd.setContext(this);
		mRd.setTitle(keyword);

		// The download thread later reuses this same id string as the file name.
		mRd.setInstanceId(imageid);

		MyCnkiAccount mca = AgencyLibraryApplication.GetMyCnkiAccount();
		// A download URL is requested only when this check returns true; otherwise the click does
		// nothing more.
		if (mca.isLoginWithPrompt(this)) {
			mRd.getDownloadUrl(handler);
		}

	}

	/**
	 * Runs on a worker thread. It reports success only by sending SHOWIMAGELOCALPATH, and it sends
	 * no message on failure.
	 */
	private void singleImageDownload(String imgUrl, String filename) {
		InputStream input = null;
		OutputStream output = null;
		try {
			// 获取url,并得到conn
			URL url = new URL(imgUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 图片存储路径
			String directoryPath = Environment.getExternalStorageDirectory() + imagePath;
			File filep = new File(directoryPath);

			if (!filep.exists()) {
				filep.mkdirs();
			}
			// Any existing file with the same name is deleted first, so a repeated download
			// replaces it.
			File file = new File(directoryPath, filename + ".jpg");
			if (file.exists()) {
				file.delete();
			}
			// 得到输入流，写入本地文件
			input = conn.getInputStream();
			output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream; each pass writes only the len bytes actually read
			// into the 1024-byte buffer.
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
			handler.sendEmptyMessage(SHOWIMAGELOCALPATH);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the file stream whether or not the copy succeeded; a failed close is logged
			// under TAG.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					MyLog.v(TAG, "download fail");
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = null;
			switch (msg.what) {
			case GETIMAGEDETAIL:
				result = msg.getData().getString("result");
				 System.out.println("phophohohohohohohohoho"+result);
				Gson gson = new Gson();
				// With a missing result, Gson returns null and no rows are added, but the counter
				// below is still set, showing "(1/0)".
				BookListBean bookListBean = gson.fromJson(result, BookListBean.class);
				if (bookListBean != null) {
					bookBean = bookListBean.Rows;
					for (BookListBean.BookBean i : bookBean) {
						ArrayList<BookListBean.BookInfo> bookInfo = i.Cells;
						PhotoDirectorBean bean = new PhotoDirectorBean();
						// Each row is a list of name/value cells. Only these three names are
						// copied, and a missing name leaves that field unset.
						for (BookListBean.BookInfo b : bookInfo) {
							if ("BelongsPicIndexID".equals(b.Name)) {
								bean.setBelongsPicIndexID(b.Value);
							} else if ("PicFileName".equals(b.Name)) {
								bean.setPicFileName(b.Value);
							} else if ("PicID".equals(b.Name)) {
								bean.setPicID(b.Value);
							}
						}
						listPhotoBean.add(bean);
					      System.out.println(listPhotoBean.toString());
					}
				}
				// Each picture URL is this prefix plus the picture's file name, kept at the same
				// index as listPhotoBean.
				String photo_url = "http://library.example/ynkx/PIC/" + photoBean.getPicIndexID() + "/m_";
				for (int j = 0; j < listPhotoBean.size(); j++) {
					PhotoDirectorBean bdb = listPhotoBean.get(j);
					url.add(photo_url + bdb.getPicFileName());
					adapter.notifyDataSetChanged();
				}
				System.out.println("ggggggg" + url.size());
				// This enables getPath, which ignores clicks while current_pos is outside the
				// list.
				current_pos = 0;
				tv.setText(photoBean.getPicIndexTheme() + "\n(1/" + url.size() + ")");
				break;
			case SHOWIMAGELOCALPATH:
				Toast.makeText(PhotoDetailActivity.this, "file path" + imagePath, Toast.LENGTH_SHORT).show();
				break;

			case ReadAndDownload.FETCH_DOWNLOAD_URL_VIDEO_IMAGE: {
				String downloadurl = null;
				SyncUtility.FetchDownloadUrl fetch = (SyncUtility.FetchDownloadUrl) msg.obj;
				// If reading "downurl" throws, the exception is ignored and downloadurl stays
				// null, so nothing is downloaded and no prompt is shown.
				if (fetch.isok) {
					try {
						downloadurl = fetch.json.getString("downurl");
						MyLog.v("download", "videourl = " + downloadurl);
					} catch (Exception ex) {
					}
				} else if (fetch.errcode != 0) {
					// A non-zero error code is appended to the failure text in parentheses, for
					// example "...(12)".
					mRd.showPrompt(
							String.format("%s(%d)",
									getResources().getString(R.string.text_get_download_url_failed), fetch.errcode),
							PhotoDetailActivity.this);
				} else {
					mRd.showPrompt(R.string.text_get_download_url_failed, PhotoDetailActivity.this);
				}

				if (downloadurl != null) {
					// A final copy is needed for the anonymous Runnable; it shadows the url field
					// only inside this block.
					final String url = downloadurl;
					// The network copy runs off the main thread, which is where this handler runs.
					new Thread(new Runnable() {
						@Override
						public void run() {
							singleImageDownload(url, imageid);
						}
					}).start();

				}
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Pager positions start at 0 and the counter starts at 1, so position 2 of 5 shows
		// "(3/5)".
		int i = position + 1;
		// Keeps the download target matched to the page on screen.
		current_pos = position;
		tv.setText(photoBean.getPicIndexTheme() + "\n(" + i + "/" + url.size() + ")");

	}

}
