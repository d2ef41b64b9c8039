package com.drarorel.android.agencylibrary.kp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.home.activity.PDFLoadActivity;

/**
 * The web home tab: the server's home page in a WebView. The page's category links call
 * home.nav(index) from JavaScript, which opens that section of the knowledge tab.
 */
public class HomeWebFragment extends Fragment {

	private static final String TAG = "HomeWebFragment";
	private static final String HOME_URL = "http://cloud.vendor.example/mdlmngr/webhome.html";

	private WebView mWebView;

	/**
	 * Inflated from activity_main before Common and UserData are set up, so nothing here reads
	 * them.
	 */
	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new HomeBridge(), "home");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "load " + url);
				// A PDF is downloaded and shown by the PDF screen.
				if (url.toLowerCase().endsWith(".pdf")) {
					Intent intent = new Intent(getActivity(), PDFLoadActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
					return true;
				}
				return false;
			}
		});
		// The main screen opens on the knowledge tab; the HOME tab makes this view visible.
		mWebView.setVisibility(View.GONE);
		mWebView.loadUrl(HOME_URL);
		return mWebView;
	}

	public boolean canGoBack() {
		return mWebView != null && mWebView.canGoBack();
	}

	/**
	 * Goes back one page in the web home's history.
	 */
	public void onBackPress() {
		mWebView.goBack();
	}

	/**
	 * Added to the page as window.home. Public, so that the bridge may call it by reflection.
	 */
	public class HomeBridge {
		/**
		 * index: 0 book, 1 journal, 2 video, 3 picture, 4 question (MainActivity constants).
		 * JavaScript calls arrive off the UI thread, so the switch is posted to it.
		 */
		@JavascriptInterface
		public void nav(final int index) {
			final Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MainActivity) activity).homeWebNav(index);
				}
			});
		}
	}
}
