/*
 * Shows a swipeable help tour built from a fixed list of inflated page views with matching image
 * resource ids. The "manual" extra picks five white, center-cropped pages; otherwise there are
 * four pages, the last with a start button that closes the activity. AwesomePagerAdapter hands
 * those same views to the ViewPager. It decodes each page's bitmap when the page is instantiated
 * and recycles it when the page is destroyed, so only pages the pager keeps alive hold bitmap
 * memory. The page-change listener keeps HelpNavView's indicator on the selected position.
 */
package com.drarorel.android.cajcloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.view.HelpNavView;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity {

	private static final String TAG = "HelpActivity";

	private HelpNavView navView;

	private AwesomePagerAdapter awesomeAdapter;
	
	private ViewPager awesomePager;
	
	private LayoutInflater mInflater;
	
	private List<View> mListViews;
	
	/**
	 * Holds one decoded bitmap per pager position; null means the bitmap is not decoded yet or was
	 * already recycled.
	 */
	Bitmap[] mBitmaps;
	
	/**
	 * Holds the image resource for each pager position, decoded into mBitmaps by the adapter.
	 */
	int[] mImageIds ;
	
	/**
	 * Shared by every decode. It is configured before the adapter is attached, so no decode runs
	 * with default options.
	 */
	BitmapFactory.Options mOptions = new BitmapFactory.Options();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.helpview);
		
		// When the extra is absent it defaults to false, which selects the four-page tour.
		boolean manual = this.getIntent().getBooleanExtra("manual", false);
		navView = (HelpNavView)this.findViewById(R.id.helpNavView1);
		
		mListViews = new ArrayList<View>();

		mInflater = this.getLayoutInflater();
		View v;
		if(manual){

			// Inflated with no parent; the view is attached to the pager only in instantiateItem
			// and detached in destroyItem.
			v = mInflater.inflate(R.layout.help_page1 , null);
			v.setBackgroundColor(Color.WHITE);
			((ImageView)v.findViewById(R.id.imageView1)).setScaleType(ScaleType.CENTER_CROP);
			mListViews.add(v);
			v = mInflater.inflate(R.layout.help_page2 , null);
			v.setBackgroundColor(Color.WHITE);
			((ImageView)v.findViewById(R.id.imageView1)).setScaleType(ScaleType.CENTER_CROP);
			mListViews.add(v);
			v = mInflater.inflate(R.layout.help_page3 , null);
			v.setBackgroundColor(Color.WHITE);
			((ImageView)v.findViewById(R.id.imageView1)).setScaleType(ScaleType.CENTER_CROP);
			mListViews.add(v);
			v = mInflater.inflate(R.layout.help_page4 , null);
			v.setBackgroundColor(Color.WHITE);
			((ImageView)v.findViewById(R.id.imageView1)).setScaleType(ScaleType.CENTER_CROP);
			mListViews.add(v);
			v = mInflater.inflate(R.layout.help_page5 , null);
			v.setBackgroundColor(Color.WHITE);
			((ImageView)v.findViewById(R.id.imageView1)).setScaleType(ScaleType.CENTER_CROP);
			mListViews.add(v);
			// Page count, mBitmaps length and mImageIds length must all equal mListViews.size(). The
			// adapter indexes all of them by the same pager position.
			navView.setPageCount(5);

			mBitmaps = new Bitmap[5];       
	        mImageIds = new int[5];
	        mImageIds[0] = R.mipmap.h1;
	        mImageIds[1] = R.mipmap.h2;
	        mImageIds[2] = R.mipmap.h3;
	        mImageIds[3] = R.mipmap.h4;
	        mImageIds[4] = R.mipmap.h5;
			
		}else{
			v = mInflater.inflate(R.layout.help_page1 , null);
			mListViews.add(v);
			v = mInflater.inflate(R.layout.help_page2 , null);
			mListViews.add(v);
			v = mInflater.inflate(R.layout.help_page3 , null);
			mListViews.add(v);
			v = mInflater.inflate(R.layout.help_page8 , null);
			// The last page of this tour is the only one given a listener; its button closes the
			// tour.
			Button b = (Button)v.findViewById(R.id.btn_start);
			b.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			mListViews.add(v);
			navView.setPageCount(4);
			mBitmaps = new Bitmap[4];
			mImageIds = new int[4];
			mImageIds[0] = R.drawable.help_m1;
			mImageIds[1] = R.drawable.help_m2;
			mImageIds[2] = R.drawable.help_m3;
			mImageIds[3] = R.drawable.help_m4;
		}
		mOptions.inPurgeable = true;
		// Decodes at the image's own pixel size, with no density scaling.
		mOptions.inScaled = false;
		// The pager opens on position 0, so the indicator starts there too.
		navView.setCurPage(0);
		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager = (ViewPager) this.findViewById(R.id.help_pager);
		awesomePager.setAdapter(awesomeAdapter);
		
		awesomePager.setOnPageChangeListener(new OnPageChangeListener() {
					
			@Override
			public void onPageSelected(int position) {

				navView.setCurPage(position);
				Log.d(TAG, "onPageSelected="+position);
			}
					
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}
	
	@Override
    public void onLowMemory() {
    	Log.e(TAG, "onLowMemory");
		super.onLowMemory();
    }
	
	private class AwesomePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			// Must match the lengths of mBitmaps and mImageIds, since every array is indexed by
			// the same position.
			return mListViews.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			
			// instantiateItem returns the page view itself as the key, so identity is enough.
			return (view == object);
		}
		
		int getId(int position){
			return mImageIds[position];
		}
		
		  @Override  
	      public Object instantiateItem(View collection, int position) {
			 
			 View v = mListViews.get(position);
			 ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			 // Reuses a cached bitmap. After destroyItem the slot is null again, so a page that
			 // scrolls back into range is decoded afresh.
			 if(mBitmaps[position] == null){
				 mBitmaps[position] = BitmapFactory.decodeResource(getResources(), getId(position),mOptions);
			 }
			  iv.setImageBitmap(mBitmaps[position]);				
		      ((ViewPager) collection).addView(v,0);

		      return v;  
		  }
  
		  @Override  
	      public void destroyItem(View collection, int position, Object view) {  
			 // With the default offscreen limit of one, moving to page 2 keeps pages 1 to 3, so
			 // page 0 is removed here and its bitmap freed.
			 View v = mListViews.get(position);
		      ((ViewPager) collection).removeView(v);
		      ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		      // Clears the ImageView before recycling, so the view never draws a recycled bitmap.
		      iv.setImageBitmap(null);
		      mBitmaps[position].recycle();
		      mBitmaps[position] = null;
		      Log.d(TAG, "destroyItem");
		  }
  
		@Override
		public void finishUpdate(View container) {

			
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

			
		}

		@Override
		public Parcelable saveState() {

			// No pager state is saved, so pages are rebuilt from mListViews after re-creation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		
			
		}
		

	}
	
}
