/*
 * Holds a page's placement. left/top/right/bottom are its position in content coordinates as set
 * by a layout, bounds is the drawn area in page-local coordinates, and scale and pixelScale keep
 * the factors used to size it.
 */
package com.drarorel.android.cajreader.pageview;

import android.graphics.Point;
import android.graphics.Rect;

public class PageRect implements Cloneable {
    public Rect bounds;
    public float scale;
    public float pixelScale;
    public int left;
    public int top;
    public int right;
    public int bottom;

    public PageRect() {
        bounds = new Rect();
    }

    /**
     * width and height measure the local bounds, not the outer left/right/top/bottom box.
     */
    int width() {
        return bounds.right - bounds.left;
    }

    public void setBounds(float left, float top, float right, float bottom) {
        bounds.set((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * The hit test uses the content-coordinate box and counts all four edges as inside.
     */
    public boolean contains(int x, int y) {
        return (x >= this.left) && (x <= this.right) && (y >= this.top)
                && (y <= (this.bottom));
    }

    int height() {
        return bounds.bottom - bounds.top;
    }

    Point topLeft() {
        return new Point(bounds.left, bounds.top);
    }

    Point bottomRight() {
        return new Point(bounds.right, bounds.bottom);
    }

    /**
     * Adds the local offset to the content position. With left 40 and bounds.left 10, the result
     * is 50.
     */
    public int getAbsoluteLeft() {
        return left + bounds.left;
    }

    public int getAbsoluteTop() {
        return top + bounds.top;
    }

    /**
     * super.clone copies fields one by one, so the copy shares the same bounds Rect: changing
     * one's bounds changes both. The class implements Cloneable, so the catch is not reached in
     * practice.
     */
    public PageRect copy() {
        PageRect o = null;
        try {
            o = (PageRect) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public Object clone() {
        return copy();
    }
}
