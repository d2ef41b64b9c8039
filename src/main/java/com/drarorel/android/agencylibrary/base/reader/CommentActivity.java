/*
 * Shows a CommentsFragment in the activity's fragment group. The fragment is filled from two
 * serializable intent extras: the comments under "CommentObject" and the praise under
 * "PraiseObject". When the praise is an ArticlePraise, both go to the fragment; otherwise the
 * comments go in alone, and only if they are an ArticleComments. The fragment's back callback
 * finishes the activity.
 */
package com.drarorel.android.agencylibrary.base.reader;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.customwidget.CommentsFragment;
import com.drarorel.android.data.server.comment.ArticleComments;
import com.drarorel.android.data.server.comment.ArticlePraise;

import java.io.Serializable;

public class CommentActivity extends FragmentActivity {
    private CommentsFragment mCommentsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_fragment_load);

        mCommentsFragment = new CommentsFragment();

        Serializable comments = this.getIntent().getSerializableExtra("CommentObject");

        Serializable praise = this.getIntent().getSerializableExtra("PraiseObject");

        // On this branch the comments are cast without a type check. A missing CommentObject
        // passes through the cast as null.
        if (praise instanceof ArticlePraise) {
            mCommentsFragment.setAticleComments((ArticleComments) comments, (ArticlePraise) praise);
        } else if (comments instanceof ArticleComments) {
            mCommentsFragment.setAticleComments((ArticleComments) comments);
        }
        mCommentsFragment.setListener(new CommentsFragment.FragmentListener() {
            @Override
            public void onBackToLast() {
                finish();
            }
        });

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // After a recreate the manager has restored the earlier fragment into the group: it is
        // replaced at once, before it makes a view without its comments.
        fragmentTransaction.replace(R.id.fragment_group, mCommentsFragment);
        // Committing now runs the replace before onCreate returns. Allowing state loss lets the
        // commit go through even when the state has already been saved.
        fragmentTransaction.commitNowAllowingStateLoss();
    }
}
