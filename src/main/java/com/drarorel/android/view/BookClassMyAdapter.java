/*
 * Adapts a BookClassRoot to a ListView and adds an editing mode for book classes. addClass appends
 * a new class and marks the last position as being edited. getView then inflates an EditText row
 * for that position and a checkable title row for the others. Delete buttons are shown while
 * editing is on, and a delete passes the row position to MyBook.removeClass. endEdit clears the
 * shared editing state.
 */
package com.drarorel.android.view;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.data.BookClassObject;
import com.drarorel.android.data.BookClassRoot;

public class BookClassMyAdapter extends BaseAdapter {
	/**
	 * Set to the same root as bookclass by both the constructor and initial.
	 */
	BookClassRoot mBooClassBack;
	BookClassRoot bookclass;
	private LayoutInflater mInflater;
	/**
	 * Zero means no margin has been captured yet, so it is read from the first row layout bound.
	 */
	private int right_margin = 0;
	public boolean editing = false;
	public boolean text_editing = false;
	/**
	 * -1 means no row is being edited; otherwise it is the position of the class whose title is
	 * shown as an EditText.
	 */
	public int in_edit_position = -1;
	/**
	 * Holds the view returned for in_edit_position on the latest getView pass, so callers can
	 * reach the editor row.
	 */
	public View in_edit_view;
	/**
	 * Position whose title EditText was last released by a touch (ACTION_UP); it starts at 0
	 * because it is never initialised.
	 */
	private int index;
	private MyBook mView;

	public BookClassMyAdapter(MyBook view,
			BookClassRoot it) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(view.getContext());
		bookclass = it;
		mBooClassBack = it;
		mView = view;
	}

	/**
	 * Swaps the data source without calling notifyDataSetChanged, so the caller must refresh the
	 * list itself.
	 */
	public void initial(BookClassRoot it) {
		bookclass = it;
		mBooClassBack = it;
	}

	public void endEdit() {
		in_edit_position = -1;
		editing = false;
		text_editing = false;
		in_edit_view = null;
	}

	/**
	 * The number of items in the list is determined by the number of classes
	 * in the class root.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return bookclass.size();
	}

	/**
	 * Returns the class object at the given position.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		return bookclass.get(position);
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends a new class and switches straight into title editing on it. For example, a root with
	 * 3 classes grows to 4, and in_edit_position becomes 3, the new last row.
	 */
	public boolean addClass() {
		editing = true;
		text_editing = true;

		BookClassObject cl = BookClassObject.newInstance(mView.getContext(),
				bookclass);
		bookclass.addChild(cl);
		bookclass.setModified(true);

		in_edit_position = bookclass.size() - 1;
		return true;
	}

	/**
	 * Points in_edit_position at the current last row again without adding anything or changing
	 * the editing flags.
	 */
	public boolean endAddClass() {
		in_edit_position = bookclass.size() - 1;
		return true;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		BookClassObject item = bookclass.get(position);
		// Only the row being edited gets the EditText layout, and only while text editing is on.
		if (text_editing && in_edit_position == position) {
			// A recycled view is reused only if its root id matches the edit-row layout. A plain
			// title row that comes back here is replaced by a fresh inflate.
			if (convertView != null
					&& convertView.getId() == R.id.book_class_row1) {

			} else {
				convertView = mInflater.inflate(R.layout.bookclasslist_row1,
						null);

			}
			final EditText e = (EditText) convertView
					.findViewById(R.id.edit_class_title);
			e.setText(item.getName());
			// Records the touched row on finger-up and returns false, so the EditText still
			// handles the touch and places the cursor.
			e.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						index = position;

					}
					return false;
				}
			});
			e.clearFocus();

			// When the remembered touch position is this row, the cursor is moved to the end of
			// the existing text.
			if (index != -1)
				if (index == position) {
					e.requestFocus();
					e.setSelection(e.getText().length());// 将光标移动到最后
				}

			e.setCursorVisible(true);
			e.setFocusable(true);
			e.setFocusableInTouchMode(true);
			e.requestFocus();

		} else
		{

			// Recycled views are reused only when they are plain title rows. An edit row has a
			// different id and is re-inflated, so getTag always yields a ViewHolder here.
			if (convertView != null
					&& convertView.getId() == R.id.book_class_row) {
				// 已经存在
				holder = (BookClassMyAdapter.ViewHolder) convertView.getTag();
			} else {
				// 创建
				convertView = mInflater.inflate(
						R.layout.bookclass_row_mystyle1, null);

				holder = new ViewHolder();

				holder.text = (CheckedTextView) convertView
						.findViewById(R.id.class_title);

				convertView.setTag(holder);
			}
			final RelativeLayout class_layout = (RelativeLayout) convertView
					.findViewById(R.id.class_row_layout1);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) class_layout
					.getLayoutParams();
			if (right_margin == 0)
				right_margin = lp.rightMargin;
			
			// Rows 0 and 1 never get a delete button, and the button is hidden while a title is
			// being typed.
			if (editing && position > 1 && !text_editing) {
				convertView.findViewById(R.id.class_btn2).setVisibility(View.VISIBLE);

				Button button = (Button) convertView
						.findViewById(R.id.btn_delete);
				// The position is stored on the button because the listener is rebuilt on every
				// bind, and the tag is what it reads on click.
				button.setTag(position);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Disables the button before removal so that a second tap on the same
						// recycled button does not remove another class.
						v.setClickable(false);
						mView.removeClass((Integer) v.getTag());
					}
				});

			} else {
				convertView.findViewById(R.id.class_btn2).setVisibility(View.GONE);
				convertView.findViewById(R.id.class_title).setVisibility(View.VISIBLE);
			}
			convertView.requestLayout();
			// The check mark is suppressed on the row being edited even if its class is checked.
			if (item.checked && in_edit_position != position) {
				holder.text.setChecked(true);
				holder.text
						.setCheckMarkDrawable(R.drawable.check1);

			}

			else {
				holder.text.setChecked(false);
					holder.text.setCheckMarkDrawable(0);

			}

			holder.text.setText(item.getName());

		}
		// Only the view built for the edit position is remembered. Other rows leave in_edit_view
		// unchanged.
		if (in_edit_position != -1 && in_edit_position == position)
			in_edit_view = convertView;
		return convertView;
	}

	private class ViewHolder {
		CheckedTextView text;
	}
}
