/*
 * Hosts the library screen, which has a downloaded-content panel and a scanned-record panel that
 * the activity's TopView slider switches between. onViewCreated wires the activity's edit button
 * and bottom menu to this fragment, then creates the download helper and initialises both helpers
 * on the inflated root, so it depends on onCreateView having run first. The edit button either
 * toggles editing mode on the download panel, which swaps the main bottom bar for a
 * select-all/delete/finish menu, or offers to clear the whole scan record. Per-type selection
 * counts are summed into a delete badge, and activity results are routed through the download
 * helper.
 */
package com.drarorel.android.agencylibrary.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord;
import com.drarorel.android.customwidget.CustomDialog;

public class BaseFragment extends Fragment implements View.OnClickListener,
		TopView.OnTopViewClickListener {
	/**
	 * Keys the four selection counters that setDeleteCount sums.
	 */
	public enum TYPE {
		BOOK, MAGZIEN, QUESTION, IMAGE
	};

	/**
	 * Codes for showbottom: home restores the main bottom bar, library shows the edit menu.
	 */
	private static final int home = 0;
	private static final int library = 1;

	protected String TAG = "BaseFragment";

	private BaseDownloadOper mBaseDownloadOper;
	private BaseScanningOper mBaseScanningOper;

	private boolean mEditing = false;
	private View rootView;

	private TopView mTopButton;
	private ImageView mEdit;
	private TextView mSelectedCount;
	private LibraryBottomMenu mBottomMenu;

	/**
	 * Values for currentView, which decides what the edit button does.
	 */
	private static int DownloadView = 0;
	private static int ScanView = 1;

	private int currentView = DownloadView;

	/**
	 * Latest selected count per TYPE; each setDeleteCount call replaces one of them.
	 */
	private int mBookCount;
	private int mMagzine;
	private int mQesttion;
	private int mImage;
	private OnActivityResult mOnActivityResult;

	/**
	 * The scanning helper exists from construction, but the download helper is only created in
	 * onViewCreated, so getMyBook and most click paths check it for null.
	 */
	public BaseFragment() {
		mBaseScanningOper = new BaseScanningOper();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.base_fragment, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// The edit button, bottom menu and top slider live in the activity's layout, not in
		// rootView, so they are found through getActivity().
		mEdit = (ImageView) getActivity().findViewById(R.id.top_bar_edit);

		getActivity().findViewById(R.id.bottom_menu_select_all)
				.setOnClickListener(this);
		getActivity().findViewById(R.id.bottom_menu_delete)
				.setOnClickListener(this);
		getActivity().findViewById(R.id.bottom_menu_finish)
				.setOnClickListener(this);
		mSelectedCount = (TextView) getActivity().findViewById(
				R.id.bottom_menu_delete_count);
		mEdit.setOnClickListener(this);
		mTopButton = (TopView) getActivity().findViewById(
				R.id.library_top_btn);
		mTopButton.setOnClickListener(this);

		mTopButton.setOnTopViewClickListener(this);

		// Each helper needs its context and root view before init, which looks up its views under
		// rootView.
		mBaseDownloadOper = new BaseDownloadOper();
		mBaseDownloadOper.setContext(getActivity());
		mBaseDownloadOper.setRootView(rootView);
		mBaseDownloadOper.init();

		mBaseScanningOper.setContext(getActivity());
		mBaseScanningOper.setRootView(rootView);
		mBaseScanningOper.init();
	}

	public MyBook getMyBook() {
		if (mBaseDownloadOper == null) {
			return null;
		}

		return mBaseDownloadOper.getMyBook();
	}

	/**
	 * Example: BOOK set to 2 and then IMAGE set to 3 shows "(5)"; setting both back to 0 makes the
	 * sum 0 and hides the badge. Must run after onViewCreated, which sets mSelectedCount.
	 */
	public void setDeleteCount(int count, TYPE type) {
		switch (type) {
		case BOOK:
			mBookCount = count;
			break;
		case MAGZIEN:
			mMagzine = count;
			break;
		case QUESTION:
			mQesttion = count;
			break;
		case IMAGE:
			mImage = count;
			break;
		}

		int res = mBookCount + mMagzine + mQesttion + mImage;
		// A zero or negative total hides the badge instead of showing "(0)".
		if (res <= 0) {
			mSelectedCount.setVisibility(View.GONE);
		} else {
			String s = String.format("(%d)", res);
			Log.v("booklist", "selected = " + s);
			mSelectedCount.setText(s);
			mSelectedCount.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_bar_edit:
			// On the download panel the button toggles editing: true shows the edit menu and puts
			// MyBook into select mode, false restores the main bar.
			if (currentView == DownloadView) {
				mEditing = !mEditing;
				showbottom(mEditing ? library : home);
				if (mBaseDownloadOper != null) {
					Log.v("booklist", "mEditing = " + mEditing);
					mBaseDownloadOper.refreshView(mEditing);

				}
			} else if (currentView == ScanView) {
				// On the scan panel the same button acts as trash; after OK the scan record is
				// emptied and the emptied record is saved.
				final CustomDialog dlg = new CustomDialog(getActivity(),
						R.style.dialog);
				dlg.show();
				dlg.setTitle("删除提醒");
				dlg.setContent("清空全部浏览记录？");
				dlg.setOnDialogListener(new CustomDialog.OnDialogClickListener() {

					@Override
					public void OnOk() {
						Scanrecord.getInstance().clear();
						Scanrecord.getInstance().saveRecord();
					}

					@Override
					public void OnCancel() {
					}
				});

			}
			break;
		case R.id.bottom_menu_select_all:
			if (mBaseDownloadOper != null) {
				mBaseDownloadOper.selectedall();
			}
			break;
		// Deletion runs only on OnOk; cancelling leaves the selection as it was.
		case R.id.bottom_menu_delete:
			final CustomDialog dlg = new CustomDialog(getActivity(),
					R.style.dialog);
			dlg.show();
			dlg.setTitle("删除提醒");
			dlg.setContent("您真的要删除选中的文件？");
			dlg.setOnDialogListener(new CustomDialog.OnDialogClickListener() {

				@Override
				public void OnOk() {
					mBaseDownloadOper.deletefile();
				}

				@Override
				public void OnCancel() {
				}
			});
			break;
		// Finish always restores the main bar, but the editing flag is reset only when the
		// download helper exists.
		case R.id.bottom_menu_finish:
			showbottom(home);
			if (mBaseDownloadOper != null) {
				mBaseDownloadOper.refreshView(false);

				mEditing = false;
			}
			break;
		}

	}

	/**
	 * Only the home and library codes change anything; any other value leaves the bars as they
	 * are.
	 */
	private void showbottom(int bot) {

		switch (bot) {
		case home:
			getActivity().findViewById(R.id.bottom_top_line).setVisibility(
					View.VISIBLE);
			getActivity().findViewById(R.id.agency_main_bottom).setVisibility(
					View.VISIBLE);
			getActivity().findViewById(R.id.library_bottom_menu)
					.setVisibility(View.GONE);
			break;
		case library:
			getActivity().findViewById(R.id.bottom_top_line).setVisibility(
					View.GONE);
			getActivity().findViewById(R.id.agency_main_bottom).setVisibility(
					View.GONE);
			getActivity().findViewById(R.id.library_bottom_menu)
					.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void OnClick(TopView.SLIP sp) {
		switchview(sp);
	}

	/**
	 * Returning to the download panel restores the bar that matches mEditing, so editing mode
	 * survives a visit to the scan panel; the scan panel always shows the main bar and the trash
	 * icon.
	 */
	private void switchview(TopView.SLIP s) {
		View download = rootView.findViewById(R.id.loaded_content);
		View scan = rootView.findViewById(R.id.scanned_content);

		switch (s) {
		case LEFT:
			download.setVisibility(View.VISIBLE);
			scan.setVisibility(View.GONE);
			currentView = DownloadView;
			mEdit.setBackgroundResource(R.drawable.library_top_edit);
			showbottom(mEditing ? library : home);
			break;
		case RIGHT:
			download.setVisibility(View.GONE);
			scan.setVisibility(View.VISIBLE);
			currentView = ScanView;
			showbottom(home);
			mEdit.setBackgroundResource(R.mipmap.transh);
			break;
		}
	}

	/**
	 * Result callback that BaseDownloadOper returns for the request codes it recognises.
	 */
	public interface OnActivityResult {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	};

	private void setOnAcitivityResult(OnActivityResult onActivityResult) {
		mOnActivityResult = onActivityResult;
	}

	/**
	 * Sliding version of switchview: both panels stay visible while they animate, and visibility,
	 * currentView and the edit icon are only updated when the scan panel's animation ends. Unlike
	 * switchview, it leaves the bottom bar alone.
	 */
	private void animation(TopView.SLIP s) {
		View download = rootView.findViewById(R.id.loaded_content);
		View scan = rootView.findViewById(R.id.scanned_content);

		Animation um;
		Animation um2;
		switch (s) {
		case LEFT: {
			um2 = AnimationUtils.loadAnimation(getActivity(),
					R.anim.library_to_left_out_screen);
			scan.startAnimation(um2);
			download.setVisibility(View.VISIBLE);
			scan.setVisibility(View.VISIBLE);

			um = AnimationUtils.loadAnimation(getActivity(),
					R.anim.library_to_left_in_screen);
			download.startAnimation(um);
			final View downloadContent = download;
			final View scanContent = scan;
			um2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					downloadContent.setVisibility(View.VISIBLE);
					scanContent.setVisibility(View.GONE);
					currentView = DownloadView;
					mEdit.setBackgroundResource(R.drawable.library_top_edit);
				}
			});
			break;
		}
		case RIGHT: {
			um2 = AnimationUtils.loadAnimation(getActivity(),
					R.anim.library_to_right_in_screen);
			scan.startAnimation(um2);
			download.setVisibility(View.VISIBLE);
			scan.setVisibility(View.VISIBLE);

			um = AnimationUtils.loadAnimation(getActivity(),
					R.anim.library_to_right_out_screen);
			download.startAnimation(um);
			final View downloadContent = download;
			final View scanContent = scan;
			um2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					downloadContent.setVisibility(View.GONE);
					scanContent.setVisibility(View.VISIBLE);
					currentView = ScanView;
					mEdit.setBackgroundResource(R.mipmap.transh);
				}
			});
			break;
		}
		}
	}

	/**
	 * The handler is looked up again for each result and stored in mOnActivityResult; for request
	 * codes the helper does not recognise it becomes null and the result is ignored. This relies
	 * on onViewCreated having created mBaseDownloadOper.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("listen", "mBaseDownloadOper  回来了");
		setOnAcitivityResult(mBaseDownloadOper.getOnActivityResult(requestCode));
		if(mOnActivityResult!=null){
			mOnActivityResult.onActivityResult(requestCode, resultCode, data);
		}
	}

}
