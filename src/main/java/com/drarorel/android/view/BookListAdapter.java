/*
 * Binds a list of book records, each a string-keyed map, to booklist_row views for display and
 * search. getView reuses rows through a ViewHolder, and refreshView fills the cover, progress
 * bars, reading statistics or favourite time, and row buttons. Which of these appear depends on
 * the record's RecordType and download state. Row buttons share this adapter as their click
 * listener and carry the row position as a tag. onClick maps that position back into the current,
 * possibly filtered, books list and calls static MyBook actions.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.UserData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;
import java.util.Map;

public class BookListAdapter extends BookListBaseAdapter implements
		View.OnClickListener {

	private Context mContext = null;

	public BookListAdapter(Context context,
			List<Map<String, Object>> listdata) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		books = listdata;
		// mAllBooks keeps the full list for search; setListData replaces both.
		mAllBooks = books;
		mContext = context;
	}

	private class ViewHolder {
		TextView text;
		ImageView icon;
		TextView recent_read_time;
		TextView readDuration;
		ImageView checkbox;
		ProgressBar caj;
		ProgressBar epub;
		ImageView flag;
		ImageView doc_comment;
		ImageView doc_detail;
		ImageView doc_download;
		TextView bookOrder;
		TextView author;
		ImageView filetype;
	}

	/**
	 * A message with what 0 redraws the list on the looper of the thread that created the adapter.
	 * Other codes are ignored.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				notifyDataSetChanged();
				break;
			}
			}
		}
	};

	private void loadImage(String strimage, ImageView imageView) {
		strimage = "file://" + strimage;
  	    ImageLoader.getInstance().displayImage(strimage, imageView, MainActivity.msDisplayImageOptions, new SimpleImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			
		}

      }, new ImageLoadingProgressListener() {

		@Override
		public void onProgressUpdate(String imageUri, View view, int current, int total) {
			
		}

      });
	}
	/**
	 * Replaces both the visible and the full list, so any active search filter is dropped.
	 */
	public void setListData(List<Map<String, Object>> listdata) {
		this.books = listdata;
		this.mAllBooks = listdata;
		notifyDataSetChanged();
	}

	public List<Map<String, Object>> getListData() {
		return books;
	}

	/**
	 * The number of items in the list is is determined by the number of books
	 * in our array.
	 *
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return books.size();
	}

	/**
	 * Returns the book at the given position, or null if it is out of range.
	 *
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		// Positions past the end yield null instead of throwing.
		return (position >= books.size()) ? null : books.get(position);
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
	 * Make a view to hold each row.
	 *
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.booklist_row, null);

			// Creates a ViewHolder and store references to the
			// views we want to bind data to.
			holder = new ViewHolder();
			holder.bookOrder = (TextView) convertView.findViewById(R.id.book_order);
			holder.text = (TextView) convertView.findViewById(R.id.book_title);
			holder.icon = (ImageView) convertView.findViewById(com.drarorel.android.cajreader.R.id.icon);
			holder.recent_read_time = (TextView) convertView.findViewById(R.id.date_time);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.item_check);

			holder.caj = (ProgressBar) convertView.findViewById(R.id.caj_download_progress);
			holder.epub = (ProgressBar) convertView.findViewById(R.id.epub_download_progress);
			holder.readDuration = (TextView) convertView.findViewById(R.id.read_duration);
			holder.flag = (ImageView) convertView.findViewById(R.id.flag);
			holder.filetype = (ImageView) convertView.findViewById(R.id.file_type);

			holder.doc_comment = (ImageView) convertView
					.findViewById(R.id.btn_load_comment);
			holder.doc_comment.setOnClickListener(this);

			holder.doc_detail = (ImageView) convertView
					.findViewById(R.id.btn_detail);
			holder.doc_detail.setOnClickListener(this);
			holder.doc_download = (ImageView) convertView
					.findViewById(R.id.btn_download);
			holder.doc_download.setOnClickListener(this);

			holder.author = (TextView) convertView.findViewById(R.id.author);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the child views.
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows past the current list size are returned without binding, for example after a search
		// shrinks books.
		if (position < books.size()) {
			// The button tags are rewritten on every bind, because recycled rows would otherwise
			// report their old positions to onClick.
			holder.doc_comment.setTag(position);
			holder.doc_detail.setTag(position);
			holder.doc_download.setTag(position);
			
			// The shown number is 1-based, so position 0 displays "1.".
			holder.bookOrder.setText((position + 1)+".");
			Map<String, Object> ct = books.get(position);
			holder.text.setText(ct.get("Name").toString());

			refreshView(holder, ct, position);
			
			int layoutid;
			// Rows alternate between two backgrounds by even or odd position. Edit mode uses a
			// separate pair.
			if (!editing) 
			    layoutid = (position % 2 == 0) ? R.drawable.booklist_row_style : R.drawable.booklist_row_style1;
			else 
				layoutid = (position % 2 == 0) ? R.drawable.booklist_row_style2 : R.drawable.booklist_row_style3;
			
			convertView.setBackgroundResource(layoutid);
		}
		return convertView;
	}
	
	private void refreshView(ViewHolder holder, Map<String, Object> ct, int position) {
		// A null note path falls back to the default cover. Otherwise the thumbnail is loaded from
		// <path>/thumbnail.png.
		String sPath = MyBook.getNotePath(ct);	

		if (sPath != null) {
			loadImage(sPath + "/thumbnail.png", holder.icon);
		} else{
			holder.icon.setImageResource(R.drawable.bookcover);
		}
		
		// The progress bar is hidden first because a recycled row may still show an earlier book's
		// progress.
		holder.caj.setVisibility(View.GONE);
		boolean donwloadcomplete = true, haveEpub;
		haveEpub = BooksManager.haveEpub(ct);
		if (!BooksManager.isDownloadComplete(ct)) {
			donwloadcomplete = false;
			int percent = BooksManager.getDownloadPercent(ct);
			// A download that is incomplete at 0 percent keeps the bar hidden.
			if (percent > 0) {
				holder.caj.setVisibility(View.VISIBLE);
				holder.caj.setProgress(percent);				
			} 
		}
		
		refreshCheckBox(holder, ct);

		// A missing RecordType is treated as 0.
		int recordType = 0;
		Object recordTypeObj = ct.get("RecordType");
		if (recordTypeObj != null)
			recordType = (Integer) recordTypeObj;

		holder.epub.setVisibility(View.GONE);
		// RecordType 2 rows skip EPUB progress and reading statistics and show the favourite time
		// instead.
		if (recordType != 2) {
			if (haveEpub && !BooksManager.isEpubDownloadComplete(ct)) {
				int percent = BooksManager.getEpubDownloadPercent(ct);
				if (percent > 0) {
					holder.epub.setVisibility(View.VISIBLE);
					holder.epub.setProgress(percent);
				}
			}
			
			int minutes = 0;
			Object readDurationObj = ct.get("ReadDuration");
			if (readDurationObj != null) {
				int nDurSecond = (Integer) readDurationObj;
				// Seconds round up to whole minutes: 61 s gives (61+59)/60 = 2, 60 s gives 1, and
				// 0 s gives 0.
				minutes = (nDurSecond + 59) / 60;
			}
			
			int openTimes = 0;
			Object openTimesObj = ct.get("fileOpenTimes");
			if (openTimesObj != null)
				openTimes = (Integer) openTimesObj;
	        
			holder.readDuration.setVisibility(View.VISIBLE);
			holder.readDuration.setText(String.format(
					mContext.getResources().getString(R.string.text_read_times), minutes,
					openTimes));
		
			// Rows other than RecordType 2 need a "Latest Read Time" entry; toString is called on
			// it directly.
			holder.recent_read_time.setText(ct.get("Latest Read Time").toString());			
		} else {
			holder.readDuration.setVisibility(View.GONE);

			Object favorityTimeObj = ct.get("FavorityTime");
			if (favorityTimeObj != null){
				holder.recent_read_time.setText(favorityTimeObj.toString());
			} else
				holder.recent_read_time.setText("N/A");
		}			
		Object value = ct.get("Author");
		if (value != null) {
			holder.author.setText(value.toString());
		} else
			holder.author.setText("");
		
		// All indicator visibilities are reset before the switch, because recycled rows carry the
		// state of the previous book.
		holder.flag.setVisibility(View.VISIBLE);
		holder.icon.setVisibility(View.VISIBLE);
		holder.doc_detail.setVisibility(View.INVISIBLE);
		holder.doc_comment.setVisibility(View.INVISIBLE);
		holder.doc_download.setVisibility(View.INVISIBLE);
		
		switch (recordType) {
		case 0:
			// For type 0, the download button appears only for CajTouch books that are not fully
			// downloaded. It shows a stop icon if the book is in the download list and a continue
			// icon otherwise.
			if (BooksManager.isCajTouch(ct)) {
				if (!donwloadcomplete) {
					holder.doc_download.setVisibility(View.VISIBLE);
					if (MyBook.GetCnkiArticlesDownloadManager().lookupFileFromDownloadList(ct) != null) {
						holder.doc_download.setImageResource(R.drawable.button_doc_stop_download);
						holder.flag.setVisibility(View.GONE);
					} else {
						holder.doc_download.setImageResource(R.drawable.button_doc_continue_download);
					}
				}
			}
			// The flag ends up hidden for every type 0 row, whatever the branch above did.
			holder.flag.setVisibility(View.GONE);
			break;
		case 1:
			// Type 1 shows a completion flag plus the detail and comment buttons.
			if (donwloadcomplete) {
				holder.flag.setImageResource(R.drawable.doc_download_complete);
			} else {
				holder.flag.setImageResource(R.drawable.doc_download_no);
			}
			holder.doc_detail.setVisibility(View.VISIBLE);
			holder.doc_comment.setVisibility(View.VISIBLE);
			break;
		case 2:
			// Type 2 hides the cover and shows the favourite flag and the comment button.
			holder.flag.setImageResource(R.drawable.doc_favority_highlight);
			holder.icon.setVisibility(View.GONE);
			holder.doc_comment.setVisibility(View.VISIBLE);
			break;
		default:
			holder.flag.setVisibility(View.GONE);
			break;
		}
		
		// The EPUB badge appears when UserData.IsEpub returns non-null, or when the record has an
		// EPUB and is not type 2.
		if (UserData.IsEpub(ct) != null || ((recordType == 2) ? false : haveEpub)) {
			holder.filetype.setImageResource(R.drawable.epub);
			holder.filetype.setVisibility(View.VISIBLE);
		} else {
			holder.filetype.setVisibility(View.GONE);
		}
	}
	/**
	 * Outside edit mode the checkbox is hidden. Inside it, a missing "Selected" value counts as
	 * unchecked.
	 */
	private void refreshCheckBox(ViewHolder holder, Map<String, Object> ct) {
		if (!editing) {
			holder.checkbox.setVisibility(View.GONE);
			return;
		}
		
		Boolean check = (Boolean) ct.get("Selected");
		holder.checkbox.setVisibility(View.VISIBLE);
		if (check != null && check)
			holder.checkbox.setImageResource(R.drawable.checkbox_on);
		else
			holder.checkbox.setImageResource(R.drawable.checkbox_off);
	}

	/**
	 * Provides the abstract clear required by the base class; it does nothing here.
	 */
	public void clear() {
	}

	/**
	 * Each button's tag is its row position, taken from the current books list, so clicks act on
	 * the filtered entry shown.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_download:
			Object nPosObject = v.getTag();
			Map<String, Object> mapDoc = books.get((Integer)nPosObject);
			MyBook.ToggleDownload(mapDoc);
			break;
		case R.id.btn_detail:
			nPosObject = v.getTag();
			// The "instance" entry must be a String for the detail call.
			String aimInstance = (String) books.get((Integer)nPosObject).get("instance");
			MyBook.ShowDocumentDetail(aimInstance);
			break;
		case R.id.btn_load_comment:
			nPosObject = v.getTag();
			mapDoc = books.get((Integer)nPosObject);
			MyBook.ShowComments(mapDoc);
			break;
		default:
			break;
		}
	}
}
