/*
 * Shows a document's catalog, bookmarks or notes in one list, switched by three tab buttons with
 * an arrow image that slides under the chosen tab. Each tab click calls selectButton to move the
 * arrow and set the title, then replaces the list's adapter and item-click listener. Tapping an
 * item sends a page and position back to the caller through returnResult, which ends the activity
 * with result code 1. Bookmarks are a filtered copy of PageRender's notes, and an adapter observer
 * removes from PageRender any bookmark that is no longer in that copy. List rows can also be
 * swiped sideways to show a right-hand child view, and when the swipe ends they snap fully open or
 * fully closed.
 */
package com.drarorel.android.cajreader;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.cajreader.note.NoteObject;
import com.drarorel.android.cajreader.pageview.CatalogAdapter;
import com.drarorel.android.cajreader.pageview.CatalogEntry;
import com.drarorel.android.cajreader.pageview.MyListView;
import com.drarorel.android.cajreader.pageview.NoteListAdapter;
import com.drarorel.android.cajreader.pageview.SlideAnimation;

import java.util.ArrayList;
import java.util.List;

public class DocContentNavActivity extends Activity {

	/** 左边指针作用的选择按钮 */
	ImageButton selectedButton = null;

	/**
	 * Arrow under the tabs; its layout bounds are shifted in place, so each move is measured from
	 * wherever it sits now.
	 */
	private ImageView arrowUp;

	/**
	 * 初始化左边类型按钮选择
	 * 
	 * @param btn
	 *            左边要按钮
	 * @param isAni
	 *            是否播放动画
	 */
	private void selectButton(ImageButton btn, boolean isAni){
		int[] btn_location = new int[2];
		btn.getLocationInWindow(btn_location);
		int[] imgPos=new int[2];
		arrowUp.getLocationInWindow(imgPos);


		// Distance that puts the arrow's centre under the button's centre, e.g. button at x=100
		// with width 80, arrow width 20 at x=30: 100+40-10-30 = 100.
		int deltaX = btn_location[0] + btn.getWidth() / 2 - arrowUp.getWidth() / 2 - imgPos[0];
		SlideAnimation ani = new SlideAnimation(0, deltaX, 0, 0, arrowUp);
		ani.setDuration(400);
		ani.setInterpolator(new LinearInterpolator());
		ani.setListener(new SlideAnimation.SlideListener() {

			@Override
            public void onTranslateEnd(View v, float fromX, float toX,
                    float fromY, float toY) {
                // Moves the view's layout bounds by toX when the slide ends, so the new position
                // is kept in the layout.
                v.layout(v.getLeft() + (int) toX,
                        v.getTop(),
                        v.getRight() + (int) toX, v.getBottom());
            }
		});

		// Only one tab stays selected; the tab click handlers check isSelected to ignore a tap on
		// the current tab.
		if (selectedButton != null)
			selectedButton.setSelected(false);
		btn.setSelected(true);
		selectedButton = btn;

		Log.d("DocContentNavActivity", "delta="+deltaX);

		if (isAni) {
			ani.start();
		} else {
            // Without animation the arrow jumps by the same delta at once.
            arrowUp.layout(arrowUp.getLeft() + deltaX, arrowUp.getTop(),
                    arrowUp.getRight() + deltaX, arrowUp.getBottom());
		}

		// The list title is taken from the tab's content description.
		TextView titleTxtView = (TextView) findViewById(R.id.tv_content_title);
		titleTxtView.setText(btn.getContentDescription());
	}

