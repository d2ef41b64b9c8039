/*
 * Runs the local-books screen. Call setContext and setRootView, then init: it builds a MyBook
 * bound to the root view, hides the magazine, video, image and answer sections, and sends four
 * button clicks to a sync or to MyBook. Activity results for the file, folder and page-render
 * request codes go back to MyBook's handler. Edit, select-all and delete calls reach MyBook only
 * after init has created it.
 */
package com.drarorel.android.agencylibrary.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajreader.CAJReaderManager;

public class BaseDownloadOper implements View.OnClickListener {
	private Context mContext;

	private MyBook mMybook;

	private View mRootView;
	private View mMagazine;
	private View mVideo;
	private View mImage;
	private View mAnswer;
	private ImageView manual_sync;
	private static final int MANUAL_SYNC_RESULT = 0;
	/**
	 * Dismisses the wait dialog that the sync click showed once a message whose what equals
	 * MANUAL_SYNC_RESULT arrives.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MANUAL_SYNC_RESULT:
				MainActivity.DismissWaitDialog();
				break;

			default:
				break;
			}
		}
	};

	public MyBook getMyBook() {
		return mMybook;
	};

	public void setContext(Context context) {

		this.mContext = context;
	}

	public void setRootView(View v) {

		this.mRootView = v;
	}

	/**
	 * setContext and setRootView must come first, because initView dereferences mRootView and
	 * MyBook is built from mContext.
	 */
	public void init() {

		mMybook = new MyBook(mContext);
		mMybook.setRootView(mRootView);
		mMybook.init();
		initView();
	}

	private void initView() {
		mMagazine = mRootView.findViewById(R.id.magazine);
		mVideo = mRootView.findViewById(R.id.video);
		mImage = mRootView.findViewById(R.id.image);
		mAnswer = mRootView.findViewById(R.id.answer);

		mMagazine.setVisibility(View.GONE);
		mVideo.setVisibility(View.GONE);
		mImage.setVisibility(View.GONE);
		mAnswer.setVisibility(View.GONE);

		mRootView.findViewById(R.id.manual_sync).setOnClickListener(this);
		mRootView.findViewById(R.id.import_file).setOnClickListener(this);
		mRootView.findViewById(R.id.import_folder).setOnClickListener(this);
		mRootView.findViewById(R.id.book_class).setOnClickListener(this);
	}

	public void refreshView(boolean isSelect) {
		// Before init, mMybook is null, so the call is skipped.
		if (mMybook != null) {
			mMybook.setEdit(isSelect);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manual_sync:
			MainActivity.ShowWaitDialogWithPrompt(R.string.text_syncing);
			// The handler and result code are passed so the sync utility can report completion and
			// close the dialog.
			AgencyLibraryApplication.GetSyncUtility().doAutoSyncAll(handler, MANUAL_SYNC_RESULT);
			break;
		case R.id.import_file:
			mMybook.selectDocuments(MyBook.SELECT_FILE_REQUEST_CODE);
			break;
		case R.id.import_folder:
			mMybook.selectDocuments(MyBook.SELECT_FOLDERS_REQUEST_CODE);
			break;
		case R.id.book_class:
			mMybook.showBookClasses();
			break;
		}

	}

	public BaseFragment.OnActivityResult getOnActivityResult(int requestCode) {
		switch (requestCode) {
		case CAJReaderManager.PAGERENDER_REQUEST_CODE:
		case MyBook.SELECT_FOLDERS_REQUEST_CODE:
		case MyBook.SELECT_FILE_REQUEST_CODE:
			return mMybook.getOnActivityResult();
		// Request codes this screen did not start return null, so the caller finds no handler
		// here.
		default:
			return null;
		}
	}

	public void deletefile() {
		if (mMybook != null) {
			mMybook.deleteSelectedFiles();
		}
	}

	public void selectedall() {
		if (mMybook != null) {
			mMybook.selectedall();
		}
	}
}
