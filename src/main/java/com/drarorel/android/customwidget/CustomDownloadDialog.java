/*
 * Dialog offering two choices, cloud and local, plus a cancel entry. Each choice notifies the
 * OnDialogClickListener when one is set and then dismisses; cancel only dismisses. The title text
 * is copied into the view once in onCreate, so setTitle must be called before the dialog is first
 * shown.
 */
package com.drarorel.android.customwidget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;

public class CustomDownloadDialog extends Dialog {

    private Context context;
    private View mCloud;
    private View mLocal;
    private TextView mCancel;
    private TextView mTitle;
    /**
     * Empty until setTitle is called, so an untitled dialog shows blank title text.
     */
    private String title = "";
    private OnDialogClickListener mListener;

    public CustomDownloadDialog(Context context) {
        super(context);
    }

    public CustomDownloadDialog(Context context, int theme) {
        super(context, theme);
    }

    public CustomDownloadDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener listener) {
        super(context, cancelable, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features have to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_layout_download_select);

        init();
        mTitle.setText(title);
    }

    private void init() {
        mTitle = (TextView) findViewById(R.id.dialog_title);

        mCloud = findViewById(R.id.layout_dialog_cloud);
        mCloud.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.OnCloud();
                }
                CustomDownloadDialog.this.dismiss();
            }
        });

        mLocal = findViewById(R.id.layout_dialog_local);
        mLocal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.OnLocal();
                }
                CustomDownloadDialog.this.dismiss();
            }
        });

        mCancel = (TextView) findViewById(R.id.dialog_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CustomDownloadDialog.this.dismiss();
            }
        });

    }

    public void setOnClickListener(OnDialogClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Overloads Dialog.setTitle(CharSequence) rather than replacing it, and only stores the text,
     * so after onCreate it no longer changes what is shown.
     */
    public void setTitle(String string) {
        this.title = string;
    }

    public interface OnDialogClickListener {
        abstract public void OnCloud();

        abstract public void OnLocal();
    }
}
