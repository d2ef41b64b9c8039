/*
 * A button that acts as a drop-down: clicking it opens a popup list of its entries, and picking
 * one writes that entry onto the button and reports its index to an OnItemSelectedListener.
 * Entries come from the spinner_0_entries XML attribute in init or from setListData. They are kept
 * twice, as strings in mTexts for the button text and as label pairs in mlistSetupData for the
 * popup adapter, so both lists share indices. Each click builds a fresh PopupJar whose list width
 * is scaled from the longest entry length. mLock records a user pick so later setSelectionDefault
 * calls leave it in place.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;

import java.util.ArrayList;
import java.util.List;

public class MySpinner extends Button {
	/**
	 * Width allowed per character, which showPopupWindowView multiplies by the longest entry
	 * length and the screen scale density.
	 */
	private static final int ZIFUWIDTH = 16;
	private static final String TAG = "MySpinner";
	private ArrayList<String> mTexts = new ArrayList<String>();
	private Context mContext;

	private boolean mOnTop = false;

	private PopupJar mGeneralPopupWindow;
	private ListView mGeneralPopupWindowListView;
	private GeneralPopupWindowListAdapter mGeneralPopupWindowAdapter;
	private List< Pair<String, Object> > mlistSetupData = new ArrayList<Pair<String, Object>>();
	/**
	 * Longest entry length seen so far, starting at 5 and only ever raised, so the popup is sized
	 * for at least five characters.
	 */
	private int maxNum = 5;
	PopupMenu.OnPopupItemClickListener popupItemClickListener = new PopupMenu.OnPopupItemClickListener() {
		public boolean onPopupItemClick(int id) {
			setText(mTexts.get(id));
			if (mListener != null)
				mListener.onItemSelected(null, null, id, 0);
			
			return false;
		}
	};
	
	public AdapterView.OnItemClickListener generalPopupWindow_item_click_listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Picking a row closes the popup, records the index and sets mLock, so a later
			// setSelectionDefault cannot overwrite the user's choice. The listener gets null views
			// and an id of 0.
			mGeneralPopupWindow.dismiss();
			mId = position;
			mLock = true;
			setText(mTexts.get(position));
			if (mListener != null)
				mListener.onItemSelected(null, null, position, 0);
		}
	};

	/**
	 * This constructor does not run init, so it sets no click listener and no entries.
	 */
	public MySpinner(Context context) {
		super(context);
		mContext = context;
	}

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MySpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	void init(Context context, AttributeSet attrs) {
		mContext = context;
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.MySpinner);

		CharSequence[] texts = typedArray.getTextArray(R.styleable.MySpinner_spinner_0_entries);
		if (texts != null) {
			for (int i = 0; i < texts.length; ++i) {
				mTexts.add(texts[i].toString());
				mlistSetupData.add(new Pair<String, Object>(texts[i].toString(), 0));
				if (texts[i].length() > maxNum)
					maxNum = texts[i].length();
			}
		}
		mOnTop = typedArray.getBoolean(R.styleable.MySpinner_spinner_2_on_top, false);

		typedArray.recycle();

		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPopupWindowView(v, mlistSetupData);

			}
		});
	}

	/**
	 * Replaces all entries and shows the first; an empty array makes setSelection(0) throw
	 * IndexOutOfBoundsException.
	 */
	public void setListData(String[] titles) {
		mTexts.clear();
		mlistSetupData.clear();
		for (int i = 0; i < titles.length; ++i) {
			mTexts.add(titles[i]);
			mlistSetupData.add(new Pair<String, Object>(titles[i], 0));
			if (titles[i].length() > maxNum)
				maxNum = titles[i].length();
		}
		setSelection(0);
	}

	private OnItemSelectedListener mListener;

	public interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position,
				long id);

		void onNothingSelected(AdapterView<?> parent);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
	}

	private int mId = 0;

	/**
	 * Sets the shown entry regardless of mLock, unlike setSelectionDefault, and id must be a valid
	 * index into mTexts.
	 */
	public void setSelection(int id) {
		mId = id;
		setText(mTexts.get(id));
	}

	private boolean mLock = false;

	/**
	 * Applies the default only until the user has picked from the popup.
	 */
	public void setSelectionDefault(int id) {
		if (!mLock) {
			mId = id;
			setText(mTexts.get(id));
		}
	}
	private void showPopupWindowView(View v,
			List< Pair<String, Object> > listSetupData) {
		mGeneralPopupWindow = new PopupJar(mContext);
		
		mGeneralPopupWindowAdapter = new GeneralPopupWindowListAdapter(mContext, listSetupData);
		View contentView = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.general_popup_window_view, null);
		LinearLayout classview = (LinearLayout)LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.general_popup_window_classview, null);
		LinearLayout popupInView = (LinearLayout)contentView.findViewById(R.id.popup_in_view);
		mGeneralPopupWindowListView = (ListView)classview.findViewById(R.id.listView1);
		mGeneralPopupWindowListView.setAdapter(mGeneralPopupWindowAdapter);
		mGeneralPopupWindowListView.setOnItemClickListener(generalPopupWindow_item_click_listener);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.class_popupwindow_width),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// width grows with the longest entry's character count
		params.width = (int) (ZIFUWIDTH * maxNum * MyBook.mScaleDensity);
		popupInView.addView(classview, params);
		
		mGeneralPopupWindow.setRootView(contentView);
		mGeneralPopupWindow.mWindow
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mGeneralPopupWindow.show(v);
		// When both the content view and the anchor sit at the left edge, the content view gets a
		// left padding of 5 pixels.
		if (contentView.getLeft()==0&&v.getLeft() == 0)
			contentView.setPadding(5,contentView.getTop(),contentView.getRight()+5,contentView.getBottom());
	}

	public int getCurId() {
		return mId;
	}
	
	/**
	 * Empties both entry lists together to keep their indices aligned, while maxNum and the button
	 * text stay unchanged.
	 */
	public void clear() {
		mTexts.clear();
		mlistSetupData.clear();
	}
}
