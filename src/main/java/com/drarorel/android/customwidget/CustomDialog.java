/*
 * Shows a two-button confirm layout and reports the choice through OnDialogClickListener. Title
 * and message are kept in string fields. Setters called before the dialog is first shown only
 * store the text, and onCreate copies it into the views it inflates. Once the views exist, the
 * setters also update them directly.
 */
package com.drarorel.android.customwidget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;

/**
 * A confirm dialog with a title, a message, OK and Cancel. Either button notifies the listener
 * and then dismisses. Title and message may be set before or after show().
 */
public class CustomDialog extends Dialog {

    private TextView mTitle;
    private TextView mContent;
    /**
     * Pending text, empty until a setter runs; onCreate reads these.
     */
    private String title = "";
    private String content = "";
    private OnDialogClickListener mListener;

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which Android enforces
        // by throwing otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_layout_confirm);

        mTitle = (TextView) findViewById(R.id.dialog_title);
        mContent = (TextView) findViewById(R.id.dialog_content);
        mTitle.setText(title);
        mContent.setText(content);

        findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A missing listener is allowed; the dialog still closes.
                if (mListener != null) {
                    mListener.OnOk();
                }
                CustomDialog.this.dismiss();
            }
        });
        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.OnCancel();
                }
                CustomDialog.this.dismiss();
            }
        });
    }

    public void setOnDialogListener(OnDialogClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Overloads Dialog.setTitle(CharSequence); a String argument picks this version, which updates
     * the custom title view.
     */
    public void setTitle(String string) {
        this.title = string;
        // mTitle stays null until onCreate runs.
        if (mTitle != null) {
            mTitle.setText(string);
        }
    }

    public void setContent(String string) {
        this.content = string;
        if (mContent != null) {
            mContent.setText(string);
        }
    }

    public interface OnDialogClickListener {
        void OnOk();

        void OnCancel();
    }
}
