/*
 * A plain record tying a rendered pixmap to its page index, tile index, scale and path, with a
 * dirty flag.
 */
package com.drarorel.android.cajreader.pageview;

import com.drarorel.android.cajreader.PixmapObject;

public class PageBitmap {

    public int pageIndex;
    public int tileIndex;
    public float scale;
    public String path;
    public PixmapObject bitmap;
    public boolean dirty;

}
