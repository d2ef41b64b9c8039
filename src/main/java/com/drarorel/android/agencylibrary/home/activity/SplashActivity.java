/*
 * Shows the splash layout and, through initData2, opens MainActivity after DURATION_TIME with a
 * slide transition, then closes itself. initData holds a second flow: it shows a cached image URL
 * at once and, when the network is up, sends a request on a worker thread whose result reaches the
 * main-thread handler as a RESULT message for parseData. No network or a failed request ends in
 * START, which opens MainActivity. parseData stores a new image URL, so a changed image shows from
 * the cache on a later launch.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.bean.LanuchBean;
import com.drarorel.android.agencylibrary.home.utils.CommonUtils;
import com.drarorel.android.agencylibrary.home.utils.ImageLoad;
import com.drarorel.android.agencylibrary.home.utils.SearchRecordUtil;
import com.drarorel.android.cajcloud.BaseActivity;
import com.drarorel.android.data.server.SyncUtility;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 欢迎界面
 */
public class SplashActivity extends BaseActivity {
	private Context context;
	private ImageView iv;
	/**
	 * URL read from storage by initData; parseData compares the server's URL against it, so
	 * initData must run first.
	 */
	private String cachedUrl;
	// 切换时间
	private final static long FAST_DURATION_TIME = 500;
	/**
	 * Milliseconds initData2 waits before leaving the splash screen.
	 */
	private final static long DURATION_TIME = 2000;
	
	private final int RESULT = 1;// 联网成功的结果
	private final int START = 2;// 由于没网或服务的接口出错的 直接进入主页面
	/**
	 * RESULT carries the response body to parse. START opens MainActivity and closes the splash
	 * screen.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESULT:// 联网成功的结果
				String result = msg.getData().getString("result");
				// 使用异步加载图片
				parseData(result);
				break;
			case START: // 由于没网或服务的接口出错的 直接进入主页面
				Intent intent = new Intent(context, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			}

		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		context = this;
		iv=(ImageView)findViewById(R.id.iv);
		initData2();
	}
	
	private void initData2() {
		Handler handler=new Handler();
		// A Handler built here with no looper argument binds to the main thread's looper, so run
		// starts MainActivity on the UI thread.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 打开主界面
				Intent intent = new Intent(getApplicationContext(),MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.animation_right_in, R.anim.animation);
				finish();
			}
		}, DURATION_TIME);
		
		
	}


	private void initData() {
		cachedUrl = SearchRecordUtil.getUrl(context, "url");
		if(!cachedUrl.isEmpty()){
			System.out.println("本地存储的url "+cachedUrl);
			ImageLoad.newInstance(context).loadImage(handler, cachedUrl, iv);
		}
		
		if(CommonUtils.isNetworkConnected(context)){
			try {
				JSONObject js=new JSONObject();
				js.put("height", "1000");
				js.put("width", "700");
				// The request body is a JSON array holding one object, e.g.
				// [{"height":"1000","width":"700"}].
				final String param="["+js.toString()+"]";
				new Thread(){
					@Override
					public void run() {
						openRequest(handler, "/image/getnotice",param);
					}
				}.start();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			CommonUtils.show(context, "网络状态异常");
			// Without a network the bundled image is shown, and MainActivity opens 1000 ms later
			// through START.
			iv.setBackgroundResource(R.mipmap.start_splash_sx);
			Message msg = handler.obtainMessage();
			msg.what = START;
			handler.sendMessageDelayed(msg, 1000L);
		}

	}
	
	/**
	 * 解析并显示数据
	 */
	private void parseData(String json) {
		Gson gson=new Gson();
		LanuchBean lanuchBean = gson.fromJson(json, LanuchBean.class);
		// A null result or one without data goes straight to MainActivity; otherwise the data list
		// must hold at least one entry, since only the first is read.
		if(lanuchBean==null||lanuchBean.data==null){
			Message msg = handler.obtainMessage();
			msg.what = START;
			handler.sendMessage(msg);
		}else{
			LanuchBean.DataBean data = lanuchBean.data.get(0);
			System.out.println("url :"+data.imgsrc);
			// With no cached URL the new image is saved and loaded now; with a different cached
			// URL it is only saved, so the cached image stays on screen and the new one appears on
			// the next launch.
			if(cachedUrl.isEmpty()){
				SearchRecordUtil.putUrl(context, "url", data.imgsrc);
				ImageLoad.newInstance(context).loadImage(handler, data.imgsrc, iv);
				 
			}else if(!cachedUrl.equals(data.imgsrc)){
				 SearchRecordUtil.putUrl(context, "url", data.imgsrc);
			}
		}

	}


	/**
	 * 在新线程中，联网请求数据
	 */
	private void openRequest(Handler handler,String path,String param) {
		JSONTokener json =SyncUtility.httpPost(path,param);		
		// Built on the worker thread and sent to the passed handler, which here is the field
		// handler bound to the main thread.
		Message msg = handler.obtainMessage();
		if (json != null) {
			System.out.println("获取数据成功");
			msg.what = RESULT;
			// On Android, JSONTokener.toString returns " at character N of " followed by the
			// input, so cutting from the first '{' recovers the body; the body must contain '{',
			// or substring receives -1 and throws.
			String string = json.toString();
			int index = string.indexOf("{");
			String substring = string.substring(index);
			msg.getData().putString("result", substring);
			handler.sendMessage(msg);
		}else{
			System.out.println("获取数据失败");
			msg.what = START;
			handler.sendMessage(msg);
		}
	}

}
