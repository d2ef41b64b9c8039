/*
 * Lays out pages for page-by-page viewing, showing either one page or, in double-page mode, a
 * two-page spread at a time. onStart picks the scale, stores the content size in origin and fills
 * each page rectangle; in double-page mode pages are paired left and right, with index 0 on the
 * left. onTouch and onDraw set mCurPage, snapping to the left page of a spread in double mode, and
 * reset scrolling to the origin. onResize derives mTopPage and mLastPage from mCurPage, and
 * onPageChanged emits draw info for those pages only. The other methods read the rectangles and
 * origin that onStart sets, so onStart must run first.
 */
package com.drarorel.android.cajreader.pageview;

import android.graphics.Point;
import android.graphics.Rect;

import com.drarorel.android.cajreader.PageLayer;
import com.drarorel.android.cajreader.PageRender;

import java.util.List;

public class PagedPageLayout extends PageLayer {

    @Override
    public void onStart(PageRender render) {
        if (render.mPageCount == 0)
            return;
        else {
            Rect bounds;
            bounds = render.getBounds();
            int i;
            PageSize ps;
            if (render.isDoublePage()) {
                // In double-page mode the scale is the smaller of the fit-to-height and
                // fit-to-half-width factors for the largest page size, so a spread of two largest
                // pages fits. The second mode doubles the height target and uses the full width.
                // Any other mode leaves the current scale in place.
                if (render.ScaleMode == PageRender.ScaleModeType.FITWIDTH) {
                    float scale1 = (bounds.height() - render.PageMarge.y * 2) / proportion(render.mMaxPageHeight, render.deviceDPI, 7200f);
                    float scale2 = (bounds.width() / 2 - render.PageMarge.x * 2) / proportion(render.mMaxPageWidth, render.deviceDPI, 7200f);
                    render.setScale(Math.min(scale1, scale2));
                } else if (render.ScaleMode == PageRender.ScaleModeType.FITWIDTH2) {
                    float scale1 = ((bounds.height() * 2) - render.PageMarge.y * 2) / proportion(render.mMaxPageHeight, render.deviceDPI, 7200f);
                    float scale2 = (bounds.width() - render.PageMarge.x * 2) / proportion(render.mMaxPageWidth, render.deviceDPI, 7200f);
                    render.setScale(Math.min(scale1, scale2));
                }
                // pw and ph are the largest page's width and height at the current scale, and each
                // half of a spread is one pw-wide slot.
                float pw = proportion(render.mMaxPageWidth, render.getScaleF(), 7200f);
                float ph;
                origin.x = (int) (pw * 2);
                ph = origin.y = (int) proportion(render.mMaxPageHeight, render.getScaleF(), 7200f);
                // In each direction, the content size is the view size when the spread plus
                // margins is smaller, otherwise the spread plus both margins.
                if (origin.x < bounds.width() - render.PageMarge.x * 2) {
                    origin.x = bounds.width();
                } else {
                    origin.x += render.PageMarge.x * 2;
                }
                if (origin.y < bounds.height() - render.PageMarge.y * 2) {
                    origin.y = bounds.height();
                } else {
                    origin.y += render.PageMarge.y * 2;
                }
                // Pairs pages two at a time. The left page is centered within the left slot, while
                // the right page starts at pw and is centered only vertically. Both get top 0 and
                // bottom ph, and the loop stops before a lone final page.
                for (i = 0; i < render.mPageCount - 1; ) {
                    ps = render.pageSizes.get(i);
                    float w1 = proportion(ps.width, render.getScaleF(), 7200f);
                    float h1 = proportion(ps.height, render.getScaleF(), 7200f);
                    float l = (pw - w1) / 2;
                    float t = (ph - h1) / 2;
                    PageRect rect = render.pageRects.get(i);
                    rect.setBounds(l, t, l + w1, t + h1);
                    rect.top = 0;
                    rect.bottom = ((int) ph);
                    ps = render.pageSizes.get(i + 1);
                    w1 = proportion(ps.width, render.getScaleF(), 7200f);
                    h1 = proportion(ps.height, render.getScaleF(), 7200f);
                    t = (ph - h1) / 2;
                    rect = render.pageRects.get(i + 1);
                    rect.setBounds(pw, t, pw + w1, t + h1);
                    rect.top = 0;
                    rect.bottom = ((int) ph);
                    i = i + 2;
                }
                // An odd page count leaves one last page, placed in the left slot like the other
                // left pages.
                if (i < render.mPageCount) {
                    ps = render.pageSizes.get(i);
                    float w1 = proportion(ps.width, render.getScaleF(), 7200f);
                    float h1 = proportion(ps.height, render.getScaleF(), 7200f);
                    float l = (pw - w1) / 2;
                    float t = (ph - h1) / 2;
                    PageRect rect = render.pageRects.get(i);
                    rect.setBounds(l, t, l + w1, t + h1);
                    rect.top = 0;
                    rect.bottom = ((int) ph);
                }
            } else {
                // Single-page fit takes the smaller of the fit-height and fit-width factors for
                // the reference page size, so a whole page is visible. Any other mode keeps
                // mScale.
                if (render.ScaleMode == PageRender.ScaleModeType.FITWIDTH) {
                    float scale1 = (bounds.height() - render.PageMarge.y * 2) / proportion(render.mRMSPageHeight, render.deviceDPI, 7200f);
                    float scale2 = (bounds.width() - render.PageMarge.x * 2) / proportion(render.mRMSPageWidth, render.deviceDPI, 7200f);
                    render.setScale(Math.min(scale1, scale2));
                } else if (render.ScaleMode == PageRender.ScaleModeType.FITWIDTH2) {
                    float scale1 = ((bounds.height() * 2) - render.PageMarge.y * 2) / proportion(render.mRMSPageHeight, render.deviceDPI, 7200f);
                    float scale2 = ((bounds.width() * 2) - render.PageMarge.x * 2) / proportion(render.mRMSPageWidth, render.deviceDPI, 7200f);
                    render.setScale(Math.min(scale1, scale2));
                } else {
                    render.setScale(render.mScale);
                }
                float scaleF = render.getScaleF();
                float pw;
                float ph;
                pw = origin.x = (int) proportion(render.mRMSPageWidth, scaleF, 7200f);
                ph = origin.y = (int) proportion(render.mRMSPageHeight, scaleF, 7200f);
                // Uses the same content sizing as the double-page branch, based on one reference
                // page.
                if (origin.x < bounds.width() - render.PageMarge.x * 2) {
                    origin.x = bounds.width();
                } else {
                    origin.x += render.PageMarge.x * 2;
                }
                if (origin.y < bounds.height() - render.PageMarge.y * 2) {
                    origin.y = bounds.height();
                } else {
                    origin.y += render.PageMarge.y * 2;
                }
                float r;
                PageRect rect;
                for (i = 0; i < render.mPageCount; i++) {
                    ps = render.pageSizes.get(i);
                    // r is the largest factor that fits this page inside the pw by ph box without
                    // changing its aspect ratio, taken as the smaller of the height and width
                    // ratios.
                    r = ph / proportion(ps.height, render.deviceDPI, 7200f);
                    r = Math.min(r, pw / proportion(ps.width, render.deviceDPI, 7200f));
                    float ds = render.deviceDPI * r;
                    float w1 = proportion(ps.width, ds, 7200f);
                    float h1 = proportion(ps.height, ds, 7200f);
                    // Each page is centered in the content area in both directions, so pages of
                    // different sizes stay centered in the view.
                    float t = (origin.y - h1) / 2;
                    float l = (origin.x - w1) / 2;
                    rect = render.pageRects.get(i);
                    rect.setBounds(0, 0, w1, h1);
                    rect.top = ((int) t);
                    rect.bottom = ((int) (t + h1));
                    rect.left = ((int) l);
                    rect.right = ((int) (l + w1));
                    rect.scale = r;
                    rect.pixelScale = ds;
                }
            }
        }
    }

