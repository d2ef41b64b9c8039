/*
 * Describes one page to draw: layouts fill in its content position, local offset and bounds, size,
 * scale and 1-based number.
 */
package com.drarorel.android.cajreader.pageview;

import android.graphics.Point;
import android.graphics.Rect;

public class PageDrawInfo {
    public Rect bounds;
    public Point offset;
    public Point origin;
    public float scale;
    public int pageNumber;
    public int width;
    public int height;
    int kind;

    /**
     * The constructor allocates every object field, so callers can set coordinates on them
     * directly.
     */
    public PageDrawInfo() {
        bounds = new Rect();
        offset = new Point();
        origin = new Point();
    }
}
