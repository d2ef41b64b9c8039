/*
 * Width and height of a page as plain ints, defaulting to 0. Since it holds only primitives, copy
 * and clone give a fully independent duplicate.
 */
package com.drarorel.android.cajreader.pageview;

/**
 * 描述页面大小所用的类
 */
public class PageSize implements Cloneable {
    public int width;
    public int height;

    public PageSize() {
        width = 0;
        height = 0;
    }

    public PageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PageSize copy() {
        PageSize o = null;
        try {
            o = (PageSize) super.clone();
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
