package com.drarorel.android.cajreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.drarorel.android.cajcloud.BaseActivity;

public class WebViewActivity extends BaseActivity {
	public WebView webView;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webview);
		
		webView = (WebView)this.findViewById(R.id.webView1);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);//设置默认缩放方式尺寸是far  
		settings.setSupportZoom(true); //设置此属性，可任意比例缩放  
		settings.setBuiltInZoomControls(true); //显示放大缩小 controler  
		
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setSavePassword(false);
		final Activity activity = this;
		
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				activity.setProgress(progress * 1000);
			}
		});
		webView.setWebViewClient (new WebViewClient () {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("WebViewActivity", "load " + url);
				
				// The base method returns false, so the WebView still loads every link itself;
				// this override only logs it.
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
			}

			
		});

		if (webView != null)
		{
			String url = getIntent().getStringExtra("Url");

			// A missing or empty extra leaves the page blank.
			if (url != null && !url.isEmpty())
			{
				// anything that is not a URL is shown as HTML content
				if (!url.startsWith("http://") && !url.startsWith("https://")
						&& !url.startsWith("file:/"))
				{
					// Trimming applies only to HTML content; addresses are loaded exactly as
					// given.
					url = url.trim();

					webView.getSettings().setDefaultTextEncodingName("UTF-8");
					webView.loadDataWithBaseURL("", url, "text/html", "UTF-8", "");
					
				} else
				{
					webView.loadUrl(url);
				}
			}			
		}
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}						
		});
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("WebViewActivity", "onDestory");
		super.onDestroy();
	}
	
}
