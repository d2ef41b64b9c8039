/*
 * Binds a list of book records, each a string-keyed map, to list rows that show title, author,
 * cover thumbnail, read percentage and download progress. getView inflates or reuses a row with
 * its cached ViewHolder, resets the download views and fills in the read percentage, then hands
 * the row to refreshView. refreshView sets the cover, the main and EPUB download bars, the edit
 * checkbox and the per-type flag and buttons. Each row button carries its row position as a tag,
 * so onClick can look the record up in books and pass it to MyBook. The constructor and
 * setListData set books and mAllBooks to the same list.
 */
package com.drarorel.android.agencylibrary.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.Common;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.UserData;
import com.drarorel.android.utils.log.MyLog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;
import java.util.Map;

/**
 * One adapter instance is the click listener for the pause, comment and detail buttons of every
 * row, so it tells them apart by view id.
 */
public class ListAdapterImp extends ListAdapter implements View.OnClickListener{

	/**
	 * Views are looked up once per inflated row, kept here and stored as that row's tag.
	 */
	private class ViewHolder{
		TextView title, author, readPersent, downloadPersent;
		ImageView icon, checkbox, flag, comment, detail;
		ProgressBar caj, epub;
		Button btn;
		View downloading;
	}
	
	private Context mContext = null;
	/**
	 * books and mAllBooks both reference the given list itself, not a copy.
	 */
	public ListAdapterImp(Context context, List<Map<String, Object>> list) {
		super();
		mInflater = LayoutInflater.from(context);
		books = list;
		mAllBooks = books;
		mContext = context;
	}
	
