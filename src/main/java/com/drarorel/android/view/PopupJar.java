package com.drarorel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A drop-down window under an anchor view. mWindow exists from construction, so callers may
 * configure it before show(). A touch outside or the back key dismisses it.
 */
public class PopupJar {

	public PopupWindow mWindow;
	private OnDismissListener mDismissListener;

	public interface OnDismissListener {
		void onDismiss();
	}

	public PopupJar(Context context) {
		mWindow = new PopupWindow(context);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background lets outside touches and the back key dismiss the window.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setFocusable(true);
		mWindow.setTouchable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null)
					mDismissListener.onDismiss();
			}
		});
	}

	public void setRootView(View root) {
		mWindow.setContentView(root);
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}
}
