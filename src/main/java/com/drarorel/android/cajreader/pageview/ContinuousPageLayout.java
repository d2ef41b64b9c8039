/*
 * Lays out all pages in one vertical strip for continuous scrolling and tracks which pages are
 * visible. onStart sizes every page to a common width, stacks the pages with margins and stores
 * the total content size in origin. onResize reads origin and the page rectangles to set the top,
 * last and current visible page numbers on the render. onPageChanged then emits draw info for
 * pages mTopPage through mLastPage. onTouch and onDraw compute a view-sized target rectangle for a
 * page and scroll to it, onDraw through the quick variant; all of them read the rectangles onStart
 * fills, so onStart must run first.
 */
package com.drarorel.android.cajreader.pageview;

import android.graphics.Point;
import android.graphics.Rect;

import com.drarorel.android.cajreader.PageLayer;
import com.drarorel.android.cajreader.PageRender;

import java.util.List;

public class ContinuousPageLayout extends PageLayer {
    @Override
    public void onStart(PageRender render) {
        if (render.mPageCount != 0) {
            Rect bounds = render.getBounds();
            // Fit-width scales the reference page width, less both horizontal margins, to the view
            // width, and the second mode targets twice the view width. Any other mode keeps
            // mScale.
            if (render.ScaleMode == PageRender.ScaleModeType.FITWIDTH) {
                render.setScale((bounds.width() - render.PageMarge.x * 2) / proportion(render.mRMSPageWidth, render.deviceDPI, 7200.0F));
            } else if (render.ScaleMode == PageRender.ScaleModeType.FITWIDTH2) {
                render.setScale(((bounds.width() * 2) - render.PageMarge.x * 2) / proportion(render.mRMSPageWidth, render.deviceDPI, 7200.0F));
            } else {
                render.setScale(render.mScale);
            }
            // pw is the reference page width at the chosen scale; every page is later sized to
            // this width.
            float pw = proportion(render.mRMSPageWidth, render.getScaleF(), 7200.0F);
            this.origin.x = (int) pw;
            this.origin.y = 0;
            // origin.x becomes the content width: the full view width when the page plus margins
            // is narrower than the view, otherwise the page width plus both margins.
            if (this.origin.x < bounds.width() - (render.PageMarge.x * 2)) {
                this.origin.x = bounds.width();
            } else {
                this.origin.x += render.PageMarge.x * 2;
            }
            float hsum = 0.0F;
            for (int i = 0; i < render.mPageCount; i++) {
                PageSize ps = render.pageSizes.get(i);
                // r is the factor that makes this page's width equal pw, so pages of differing
                // sizes all share one width and only their heights differ; ds is the matching
                // pixel scale.
                float r = pw / proportion(ps.width, render.deviceDPI, 7200.0F);
                float ds = render.deviceDPI * r;
                float left = proportion(ps.width, ds, 7200.0F);
                float ph2 = proportion(ps.height, ds, 7200.0F);
                PageRect rect = render.pageRects.get(i);
                // Centers the page horizontally within the content width.
                rect.left = (int) ((this.origin.x - left) / 2.0F);
                rect.right = (int) ((this.origin.x - left) / 2.0F + left);
                // Each page is preceded by one vertical margin, and its top and bottom in content
                // coordinates follow the running origin.y.
                origin.y += render.PageMarge.y;
                hsum += render.PageMarge.y;
                rect.top = this.origin.y;
                this.origin.y = (int) (this.origin.y + ph2);
                hsum += ph2;
                rect.bottom = this.origin.y;
                rect.setBounds(0.0F, 0.0F, left, ph2);
                rect.scale = r;
                rect.pixelScale = ds;
            }
            // A trailing margin closes the strip, so origin.y ends as the full content height.
            this.origin.y += render.PageMarge.y;
            hsum += render.PageMarge.y;
            // A strip shorter than the view is moved down by half the leftover space, and the
            // content height is raised to the view height. For example, a view of 1000 and a strip
            // of 600 shift every page down by 200.
            if (this.origin.y < bounds.height()) {
                int offset = (bounds.height() - this.origin.y) / 2;
                for (int i = 0; i < render.mPageCount; ++i) {
                    PageRect ppr = render.pageRects.get(i);
                    ppr.top += offset;
                    ppr.bottom += offset;
                }
                this.origin.y = (bounds.height());
            }
        }
    }

