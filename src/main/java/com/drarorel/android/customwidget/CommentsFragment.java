/*
 * Shows an article's comments in a list and lets the user rate, write and send a comment and add a
 * praise. The owner must call setAticleComments before the view is created, because onCreateView
 * hands that ArticleComments to the adapter and refreshes at once. Results from ArticleComments
 * and ArticlePraise come through listener objects that only post messages; mHandler handles them
 * on the looper of the thread that built the fragment and updates the views there. setListener
 * supplies the callback for the back button.
 */
package com.drarorel.android.customwidget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.data.server.comment.ArticleComments;
import com.drarorel.android.data.server.comment.ArticlePraise;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.view.CommentsListAdapter;

public class CommentsFragment extends Fragment implements View.OnClickListener {

    /**
     * Message codes for mHandler: redraw the list, report a send result carried in obj as a
     * Boolean, and show a praise count carried in obj as a Long.
     */
    public static final int REFRESH = 0x00;
    public static final int ADD_COMMENT = 0x01;
    public static final int PRAISE_COUNT = 0x02;
    private View mRootView;
    ArticleComments mArticleComments = null;
    ArticlePraise mArticlePraise = null;
    FragmentListener mListener;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A result that arrives after the screen was left has nothing to show on.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case REFRESH:
                    ListView commentsList =
                            (ListView) mRootView.findViewById(R.id.comments_list);
                    CommentsListAdapter adapter =
                            (CommentsListAdapter) commentsList.getAdapter();
                    adapter.notifyDataSetChanged();
                    break;
                case ADD_COMMENT:
                    // Send was disabled when the comment went out; it is re-enabled for either
                    // result so the user can try again.
                    mRootView.findViewById(R.id.comment_send).setEnabled(true);
                    if ((Boolean) msg.obj) {
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.text_send_comment_success),
                                Toast.LENGTH_SHORT).show();
                        View buttonView =
                                mRootView.findViewById(R.id.comment_add_btn);
                        mRootView.findViewById(R.id.comment_write).setVisibility(
                                View.GONE);
                        // On success the write area is hidden and the add button takes its height
                        // from the dimension resource before getNewComment is called on the
                        // comments source.
                        buttonView.getLayoutParams().height =
                                getActivity().getResources().getDimensionPixelSize(
                                        R.dimen.comment_add_button_height);
                        mArticleComments.getNewComment();
                    } else {
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.text_send_comment_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case PRAISE_COUNT:
                    // obj is the count from ArticlePraise; -1 when it could not be had.
                    if ((Long) msg.obj >= 0) {
                        ((TextView) mRootView.findViewById(R.id.comment_praise)).setText(
                                getString(R.string.text_praise_count, msg.obj));
                    }
                    break;
            }
        }

    };

    public interface FragmentListener {
        void onBackToLast();
    }

    /**
     * Last value from the rating bar, 0 until the user moves it; it is sent as text, so 3.5
     * becomes "3.5".
     */
    private float mRating = 0;

    /**
     * Successful fetches and the total count trigger a redraw (the last row asks for the next page
     * while fewer than the total are loaded).
     */
    private ArticleComments.ComentsListener mComentsListener = new ArticleComments.ComentsListener() {

        @Override
        public void OnGetComments(boolean result) {
            // A failed fetch posts nothing, so the list keeps what it already shows.
            if (result) {
                refreshMsg();
            }
        }

        @Override
        public void OnAddComments(boolean result) {
            addCommentMsg(result);
        }

        @Override
        public void OnGetCommentsCount(int count) {
            refreshMsg();
        }
    };

    private ArticlePraise.PraiseListener mPraiseListener = new ArticlePraise.PraiseListener() {

        @Override
        public void OnGetPaiseCount(long count) {
            // The long count is boxed to Long here, which the PRAISE_COUNT case casts back.
            mHandler.obtainMessage(PRAISE_COUNT, count).sendToTarget();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Any previous root is detached from its parent; a new layout is inflated on every call,
        // so views and listeners are rebuilt each time.
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        mRootView =
                inflater.inflate(R.layout.fragment_comments, container, false);

        RatingBar star = (RatingBar) mRootView.findViewById(R.id.rating_star);

        star.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                    boolean fromUser) {
                mRating = rating;
            }
        });
        initView();
        refresh();
        return mRootView;
    }

    private void initView() {
        CommentsListAdapter adapter = new CommentsListAdapter(getActivity(), mArticleComments);

        ListView commentsList = (ListView) mRootView.findViewById(R.id.comments_list);
        commentsList.setAdapter(adapter);

        View view = mRootView.findViewById(R.id.comment_add_btn);
        view.setOnClickListener(this);
        view = mRootView.findViewById(R.id.btn_load_back);
        view.setOnClickListener(this);
        view = mRootView.findViewById(R.id.comment_send);
        view.setOnClickListener(this);
        view = mRootView.findViewById(R.id.comment_praise);
        // ArticlePraise is set only by the two-argument setAticleComments; without it the praise
        // view is hidden, with it the count is requested right away.
        if (mArticlePraise != null) {
            view.setOnClickListener(this);
            getPaise();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_load_back:
                backToLast();
                break;
            case R.id.comment_praise:
                mArticlePraise.addPraise();
                break;
            case R.id.comment_add_btn:
                View addView = mRootView.findViewById(R.id.comment_write);
                ImageView buttonView =
                        (ImageView) mRootView.findViewById(R.id.up_down_arrow);
                // Toggles the write area; the arrow image follows the new state.
                if (addView.getVisibility() == View.VISIBLE) {
                    addView.setVisibility(View.GONE);
                    buttonView.setImageResource(R.drawable.general_arrow_up);
                } else {
                    addView.setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.comment_edit).setFocusable(true);
                    buttonView.setImageResource(R.drawable.general_right_arrow_down);
                }
                break;
            case R.id.comment_send:
                EditText editText = (EditText) mRootView.findViewById(R.id.comment_edit);
                String comment = editText.getText().toString();
                // The text is sent as typed, even when empty, together with the rating as a
                // string.
                mArticleComments.addComments(String.valueOf(mRating), comment);
                // Stays disabled until the ADD_COMMENT message arrives, so repeated taps cannot
                // send again while one send is pending.
                v.setEnabled(false);
                GeneralUtil.CloseSoftInput(getActivity(), editText);
                break;
        }
    }

    public void backToLast() {
        // mListener is not checked, so setListener must be called before the back button is used.
        mListener.onBackToLast();
    }

    public void setListener(FragmentListener listener) {
        this.mListener = listener;
    }

    private void addCommentMsg(boolean result) {
        Message msg = mHandler.obtainMessage();
        msg.what = ADD_COMMENT;
        // Boxed to Boolean here and unboxed by the ADD_COMMENT case.
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    private void refreshMsg() {
        mHandler.sendEmptyMessage(REFRESH);
    }

    public void setAticleComments(ArticleComments mArticleComments) {
        // Must happen before onCreateView, which uses mArticleComments immediately.
        this.mArticleComments = mArticleComments;
        this.mArticleComments.setListener(mComentsListener);
    }

    public void setAticleComments(ArticleComments mArticleComments, ArticlePraise articlePraise) {
        this.mArticleComments = mArticleComments;
        this.mArticleComments.setListener(mComentsListener);
        // articlePraise must not be null, since its listener is set on the next line.
        this.mArticlePraise = articlePraise;
        this.mArticlePraise.setListener(mPraiseListener);
    }

    /**
     * Fetches the total and the first page from the server only when no comments are loaded;
     * otherwise it just redraws. The title id comes from the cajreader R class.
     */
    public void refresh() {
        // A size of 0 means nothing has been loaded yet, so a recreated view that still has
        // comments does not fetch them again.
        if (mArticleComments.size() == 0) {
            mArticleComments.getCommentsCount();
            mArticleComments.getComments();
        }
        ListView commentsList =
                (ListView) mRootView.findViewById(R.id.comments_list);
        CommentsListAdapter adapter =
                (CommentsListAdapter) commentsList.getAdapter();
        adapter.notifyDataSetChanged();

        TextView textView =
                (TextView) mRootView.findViewById(com.drarorel.android.cajreader.R.id.title);
        textView.setText(getResources().getString(R.string.text_comments1) +
                mArticleComments.getTitle());
    }

    public void getPaise() {
        // The count comes back through mPraiseListener as a PRAISE_COUNT message.
        mArticlePraise.getPraiseCount();
    }
}