    @Override
    public void onResize(PageRender render, int width, int scrollY) {
        if (render.mPageCount == 0)
            return;
        else {
            // Visible pages follow the current page, and in double mode the partner page is added
            // when it exists. For example, mCurPage 3 with 3 pages keeps mLastPage at 3.
            render.mTopPage = render.mCurPage;
            render.mLastPage = render.mCurPage;
            if (render.isDoublePage()) {
                if (render.mPageCount >= render.mLastPage + 1)
                    render.mLastPage += 1;
            }
        }
    }

    @Override
    public void onTouch(PageRender render, int page, int x, int y) {
        int ofx;
        int ofy;
        if (render.mPageCount == 0)
            return;
        else if ((page < 0) || (page > render.mPageCount))
            return;
        else {
            // In double mode, even page numbers map to the odd page before them, so mCurPage names
            // the left page of the spread. For example, page 4 becomes 3, since pages 3 and 4
            // share one spread.
            render.mCurPage = page;
            if (render.isDoublePage()) {
                if (page % 2 == 0) {
                    render.mCurPage = page - 1;
                }
            }
            // The scroll position is read before the offset is reset, and layoutTiledView is
            // called directly only when that position was already (0, 0).
            ofx = render.myview.getScrollX();
            ofy = render.myview.getScrollY();
            render.setContentOffset(0, 0);
            if ((ofx == 0) && (ofy == 0)) {
                render.myview.layoutTiledView();
            }
        }

    }

