package com.drarorel.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.data.server.comment.ArticleComments;
import com.drarorel.android.data.server.comment.Comments;

/**
 * Adapter over ArticleComments that requests more comments when the last loaded row is drawn.
 */
public class CommentsListAdapter extends BaseAdapter implements View.OnClickListener {

	private ArticleComments mCommentsList;
	private LayoutInflater mInflater;
	private Context mContext = null;

	public CommentsListAdapter(Context context, ArticleComments data) {
		mInflater = LayoutInflater.from(context);
		mCommentsList = data;
		mContext = context;
	}

	/**
	 * Does not notify the list; the caller must call notifyDataSetChanged.
	 */
	public void setData(ArticleComments data){
		mCommentsList = data;
	}
	
	/**
	 * The number of items in the list is determined by the number of comments
	 * loaded so far.
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return mCommentsList.size();
	}

	/**
	 * Returns the comment at the given position.
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Comments.Comment getItem(int position) {
		return mCommentsList.get(position);
	}

	/**
	 * Use the array index as a unique id.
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
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.commentslist_row, null);
		} else {
			view = convertView;
		}

		// Alternates row colors by position parity.
		if (position%2 == 0) {
			view.setBackgroundResource(R.color.LIST_BACKGROUND_EVEN_COLOR);
		} else {
			view.setBackgroundResource(R.color.LIST_BACKGROUND_ODD_COLOR);
		}

		Comments.Comment ct = getItem(position);

		TextView content = (TextView) view.findViewById(R.id.content);
		content.setText(ct.content);
		
		TextView user_view = (TextView) view.findViewById(R.id.username);
		user_view.setText(ct.username);
		
		TextView time_view = (TextView) view.findViewById(com.drarorel.android.cajreader.R.id.time);
		time_view.setText(ct.time);
		
		RatingBar ratingBar = (RatingBar)view.findViewById(R.id.rating_star);
		ratingBar.setRating(ct.score);
		// Display only, so the rating cannot be changed here.
		ratingBar.setEnabled(false);
		
		// Compares the loaded count with mCommentsList.getCount(). With 20 rows loaded and
		// getCount() at 35, drawing row 19 calls getComments.
		if (position == getCount()-1 
				&& getCount() < mCommentsList.getCount()) { //加载更多
			mCommentsList.getComments();
		}
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		int nID = v.getId();
		switch(nID){
		case 0:
			break;
		}
	}
}
