/*
 * Provides the bottom popup for batch editing on detail pages: taps on its select-all, delete and
 * finish buttons go to one OnBottomMenuClickListener, and a text view shows the selected count.
 * init must run before setDeleteCount or showing the popup, since it inflates the layout and makes
 * it the popup content.
 */
package com.drarorel.android.agencylibrary.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;

/**
 * 详细页面底部popwindow
 *
 */
public class LibraryBottomMenu extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private View mRootView;
    private Animation mAnimation;
    private LayoutInflater mInflater;
    private OnBottomMenuClickListener mLis;
    private TextView mSelectedCount;

    public void init(Context c) {
        mContext = c;
        initView();
    }

    /**
     * 设置监听
     *
     * @param lis
     */
    public void setOnBottomMenuClickListner(OnBottomMenuClickListener lis) {
        mLis = lis;
    }

    private void initView() {
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent; the popup's size comes from the setWidth and
        // setHeight calls below.
        mRootView = mInflater.inflate(R.layout.library_bottom_menu, null);
        mRootView.findViewById(R.id.bottom_menu_select_all).setOnClickListener(this);
        mRootView.findViewById(R.id.bottom_menu_delete).setOnClickListener(this);
        mRootView.findViewById(R.id.bottom_menu_finish).setOnClickListener(this);
        mSelectedCount = (TextView) mRootView.findViewById(R.id.bottom_menu_delete_count);
        setContentView(mRootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable lets the popup take key focus, so the back key can dismiss it.
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
    }

    /**
     * 设置删除文献数目
     *
     * @param count
     */
    public void setDeleteCount(int count) {
        // For example, a count of 3 is shown as (3).
        String num = String.format("(%d)", count);
        mSelectedCount.setText(num);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_menu_select_all:
                // Without a listener, select-all and delete do nothing, while finish still
                // dismisses the popup.
                if (mLis != null) {
                    mLis.clickSelAll();
                }
                break;
            case R.id.bottom_menu_delete:
                if (mLis != null) {
                    mLis.clickDelet();
                }
                break;
            case R.id.bottom_menu_finish:
                // The popup is dismissed before clickFinish runs, so the listener runs with the
                // menu already closed.
                this.dismiss();
                if (mLis != null) {
                    mLis.clickFinish();
                }
                break;
            default:
                break;
        }
    }

    public interface OnBottomMenuClickListener {
        /**
         * 点击全选
         */
        void clickSelAll();

        /**
         * 点击删除
         */
        void clickDelet();

        /**
         * 点击取消
         */
        void clickFinish();
    }
}
