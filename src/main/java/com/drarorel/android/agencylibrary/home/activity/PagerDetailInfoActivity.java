/*
 * Shows one item's title and a text block of its publish date, creator and summary, all read from
 * the Parcelable extra "pager2". Taps on the preview and download buttons are passed to the shared
 * ReadAndDownload singleton, and a dialog chooses local or cloud for a download. A static handler
 * lets other code enable or disable the preview button by posting a message, which is then applied
 * to this screen's view on the handler's thread.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.home.bean.PagerDirector_lBean;
import com.drarorel.android.agencylibrary.util.ReadAndDownload;
import com.drarorel.android.cajcloud.BaseActivity;
import com.drarorel.android.customwidget.CustomDownloadDialog;

public class PagerDetailInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView back;
    private PagerDirector_lBean bean;
    private TextView title;
    private TextView content;

    private static final int ONLINEBTN = 1;

    StringBuffer sb1;
    /**
     * Assigned in initData at each onCreate, so it points at the most recently created instance of
     * this screen. EnableOnLineBtn does nothing while it is still null.
     */
    public static MyHandler msHandler = null;
    private ReadAndDownload mRd;
    private LinearLayout back1;

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ONLINEBTN:
                    // Zero in arg1 disables the preview button and any other value enables it.
                    // EnableOnLineBtn sends only 1 or 0.
                    enableOnLineBtn(msg.arg1 == 0 ? false : true);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager_detail_info);
        initView();
        initData();
    }

    private void initData() {

        // mOpening is inherited from BaseActivity. Setting it to false lets the first preview tap
        // start a Read. onClick sets it to true before calling Read, so later taps do nothing
        // until it is cleared again.
        mOpening = false;
        msHandler = new MyHandler();
        // Every later use of bean assumes the caller put a PagerDirector_lBean under "pager2".
        bean= (PagerDirector_lBean) getIntent().getParcelableExtra("pager2");
        mRd = ReadAndDownload.getInstance();
        sb1= new StringBuffer();
        title.setText(bean.getTitle());
        // Builds three labelled lines, each ending in a newline, so the text shows date, creator
        // and summary in that order. StringBuffer appends a null value as the text "null".
        sb1.append("【出版时间】").append("  ").append(bean.getPublishDate()).append("\n");
        sb1.append("【作者】").append("  ").append(bean.getCreator()).append("\n");
        sb1.append("【摘要】").append("  ").append(bean.getSummary()).append("\n");
        content.setText(sb1.toString());
        mRd = ReadAndDownload.getInstance();


    }

    private void initView() {
        content = (TextView) findViewById(R.id.contents);
        title = (TextView) findViewById(R.id.title);
        findViewById(R.id.yulan).setOnClickListener(this);
        findViewById(R.id.xiazai).setOnClickListener(this);
        findViewById(R.id.back1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The singleton is shared with the other detail screens, so it is reconfigured on each tap
        // with this item's title, creator, file name and type 2 for the Read or Download call.
        mRd.setTitle(bean.getTitle());
        mRd.setCreator(bean.getCreator());
        mRd.setTypeId(2);
        mRd.setInstanceId(bean.getFileName());
        mRd.setContext(this);
        mRd.setActivity(this);
        switch (v.getId()){
            case R.id.back1:
                finish();
                break;
            case R.id.yulan:
                // Keeps repeated taps from starting more than one Read while mOpening stays true.
                if (!mOpening) {
                    mOpening = true;
                    mRd.Read();
                }
                break;
            case R.id.xiazai:
                // The singleton was configured above in this same tap, so each dialog choice only
                // sets the download type before calling Download.
                CustomDownloadDialog dlg = new CustomDownloadDialog(PagerDetailInfoActivity.this, R.style.dialog);
                dlg.setTitle("下载提示");



                dlg.setOnClickListener(new CustomDownloadDialog.OnDialogClickListener() {
                    @Override
                    public void OnLocal() {
                        mRd.setDownloadType(ReadAndDownload.LOCAL);
                        mRd.Download();
                    }

                    @Override
                    public void OnCloud() {
                        mRd.setDownloadType(ReadAndDownload.CLOUD);
                        mRd.Download();
                    }
                });
                dlg.show();
                break;
        }
    }

    ;

    private void enableOnLineBtn(boolean bEnable) {
        this.findViewById(R.id.yulan).setEnabled(bEnable);
    }

    /**
     * Because it is static, callers can request the change without a reference to the activity.
     * The change is posted as a message instead of touching the view directly.
     */
    public static void EnableOnLineBtn(boolean benable) {
        if (msHandler != null) {
            Message msg = msHandler.obtainMessage();
            msg.what = ONLINEBTN;
            msg.arg1 = benable ? 1 : 0;
            msHandler.sendMessage(msg);
        }
    }


}