    /**
     * Takes the vertical scroll position scrollY and finds the first (mTopPage), last
     * (mLastPage) and current (mCurPage) visible pages, all 1-based. Here 0 means not found yet.
     */
    @Override
    public void onResize(PageRender render, int width, int scrollY) {
        if (render.mPageCount != 0) {
            Rect bounds = render.getBounds();
            // vt is the scroll position clamped so the window never runs past the content bottom.
            // With scrollY 900, view height 800 and content height 1500, vt is 700.
            int vt = scrollY + bounds.height() > this.origin.y ? this.origin.y - bounds.height() : scrollY;
            render.mTopPage = 0;
            int i = 0;
            PageRect rect = null;
            // Walks the pages until one starts below the window, and each page reached becomes
            // mLastPage. The first page that holds vt, or that starts below vt and ends within one
            // view height of it, becomes mTopPage.
            while (i < render.mPageCount) {
                rect = render.pageRects.get(i);
                if (rect.top > vt + bounds.height()) {
                    break;
                }
                render.mLastPage = (i + 1);
                if ((render.mTopPage == 0) && (((vt >= rect.top) && (vt <= rect.bottom)) || ((vt < rect.top) && (rect.bottom - vt < bounds.height())))) {
                    render.mTopPage = (i + 1);
                }
                if (vt + bounds.height() < rect.top) {
                    break;
                }
                i++;
            }
            // If no page qualified, the top page falls back to the count of pages reached, or to
            // page 1 when the loop stopped at once.
            if (render.mTopPage == 0)
                if (i < 1) {
                    render.mTopPage = 1;
                } else {
                    render.mTopPage = i;
                }
            render.mCurPage = render.mTopPage;
            if ((render.mLastPage >= 1) && (render.mLastPage <= render.mPageCount)) {
                rect = render.pageRects.get(render.mLastPage - 1);
            }
            // When the window extends below the bottom of the last page found, one more page is
            // counted as visible, if there is one.
            if ((rect != null) && (vt + bounds.height() > rect.bottom) && (render.mLastPage + 1 <= render.mPageCount)) {
                render.mLastPage += 1;
            }
            if ((render.mTopPage >= 1) && (render.mTopPage <= render.mPageCount)) {
                rect = render.pageRects.get(render.mTopPage - 1);
            }
            // The current page moves to the next page when the top page starts at or above vt and
            // the next page's top lies within the upper half of the window.
            if ((rect != null) && (rect.top - vt <= 0) && (render.mTopPage + 1 <= render.mPageCount)) {
                rect = render.pageRects.get(render.mTopPage);
                if (rect.top - vt < bounds.height() / 2) {
                    render.mCurPage = (render.mTopPage + 1);
                }
            }
        }
    }

    //定位到指定页面
    @Override
    public void onTouch(PageRender render, int page, int x, int y) {
        // Scrolls the page (1-based) to the window top. When x and y are both -1, the target is
        // the page top at left 0. Otherwise (x, y) is a point inside the page, clamped so the
        // window stays left of the page's right edge and not above its top; x is applied only when
        // nonzero.
        if (render.mPageCount == 0) {
            return;
        } else if ((page < 0) || (page > render.mPageCount)) {
            return;
        } else {
            Rect bounds = render.getBounds();
            PageRect rect = render.pageRects.get(page - 1);
            int left = 0;
            int top;
            if ((x == -1) && (y == -1)) {
                top = rect.top;
            } else {
                Point origin = rect.topLeft();
                Point extent = rect.bottomRight();
                int newX = x + origin.x;
                top = y + rect.top;
                // Example: view width 800, origin.x 50, extent.x 600 and x 300 give newX 350.
                // Since 350 + 800 exceeds 650, newX becomes -150 and is then clamped to 0.
                if (newX + bounds.width() > origin.x + extent.x) {
                    newX = extent.x + origin.x - bounds.width();
                }
                if (newX < 0) {
                    newX = 0;
                }
                if (top < rect.top) {
                    top = rect.top;
                }
                if (x != 0) {
                    left = newX;
                }
            }
            // Scrolls only when the target differs from the current content offset.
            Point ofs = render.contentOffset();
            int ofx = ofs.x;
            int ofy = ofs.y;
            if ((left != ofx) || (top != ofy)) {
                // The requested rectangle is exactly one view in size, with its top-left corner at
                // the target point.
                render.scrollRectToVisible(new Rect(left, top, left + bounds.width(), top + bounds.height()));
            }
        }
    }

    //获取可见页面的绘制信息
    @Override
    public void onPageChanged(PageRender render, Rect tile, List<PageDrawInfo> pages) {
        if (render.mPageCount == 0) {
            return;
        } else {
            // Relies on onResize having set mTopPage and mLastPage (1-based). One entry is
            // appended per visible page, each placed at its rectangle's position in the content.
            for (int i = render.mTopPage - 1; i < render.mLastPage; i++) {
                PageRect rect = render.pageRects.get(i);
                PageDrawInfo pdi = new PageDrawInfo();
                pdi.kind = 1;
                pdi.pageNumber = i + 1;
                pdi.origin.y = rect.top;
                pdi.origin.x = rect.left;
                pdi.offset.y = rect.topLeft().y;
                pdi.offset.x = rect.topLeft().x;
                pdi.bounds.set(0, 0, rect.width(), rect.height());
                pdi.width = rect.right - rect.left;
                pdi.height = rect.bottom - rect.top;
                pdi.scale = rect.scale;
                pages.add(pdi);
            }
        }
    }

    //快速定位到指定页面
    @Override
    public void onDraw(PageRender render, int page, int x, int y) {
        // Computes the same target as onTouch, with the same range checks and clamping, but
        // scrolls through scrollRectToVisibleQuick.
        if (render.mPageCount == 0) {
            return;
        } else if ((page < 0) || (page > render.mPageCount)) {
            return;
        } else {
            Rect bounds = render.getBounds();
            PageRect rect = render.pageRects.get(page - 1);
            int left = 0;
            int top;
            if ((x == -1) && (y == -1)) {
                top = rect.top;
            } else {
                Point origin = rect.topLeft();
                Point extent = rect.bottomRight();
                int newX = x + origin.x;
                top = y + rect.top;
                if (newX + bounds.width() > origin.x + extent.x) {
                    newX = extent.x + origin.x - bounds.width();
                }
                if (newX < 0) {
                    newX = 0;
                }
                if (top < rect.top) {
                    top = rect.top;
                }
                if (x != 0) {
                    left = newX;
                }
            }
            Point ofs = render.contentOffset();
            int ofx = ofs.x;
            int ofy = ofs.y;
            if ((left != ofx) || (top != ofy)) {
                render.scrollRectToVisibleQuick(new Rect(left, top, left + bounds.width(), top + bounds.height()));
            }
        }
    }

}