    @Override
    public void onPageChanged(PageRender render, Rect tile, List<PageDrawInfo> vlist) {
        if (render.mPageCount == 0)
            return;
        else {
            // w and h are the largest page size at the current scale.
            float w = proportion(render.mMaxPageWidth, render.getScaleF(), 7200f);
            float h = proportion(render.mMaxPageHeight, render.getScaleF(), 7200f);
            if (render.isDoublePage()) {
                Point ofs = new Point(0, 0);
                // The layer's bounds cover the spread centered in the content: one page wide when
                // only one page is shown, two otherwise. With origin.x 1000 and w 400, left is 100
                // and right is 500 or 900.
                if (render.mLastPage == render.mTopPage) {
                    bounds.left = ((int) ((origin.x - w * 2) / 2));
                    bounds.top = ((int) ((origin.y - h) / 2));
                    bounds.right = ((int) (w + bounds.left));
                    bounds.bottom = ((int) (h + bounds.top));
                } else {
                    bounds.left = ((int) ((origin.x - w * 2) / 2));
                    bounds.top = ((int) ((origin.y - h) / 2));
                    bounds.right = ((int) (w * 2 + bounds.left));
                    bounds.bottom = ((int) (h + bounds.top));
                }
                PageDrawInfo pdi;
                PageRect rect = render.pageRects.get(render.mTopPage - 1);
                pdi = new PageDrawInfo();
                pdi.kind = 1;
                pdi.pageNumber = render.mTopPage;
                // ofs stays (0, 0), so the offsets are the rectangle's own top-left position; the
                // width gets one extra pixel.
                pdi.offset.y = rect.topLeft().y - ofs.y;
                pdi.offset.x = rect.topLeft().x - ofs.x;
                pdi.bounds.set(0, 0, rect.width() + 1, rect.height());
                pdi.scale = render.mScale;
                vlist.add(pdi);
                // The right page is added only when a second page is visible, and its bounds start
                // at its rectangle's left edge.
                if (render.mTopPage < render.mLastPage) {
                    rect = render.pageRects.get(render.mLastPage - 1);
                    pdi = new PageDrawInfo();
                    pdi.kind = 1;
                    pdi.pageNumber = render.mLastPage;
                    pdi.offset.y = rect.topLeft().y - ofs.y;
                    pdi.offset.x = rect.topLeft().x - ofs.x;
                    pdi.bounds.set(rect.left, 0, rect.left + rect.width() + 1, rect.height());
                    pdi.scale = render.mScale;
                    vlist.add(pdi);
                }
            } else {
                // Single-page mode draws only mCurPage, using its content position, inner offset
                // and per-page scale.
                if ((render.mCurPage < 0) || (render.mCurPage > render.mPageCount))
                    return;
                else {
                    PageDrawInfo pdi;
                    PageRect rect = render.pageRects.get(render.mCurPage - 1);
                    pdi = new PageDrawInfo();
                    pdi.kind = 1;
                    pdi.pageNumber = render.mCurPage;
                    pdi.origin.y = rect.top;
                    pdi.origin.x = rect.left;
                    pdi.offset.y = rect.bounds.top;
                    pdi.offset.x = rect.bounds.left;
                    pdi.bounds.set(0, 0, rect.width(), rect.height());
                    pdi.width = rect.right - rect.left;
                    pdi.height = rect.bottom - rect.top;
                    pdi.scale = rect.scale;
                    vlist.add(pdi);
                }

            }

        }

    }

    @Override
    public void onDraw(PageRender render, int page, int x, int y) {
        int ofx;
        int ofy;
        // Same as onTouch: sets the current page, snapping to the left page of the spread in
        // double mode, and resets scrolling.
        if (render.mPageCount == 0)
            return;
        else if ((page < 0) || (page > render.mPageCount))
            return;
        else {
            render.mCurPage = page;
            if (render.isDoublePage()) {
                if (page % 2 == 0) {
                    render.mCurPage = page - 1;
                }
            }
            ofx = render.myview.getScrollX();
            ofy = render.myview.getScrollY();
            render.setContentOffset(0, 0);
            if ((ofx == 0) && (ofy == 0)) {
                render.myview.layoutTiledView();
            }
        }
    }

}
