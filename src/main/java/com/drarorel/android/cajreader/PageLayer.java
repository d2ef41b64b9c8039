/*
 * Base class for a layer drawn over rendered pages; every lifecycle, resize, touch, page-change
 * and draw hook is a no-op for subclasses to override, and bounds and origin hold the layer's
 * geometry.
 */
package com.drarorel.android.cajreader;

import android.graphics.Rect;

import com.drarorel.android.cajreader.pageview.PageDrawInfo;

import java.util.List;

public class PageLayer
{
	public class Point2
	{
		public int x;
		public int y;
		public Point2(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}
	/**
	 * Scales cur by begin/end, for example cur 50, begin 200, end 100 gives 100; with end 0 the
	 * float division yields infinity or NaN rather than throwing.
	 */
	public static float proportion(float cur, float begin, float end)
	{
		return cur * begin / end;
	}
	public Rect bounds = new Rect();
	public Point2 origin = new Point2(0,0);
	public void onStart(PageRender pageRender)
	{
		
	}
	public void onResize(PageRender pageRender, int width, int scrollY)
	{

	}
	public void onTouch(PageRender pageRender, int page, int x, int y)
	{

	}
	public void onPageChanged(PageRender pageRender, Rect r,
			List<PageDrawInfo> pageInfos)
	{

	}
	public void onDraw(PageRender pageRender, int page, int x, int y)
	{

	}
}
