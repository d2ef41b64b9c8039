/*
 * Wraps the Universal Image Loader in one lazily created shared instance, with a placeholder image
 * for pending, empty-URI and failed loads and with memory and disk caching. displayImage passes a
 * trimmed URL straight to the loader. loadImage first tries LocalCacheUtils, otherwise downloads
 * and saves the bitmap locally; on a cache hit or a successful download it sets the ImageView and
 * posts message 2 to the caller's handler one second later. The nested listener only logs loading
 * events.
 */
package com.drarorel.android.agencylibrary.home.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.util.MyLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoad {
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	private Context context;
	private static ImageLoad instance;

	/**
	 * The shared loader is initialised here, and only once, because this constructor runs only
	 * while instance is still null.
	 */
	private ImageLoad(Context context) {
		this.context = context;
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(ImageLoaderConfiguration.createDefault(context));

		// build options
		mOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.mipmap.empty)
				.showImageForEmptyUri(R.mipmap.empty)
				.showImageOnFail(R.mipmap.empty).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	/**
	 * Only the Context from the first call is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public static ImageLoad newInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoad(context);
		}
		return instance;
	}

	/**
	 * 加载图片
	 */
	public void displayImage(String url, ImageView iv) {
		// A null url throws NullPointerException at trim().
		mImageLoader.displayImage(url.trim(), iv, mOptions,
				null);
	}

	/**
	 * 先从本地缓存取图片，没有则下载并存入本地，然后通知handler
	 */
	public void loadImage(final Handler handler, final String url,
			final ImageView iv) {

		Bitmap bitmapFromLocal = LocalCacheUtils.getBitmapFromLocal(url);
		if (bitmapFromLocal != null) {
			iv.setImageBitmap(bitmapFromLocal);
			System.out.println("从sd卡取");
			// The message goes out 1000 ms later with what set to 2; what that value means is up
			// to the handler's owner.
			Message msg = handler.obtainMessage();
			msg.what = 2;
			handler.sendMessageDelayed(msg, 1000);
		} else {
			mImageLoader.loadImage(url, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					// On failure nothing is sent to the handler, so a caller waiting for message 2
					// hears nothing.
					System.out.println("获取失败");
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {

					System.out.println("获取成功");
					iv.setImageBitmap(loadedImage);
					// Saving here lets the next call for this url be served by the local-cache
					// branch.
					LocalCacheUtils.putBitmapToLocal(url, loadedImage);
					System.out.println("存入本地成功");
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessageDelayed(msg, 1000);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}

			});
		}

	}

	private static class MyImageLoadingListener implements ImageLoadingListener {
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			MyLog.v("ImageLoad", "onLoadingCancelled");
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			MyLog.v("ImageLoad", "onLoadingComplete");
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// The failure log appends both the reason and its underlying cause.
			MyLog.v(
					"ImageLoad",
					"onLoadingFailed" + failReason.toString()
							+ failReason.getCause());
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			MyLog.v("ImageLoad", "onLoadingStarted");
		}
	}
}