	/**
	 * 初始化并切换到目录
	 */
	private void initCatalog() {
		// All three tabs share this ListView, and each init method replaces both its adapter and
		// its click listener.
		ListView lv = (ListView) findViewById(R.id.lv_content_list);
		// set adapter
		CatalogAdapter adapter = new CatalogAdapter(this, PageRender.getCatalog());
		lv.setAdapter(adapter);

		// set item click listener
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				// The position indexes the list returned by PageRender.getCatalog() at click time;
				// the entry's pageOffset and pageCount are sent as X and Y.
				CatalogEntry entry = PageRender.getCatalog().get(position);
				returnResult(entry.pageIndex, entry.pageOffset, entry.pageCount);
			}
		});
	}

	/**
	 * 设置返回值
	 * 
	 * @param page 页码
	 * @param posx x坐标
	 * @param posy y坐标
	 */
	private void returnResult(int page, int posx, int posy) {
		// Reuses the launching intent as the result data, with extras Page, X and Y and result
		// code 1.
		Intent intent = this.getIntent();
		intent.putExtra("Page", page);
		intent.putExtra("X", posx);
		intent.putExtra("Y", posy);
		setResult(1, intent);
		finish();
	}

	/**
	 * 初始化并切换到批注
	 */
	private void initNotes(final List<NoteObject> notes) {
		ListView lv = (ListView) findViewById(R.id.lv_content_list);
		// set adapter
		NoteListAdapter adapter = new NoteListAdapter(this,notes);
		lv.setAdapter(adapter);

		// set item click listener
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
			        View view, int position, long id) {
				NoteObject note = notes.get(position);
				Rect rect = note.bounds();
				// The note's page and the top-left corner of its bounds are sent back as the
				// target.
				returnResult(note.page, rect.left, rect.top);
			}
		});
	}

	/**
	 * 初始化并切换到书签：批注中的书签，在此删除的书签也从批注中删除
	 */
	private void initBookmarks() {
		// The bookmark adapter shows this filtered copy, so removals made through the list change
		// only the copy until the observer below runs.
		final List<NoteObject> bookmarks = new ArrayList<NoteObject>();
		for (NoteObject note : PageRender.getNote())
			if (note.type == NoteObject.XOB_BOOKMARK)
				bookmarks.add(note);
		initNotes(bookmarks);
		((ListView) findViewById(R.id.lv_content_list)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Walks backwards so that removing index i does not shift notes that are still to
				// be checked.
				for (int i = PageRender.getNote().size() - 1; i >= 0; i--) {
					NoteObject note = PageRender.getNote().get(i);
					if (note.type == NoteObject.XOB_BOOKMARK && !bookmarks.contains(note))
						PageRender.getNote().remove(i);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_doc_content_nav);
		// arrowUp must be looked up before performClick below, because selectButton reads it.
		arrowUp=(ImageView)findViewById(R.id.arrow_up);

		// 设置“返回”按钮的监听器
		ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		ImageButton catalogTab = (ImageButton) findViewById(R.id.btn_day);
		catalogTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View tab) {
				if (tab.isSelected())
					return;
				DocContentNavActivity.this.selectButton(
				        (ImageButton) tab, true);
				DocContentNavActivity.this.initCatalog();
			}
		});
		// 触发button的点击事件
		catalogTab.performClick();

		ImageButton bookmarkTab = (ImageButton) findViewById(R.id.btn_bookmark);
		bookmarkTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View tab) {
				if (tab.isSelected())
					return;
				DocContentNavActivity.this.selectButton(
				        (ImageButton) tab, true);
				DocContentNavActivity.this.initBookmarks();
			}
		});

		ImageButton noteTab = (ImageButton) findViewById(R.id.btn_note);
		noteTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View tab) {
				if (tab.isSelected())
					return;
				DocContentNavActivity.this.selectButton(
				        (ImageButton) tab, true);
				DocContentNavActivity.this.initNotes(PageRender.getNote());
			}
		});

		// 延时后重新定位指针
		Handler handler = new Handler();
		// In onCreate the views have no size or position yet, so the arrow placed by performClick
		// is off. The arrow is placed again under the selected tab after 500 ms, once the real
		// sizes are known.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The arrow moves by a new delta computed from the current positions, so if it is
				// already centred the delta is 0.
				DocContentNavActivity.this.selectButton(selectedButton, true);
			}
		}, 500);

		// 可滑动的listview
		MyListView lv = (MyListView) findViewById(R.id.lv_content_list);
		lv.setSlidingListener(new MyListView.SlidingListener() {

			@Override
			public void onSlide(View v, int deltaX) {
				try {
					View leftChild = v.findViewById(R.id.left_child);
					View rightChild = v.findViewById(R.id.right_child);
					// The right child's width is the farthest a row may slide open.
					int width = rightChild.getWidth();
					// New right edge of the left child if the move were applied.
					int lr = leftChild.getRight() + deltaX;
					// Clamps the move so the gap at the row's right edge stays between 0 and
					// width, e.g. row right 500, width 100, left child right 500, deltaX -150:
					// lr=350, gap 150, so deltaX becomes -100.
					if (v.getRight() - lr > width) {
						deltaX += v.getRight()- lr- width;
					}
					// Stops the left child from being dragged past the row's right edge.
					if (v.getRight() - lr < 0) {
						deltaX += v.getRight() - lr;
					}
					if (Math.abs(deltaX) != 0) {
						// Both children move by the same amount, so they stay side by side.
						leftChild.setLeft(leftChild.getLeft() + deltaX);
						leftChild.setRight(leftChild.getRight() + deltaX);
						rightChild.setLeft(rightChild.getLeft() + deltaX);
						rightChild.setRight(rightChild.getRight() + deltaX);
					}
				} catch (Exception e) {
					// A row without both child views throws here; the stack trace is printed and
					// the row is left unchanged.
					e.printStackTrace();
				}

			}

			@Override
			public void onSlideEnd(View v, boolean to_left) {
				if (v == null)
					return;
				View leftChild = v.findViewById(R.id.left_child);
				View rightChild = v.findViewById(R.id.right_child);
				int width = rightChild.getWidth();

				int deltaX;
				// To the left snaps the row open, with the left child ending width pixels short of
				// the row's right edge; otherwise it snaps closed, flush with that edge.
				if (to_left)
					deltaX = v.getRight() - leftChild.getRight() - width;
				else
					deltaX = v.getRight() - leftChild.getRight();
				if (Math.abs(deltaX) != 0) {
					// Both children slide by the same delta over 150 ms, and each end listener
					// commits the new left and right bounds.
					SlideAnimation ani1 = new SlideAnimation(0, deltaX, 0, 0,
					        leftChild);
					ani1.setDuration(150);
					ani1.setInterpolator(new LinearInterpolator());
					ani1.setListener(new SlideAnimation.SlideListener() {
						@Override
						public void onTranslateEnd(View v, float fromX,
						        float toX, float fromY, float toY) {
							v.setLeft((int) (v.getLeft() + toX));
							v.setRight((int) (v.getRight() + toX));
						}
					});
					SlideAnimation ani2 = new SlideAnimation(0, deltaX, 0, 0,
					        rightChild);
					ani2.setDuration(150);
					ani2.setInterpolator(new LinearInterpolator());
					ani2.setListener(new SlideAnimation.SlideListener() {
						@Override
						public void onTranslateEnd(View v, float fromX,
						        float toX, float fromY, float toY) {
							v.setLeft((int) (v.getLeft() + toX));
							v.setRight((int) (v.getRight() + toX));
						}
					});
					ani1.start();
					ani2.start();
				}
			}
		});

	}

}
