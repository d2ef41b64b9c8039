// Stand-in for MuPDF's viewer activity (a PDF renderer): it does not render; it shows which file
// it was handed (ACTION_VIEW, data = a plain absolute path): its name and size. Views are built
// in code.
package com.artifex.mupdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		Uri uri = getIntent().getData();
		File file = uri == null || uri.getPath() == null ? null : new File(uri.getPath());
		if (file == null) {
			text.setText("没有要打开的文件");
		} else {
			setTitle(file.getName());
			text.setText("文件：" + file.getName() + "\n"
					+ (file.isFile() ? "大小：" + file.length() + " 字节" : "文件不存在") + "\n"
					+ "路径：" + file.getAbsolutePath());
		}
		setContentView(text);
	}
}
