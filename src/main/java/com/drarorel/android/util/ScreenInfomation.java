/*
 * Caches display measurements for the given context so layout code can read pixel widths, diagonal
 * size and density scales. The constructor stores the context and its configuration. refresh reads
 * the current display metrics and derives size and scale from them. It must run before any getter
 * that reads the metrics, because that field stays null until then.
 */
package com.drarorel.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

public class ScreenInfomation
{
	/**
	 * Diagonal size in inches at or above which isLarge reports true, compared against the value
	 * refresh computes.
	 */
	public static final float LARGE_SCREEN = 6F;
	
	private float mScreenSize;
	private float mScale;
	private float mTextScale;
	private DisplayMetrics mDisplay;
	private Configuration mConfig;
	
	/**
	 * 敏感组件的宽度，比如左侧边栏，右侧边栏等可折叠组件
	 */
	private int mNaviWidth = 0;
	private Context mContext;

	public ScreenInfomation(Context context)
	{
		mContext = context;
		mScale = 1;
		mTextScale = 1;
		mConfig = mContext.getResources().getConfiguration();
	}
	
	/**
	 * 重新计算相关信息 
	 */
	public void refresh()
	{
		mDisplay = mContext.getResources().getDisplayMetrics();
		// Pixels divided by dots per inch gives inches; 1080 by 1920 pixels at 480 dpi gives 2.25
		// by 4.0 inches, a diagonal near 4.59.
		float width = (float) mDisplay.widthPixels / mDisplay.densityDpi;
		float height = (float) mDisplay.heightPixels / mDisplay.densityDpi;
		this.mScreenSize = (float)Math.sqrt(width * width + height * height);
		// Ratio to the 160 dpi baseline, so 480 dpi gives a scale of 3.
		this.mScale = (float) mDisplay.densityDpi / DisplayMetrics.DENSITY_MEDIUM;
		this.mTextScale = mDisplay.scaledDensity;
	}
	
	public int getStatusHeight()
	{
		int statusHeight = 0;

		try
		{
			// Finds the platform's internal status bar dimension id by reflection; any failure is
			// printed and the method returns 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusHeight = mContext.getResources().getDimensionPixelSize(x);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		return statusHeight;
	}
	
	/**
	 * 设置敏感组件的宽度
	 * @param width
	 */
	public void setNaviWidth(int width)
	{
		this.mNaviWidth = width;
	}
	
	/**
	 * 获取敏感组件的宽度
	 * @return
	 */
	public int getNaviWidth()
	{
		return this.mNaviWidth;
	}
	
	/**
	 * 根据左侧边栏位置计算有用宽度<br />
	 * 此函数返回值和屏幕宽度不一定相等
	 * @return
	 */
	public int getScreenWidth()
	{
		// Subtracts the collapsible panel width, so 1080 minus 300 leaves 780.
		return mDisplay.widthPixels - mNaviWidth;
	}
	
	/**
	 * 返回屏幕的原始宽度
	 * @return
	 */
	public int getWidth()
	{
		return mDisplay.widthPixels;
	}
	
	/**
	 * 像素宽度转dp
	 * @return
	 */
	public int getWidthDP()
	{
		return (int) (mDisplay.widthPixels / mDisplay.density);
	}
	
	/**
	 * dp转像素
	 * @param dp
	 * @return int
	 */
	public int dpToPx(int dp)
	{
		// Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.625 gives
		// 26.75, which becomes 26.
		return (int) (dp * mDisplay.density + 0.5f);
	}
	
	/**
	 * 返回屏幕高度
	 * @return
	 */
	public int getHeight()
	{
		return mDisplay.heightPixels;
	}
	
	/**
	 * 返回屏幕大小
	 * @return float
	 */
	public float getSize()
	{
		return mScreenSize;
	}
	
	/**
	 * 返回屏幕比例
	 * @return
	 */
	public float getScale()
	{
		return mScale;
	}
	
	/**
	 * 返回文字显示比例
	 * @return
	 */
	public float getTextScale()
	{
		return mTextScale;
	}
	
	/**
	 * 判断当前屏幕是否为大屏幕
	 * @return boolean
	 */
	public boolean isLarge()
	{
		return mScreenSize >= LARGE_SCREEN;
	}
	
	/**
	 * 返回系统配置
	 * @return
	 */
	public Configuration getConfiguration()
	{
		return mConfig;
	}
}