	private void loadImage(String file, ImageView view){
		ImageLoader.getInstance().displayImage("file://"+ file, view, Common.msDisplayImageOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}
			@Override
			public void onLoadingComplete(String imageUri, View view,
										  Bitmap loadedImage) {
			}
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view,
										 int current, int total) {
			}
		});
	}
	
    /**
     * books and mAllBooks both become the new list, so a later search filters it.
     */
    public void setListData(List<Map<String, Object>> list) {
        this.books = list;
        this.mAllBooks = list;
        this.notifyDataSetChanged();//原始数据已改变,动态刷新列表数据
    }
    
    /**
     * Returns the list the adapter currently shows, not a copy.
     */
    public List<Map<String, Object>> getListData(){
        return books;
    }

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		if(position >= books.size())
			return null;
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever the list changes.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		// Only newly inflated rows look up their views and attach listeners; recycled rows reuse
		// the holder kept in their tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.base_listview_cell, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.res_title);
			holder.author = (TextView) convertView.findViewById(R.id.author);
			holder.icon = (ImageView) convertView.findViewById(R.id.res_img);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.library_checkbox);
			holder.caj = (ProgressBar) convertView.findViewById(R.id.caj_download_progress);
			holder.epub = (ProgressBar) convertView.findViewById(R.id.epub_download_progress);
			holder.readPersent = (TextView) convertView.findViewById(R.id.read_persent);
			holder.downloadPersent = (TextView) convertView.findViewById(R.id.download_txt_percent);
			holder.btn = (Button) convertView.findViewById(R.id.download_btn_pause);
			holder.flag = (ImageView) convertView.findViewById(R.id.img_flag);
			holder.downloading = convertView.findViewById(R.id.downloading);
			holder.comment = (ImageView) convertView.findViewById(R.id.btn_load_comment);
			holder.detail = (ImageView) convertView.findViewById(R.id.btn_detail);
			holder.btn.setOnClickListener(this);
			holder.comment.setOnClickListener(this);
			holder.detail.setOnClickListener(this);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A recycled row may still show the previous item's download state, so the read views are
		// restored here and refreshView turns the download views back on when needed.
		holder.downloading.setVisibility(View.GONE);
		holder.readPersent.setVisibility(View.VISIBLE);
		holder.flag.setVisibility(View.VISIBLE);
		
		convertView.setBackgroundColor(0xFAFAFA);
				
		if(position < books.size()){
			final Map<String, Object> dataItem = books.get(position);
			// The position tags let onClick find this row's record in books.
			holder.btn.setTag(position);
			holder.comment.setTag(position);
			holder.detail.setTag(position);
			
			// Every record needs a "Name" entry; toString on a missing one throws
			// NullPointerException.
			holder.title.setText(dataItem.get("Name").toString());
			
			int total = 0;
			int curpage = 0;
			
			// PageCount and LastReadPage must be Integer when present, or the cast throws.
			if(dataItem.containsKey("PageCount"))
			{
				total = (Integer)dataItem.get("PageCount");
			}
			
			if(dataItem.containsKey("LastReadPage"))
				curpage = (Integer)dataItem.get("LastReadPage");
			
			// Zero pages shows the unread label and also avoids dividing by zero.
			if(total == 0){
				holder.readPersent.setText("未阅读");
			}else{
				// For example, page 37 of 120 gives 30.83, which rounds to 31 and shows as
				// "已读31%".
				float persent = (float)curpage/ (float)total*100;
				int round = Math.round(persent);
				
				String str = "已读" + round + "%";
				holder.readPersent.setText(str);
			}
			
			refreshView(holder, dataItem, position);
		}
		
		return convertView;
	}
	
	@Override
	public void clear() {
	}

	/**
	 * Fills the cover and the download, checkbox, author and type-specific views of a row. The
	 * EPUB block runs after the main download block, so when both downloads are in progress the
	 * EPUB size text is the one that remains.
	 */
	private void refreshView(final ViewHolder holder, final Map<String, Object> dataItem, int pos){
		//填数据
		String sPath = MyBook.getNotePath(dataItem);
		// A note path gives a thumbnail.png inside it; otherwise the default cover is shown.
		if(sPath != null)
		{
			loadImage(sPath + "/thumbnail.png", holder.icon);
		}
		else
		{
			holder.icon.setImageResource(R.drawable.bookcover);
		}
		
		holder.caj.setVisibility(View.GONE);
		boolean donwloadcomplete = true;
		boolean haveEpub = BooksManager.haveEpub(dataItem);
		
		if(!BooksManager.isDownloadComplete(dataItem)){
			MyLog.v("download", "progress");
			MyLog.v("download", dataItem.get("Name").toString());
			donwloadcomplete = false;
			
			int percent = BooksManager.getDownloadPercent(dataItem);
			MyLog.v("download", "percent = " + percent);
			
			// At 0 percent no download views are shown, and the row keeps the read views that
			// getView set.
			if(percent > 0){
				// Sizes are in decimal megabytes and integer division drops the remainder: CurSize
				// 2500000 and FileSize 10400000 show as "2M/10M". Both values must parse as int.
				int bytesPerM = 1000000;
				Integer curSizeInt  = Integer.valueOf(dataItem.get("CurSize").toString())/bytesPerM;
				Integer totalSizeInt = Integer.valueOf(dataItem.get("FileSize").toString())/bytesPerM;
				String downloadpercent = curSizeInt.toString() + "M/" + totalSizeInt.toString() + "M";
				MyLog.v("download", "downloadpercent = " + downloadpercent);
				holder.downloading.setVisibility(View.VISIBLE);
				holder.readPersent.setVisibility(View.GONE);
				holder.flag.setVisibility(View.GONE);
				holder.caj.setVisibility(View.VISIBLE);
				holder.caj.setProgress(percent);
				holder.downloadPersent.setText(downloadpercent);
				// The first label is shown while the record is found in the download manager's
				// list, the second otherwise.
				holder.btn.setText(MyBook.GetCnkiArticlesDownloadManager().lookupFileFromDownloadList(dataItem) != null ? "暂停" : "继续");
			}
		}else{
			holder.downloading.setVisibility(View.GONE);
			holder.readPersent.setVisibility(View.VISIBLE);
			holder.flag.setVisibility(View.VISIBLE);
			holder.caj.setVisibility(View.GONE);
		}
		
		refreshCheckBox(holder, dataItem);
		
    	int type = 0;
    	// A missing RecordType counts as 0; a present one must be Integer.
    	Object recordtype = dataItem.get("RecordType");
    	if(recordtype != null)
    		type = (Integer)recordtype;
    	
    	holder.epub.setVisibility(View.GONE);
    	
    	// Type 2 records skip the EPUB progress and the reading statistics.
    	if(type != 2){
    		if(haveEpub){
        		if(!BooksManager.isEpubDownloadComplete(dataItem)){
        			int percent = BooksManager.getEpubDownloadPercent(dataItem);
        			if(percent > 0){
        				int bytesPerM = 1000000;
        				// Same megabyte conversion as the main download, using the EPUB size
        				// entries.
        				Integer curSizeInt  = Integer.valueOf(dataItem.get("EpubCurSize").toString())/bytesPerM;
        				Integer totalSizeInt = Integer.valueOf(dataItem.get("EpubFileSize").toString())/bytesPerM;
        				String downloadpercent = curSizeInt.toString() + "M/" + totalSizeInt.toString() + "M";
        				holder.downloading.setVisibility(View.VISIBLE);
        				holder.readPersent.setVisibility(View.GONE);
        				holder.flag.setVisibility(View.GONE);
        				holder.epub.setVisibility(View.VISIBLE);
        				holder.epub.setProgress(percent);
        				holder.downloadPersent.setText(downloadpercent);
        				MyLog.v("download", "downloadpercent = " + downloadpercent);
        			}
        		}else{
        			holder.downloading.setVisibility(View.GONE);
        			holder.readPersent.setVisibility(View.VISIBLE);
        			holder.flag.setVisibility(View.VISIBLE);
        			holder.epub.setVisibility(View.GONE);
        		}
        	}
    		
    		Object durationObj = dataItem.get("ReadDuration");
    		int nDurationSecond;
    		if (durationObj != null)
    		{
    			int nDurSecond = (Integer)durationObj;
    			// Seconds are rounded up to whole minutes: 61 gives (61+59)/60 = 2, and 60 gives
    			// 1.
    			nDurationSecond = (nDurSecond + 59) / 60;
    		}
    		Object fileOpenObj = dataItem.get("fileOpenTimes");
    		int nFileOpenTime;
    		if (fileOpenObj != null)
    		{
    			nFileOpenTime = (Integer)fileOpenObj;
    		}
    	}else{
    		Object tm = dataItem.get("FavorityTime");
    	}
    	
    	Object author = dataItem.get("Author");
    	// Line breaks are removed from the author; a missing author clears the text so a recycled
    	// row does not keep the previous one.
    	if(author != null){
    		String anthor = author.toString();
    		anthor = anthor.replaceAll("\n", "");
    		holder.author.setText(anthor);
    	}else{
    		holder.author.setText("");
    	}
	
    	// Restored on every bind because type 2 hides the cover and rows are recycled.
    	holder.icon.setVisibility(View.VISIBLE);
    	// Comments and the record of the article data exist for server documents ("type:id").
    	int server = dataItem.get("instance") != null ? View.VISIBLE : View.GONE;
    	holder.comment.setVisibility(server);
    	holder.detail.setVisibility(server);
    	// Type 1 shows the local flag when the main download is complete or was never pending, the
    	// cloud flag otherwise; type 2 hides the cover.
    	switch(type){
    	case 0: 
    		if(BooksManager.isCajTouch(dataItem)){
    			
    		}
    		break;
    	case 1: 
    		if(donwloadcomplete)
    			holder.flag.setImageResource(R.mipmap.local_download);
    		else
    			holder.flag.setImageResource(R.mipmap.cloud_download);
    		break;
    	case 2:
    		holder.icon.setVisibility(View.GONE);
    		break;
    	} 
    	
    	if(UserData.IsEpub(dataItem) == null && type != 2 && haveEpub){

    	}
	}
	
	/**
	 * The checkbox appears only in editing mode; a missing "Selected" entry counts as unchecked.
	 */
	private void refreshCheckBox(final ViewHolder holder, final Map<String, Object> dataItem) {
		if(editing){
			Boolean mChecked = (Boolean)dataItem.get("Selected");
			holder.checkbox.setVisibility(View.VISIBLE);
			
			if(mChecked != null && mChecked){
				holder.checkbox.setBackgroundResource(R.mipmap.check_on);
			}else{
				holder.checkbox.setBackgroundResource(R.drawable.library_checkbox_bk);
			}
		}else{
			holder.checkbox.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.download_btn_pause:
			Object indexTag = v.getTag();
			// The tag is the position set in getView, so the record is looked up in whatever books
			// holds at click time.
			int index = (Integer) indexTag;
			Map<String, Object> bitem = books.get(index);
			MyBook.ToggleDownload(bitem);
			break;
		case R.id.btn_load_comment:
			MyBook.ShowComments(books.get((Integer) v.getTag()));
			break;
		case R.id.btn_detail:
			// The "instance" entry must be a String for this cast.
			MyBook.ShowDocumentDetail((String) books.get((Integer) v.getTag()).get("instance"));
			break;
		}
	}
	
	 /**
	  * A Handler made with the no-argument constructor uses the Looper of the thread that creates
	  * the adapter; message 0 refreshes the list and other codes are ignored.
	  */
	 public Handler handler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 0: {
	                	notifyDataSetChanged();
	                    break;
	                }
	            }
	        }
	    };
}
