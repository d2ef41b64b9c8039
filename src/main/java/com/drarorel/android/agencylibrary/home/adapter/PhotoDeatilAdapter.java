/*
 * Supplies one image page per URL to a ViewPager, creating an ImageView when the pager needs a
 * page and removing it from the container when the pager releases it.
 */
package com.drarorel.android.agencylibrary.home.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarorel.android.agencylibrary.home.utils.ImageLoad;

import java.util.ArrayList;

/**
 * 图片集详情的翻页，每页一张图片
 */
public class PhotoDeatilAdapter extends PagerAdapter {
	private ArrayList<String> urls;
	private Context context;

	public PhotoDeatilAdapter(ArrayList<String> urls, Context context) {
		this.urls = urls;
		this.context = context;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so an identity comparison
		// is enough here.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoad.newInstance(context.getApplicationContext()).displayImage(urls.get(position), iv);
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
