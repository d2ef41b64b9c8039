/*
 * Downloads a PDF if needed and opens it in MuPDFActivity. onCreate maps urlpath to a local path
 * under pathroot with getLocalPath. If a file already exists there, it opens the viewer at once;
 * otherwise showPDF starts a download. The download's callbacks post messages 2, 3 and 4 to
 * mHander, so the dialog, toasts and viewer launch all run on the handler's thread. Message 2
 * recomputes the same local path, opens the viewer and finishes this activity.
 */
package com.drarorel.android.agencylibrary.home.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.util.DownloadUtil;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Opens a PDF in MuPDFActivity, downloading it into pathroot first when no local copy exists. The
 * "url" extra, when present, replaces the default urlpath before any lookup.
 */
public class PDFLoadActivity extends Activity {


    private String urlpath = "http://books.example/Content/pdfresource/SJKE201410007.pdf";
    private String pathroot = Environment.getExternalStorageDirectory() + "/temp/";
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_pdfload);
        // 没有 "url" 时保留默认地址
        if (getIntent().getStringExtra("url") != null) {
            urlpath = getIntent().getStringExtra("url");
        }
        dialog = new ProgressDialog(this);
        dialog.setMessage("正在加载中....");

        // Both calls configure the shared OkHttpUtils instance, so the 100000 ms (100 s) connect
        // timeout applies to every later request made through it, not only this one.
        OkHttpUtils.getInstance().debug("OkHttpUtils").setConnectTimeout(100000, TimeUnit.MILLISECONDS);
        OkHttpUtils.getInstance().setCertificates();


        try {
            // getLocalPath throws IOException for a name that resolves outside pathroot. The catch
            // below only prints it, which leaves this activity showing its layout with no viewer
            // and no download.
            String path = getLocalPath(urlpath);

            Log.e("listen", "pathtestpathtest::" + path);
            File file = new File(path);
            if (file.exists()) {
                //显示本地
                Uri uri = Uri.parse(path);
                // The plain file path is parsed as the intent data. finish() removes this
                // activity, so Back from the viewer does not return here.
                Intent intent = new Intent(this, MuPDFActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                finish();
            } else {
                //加载网上的pdf进行查看
                dialog.show();
                // The dialog shown above stays up until message 2 or 4 dismisses it.
                showPDF(urlpath);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showPDF(String urlpath) throws Exception {

        try {
            // None of the callbacks touch views. Each posts a message to mHander instead: 2 on
            // success, 3 with the progress boxed in obj, 4 on failure.
            DownloadUtil.get().download(urlpath, "temp", new DownloadUtil.OnDownloadListener() {
                                            @Override
                                            public void onDownloadSuccess() throws IOException {
                                                Log.e("listen", "下载完成。。。。");
                                                Message msg = new Message();
                                                msg.what = 2;
                                                mHander.sendMessage(msg);
                                            }

                                            @Override
                                            public void onDownloading(int progress) {

                                                Log.e("listen", "下载中" + progress);
                                                Message msg = new Message();
                                                msg.what = 3;
                                                msg.obj = progress;
                                                mHander.sendMessage(msg);
                                            }

                                            @Override
                                            public void onDownloadFailed() {

                                                Message msg = new Message();
                                                msg.what = 4;
                                                mHander.sendMessage(msg);
                                            }
                                        }
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread that
     * creates the activity, and handleMessage runs there.
     */
    private Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    dialog.dismiss();
                    String path;
                    try {
                        // The path is recomputed from urlpath, the same value onCreate checked, so
                        // the viewer opens pathroot plus the decoded URL name.
                        path = getLocalPath(urlpath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(PDFLoadActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Uri uri = Uri.parse(path);
                    //显示本地
                    Intent intent = new Intent(PDFLoadActivity.this, MuPDFActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    finish();
                    break;
                case 3:
                    Log.e("listen", "下载中");
                    int pro = (int) msg.obj;

                    break;
                case 4:
                    Toast.makeText(PDFLoadActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                    Log.e("listen", "下载失败");
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Returns the text after the last '/', so "a/b/c.pdf" gives "c.pdf". With no '/', lastIndexOf
     * is -1 and the whole string is returned. A trailing '/' yields an empty name.
     */
    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/")+1);
    }

    private String getLocalPath(String url) throws IOException {
        // The name is percent-decoded before the check, so a segment such as "..%2Fx.pdf" becomes
        // "../x.pdf". Its canonical path then falls outside pathroot, fails the startsWith test
        // and throws.
        String name = Uri.decode(getNameFromUrl(url));
        File base = new File(pathroot);
        File file = new File(base, name);
        // The appended separator stops a sibling such as ".../temp2/x" from passing the prefix
        // test for ".../temp".
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        // The result is pathroot plus the name, not the canonical form, which matches the string
        // onCreate and handler case 2 both use.
        return pathroot + name;
    }

}
