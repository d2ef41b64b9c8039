/*
 * Browses the filesystem to pick directories, or in SelectFile mode a single file. getFileDir
 * fills the parallel lists items and paths for one directory and hands them to MyAdapter together
 * with the shared selectedPaths set. In directory mode, OK returns the set as a SelectedPaths
 * array. In file mode the OK button is hidden and clicking a file returns PathName at once.
 * finish() is overridden so that, unless mCanFinish is set or the view is at root, it moves up one
 * level instead of closing.
 */
package com.drarorel.android.cajcloud;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.data.UserData;
import com.drarorel.android.view.MyAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MyFileManager extends ListActivity {

	private static final String TAG = "MyFileManager";

	private MyAdapter myAdapter;
	
	private List<String> items = null;
	
	private List<String> paths = null;
	
	private String rootPath = "/";
	
	private TextView mPath;
	
	private HashSet<String> selectedPaths = new HashSet<String>();
	
	/**
	 * Set only by the OK, cancel and back-at-root exits; while it is false, finish() navigates up
	 * instead of closing.
	 */
	private boolean mCanFinish = false;
	
	private boolean mSelectOne = false;
	
	private boolean mSelectFile = false;

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.fileselect);
		mPath = (TextView) findViewById(R.id.mPath);
		Bundle bundle = this.getIntent().getExtras();     
		String[] spaths = bundle.getStringArray("SelectedPaths");
		if(spaths!=null){
			// Preselected paths from the caller, so earlier choices start out selected.
			selectedPaths.addAll(Arrays.asList(spaths));
		}
		mSelectOne = bundle.getBoolean("SelectOne", false);
		mSelectFile = bundle.getBoolean("SelectFile", false);
		String latestPath = bundle.getString("LatestPath");

		Button buttonConfirm = (Button) findViewById(R.id.btn_ok);
		buttonConfirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if(selectedPaths.size()>0){
					
					// The result is written into the launching intent itself, which is then
					// returned.
					getIntent().putExtra("SelectedPaths", selectedPaths.toArray(new String[0]));
					
					setResult(RESULT_OK, getIntent());
					mCanFinish = true;
					finish();
				}else{
					
					Toast.makeText(MyFileManager.this, MyFileManager.this.getResources().getString(R.string.text_no_dir_selected), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		if(mSelectFile){
			buttonConfirm.setVisibility(View.GONE);
		}

		ImageButton buttonCancel = (ImageButton) findViewById(R.id.btn_load_back);
		buttonCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				mCanFinish = true;
				finish();
			}
		});
		
		// Opens at LatestPath when it is non-empty; otherwise it opens at "/".
		if(latestPath!=null&&latestPath.length()>0){
			getFileDir(latestPath);
		}else{
			getFileDir(rootPath);	
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:{
			Log.d(TAG, "KEYCODE_BACK");
			// "b1" leads the list only below root, and paths.get(1) is the parent entry. For
			// example, at /sdcard/Download, back loads /sdcard; at root it closes.
			if(items.size()>0 && items.get(0).equals("b1")){
				getFileDir(paths.get(1));
				ret = true;
			}
			else{
				mCanFinish = true;
				finish();
				ret = true;
			}
			break;
		}		
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}


	private void getFileDir(String filePath) {

		mPath.setText(filePath);

		// The same two lists are cleared and refilled, so positions in items and paths always
		// refer to the same entry.
		if(items == null){
			items = new ArrayList<String>();
		}else{
			items.clear();
		}
		if(paths == null){
			paths = new ArrayList<String>();
		}else{
			paths.clear();
		}

		File f = new File(filePath);
		File[] files = f.listFiles();

		if (!filePath.equals(rootPath)) {
			// Two marker rows: index 0 goes to root and index 1 goes to the parent, for example
			// "/" for /sdcard.
			items.add("b1");
			paths.add(rootPath);
			items.add("b2");
			paths.add(f.getParent());
		}

		// listFiles returns null for an unreadable path or a non-directory, which leaves only the
		// marker rows.
		if (files != null) {
			
			for (int i = 0; i < files.length; i++) {
				
				File file = files[i];
				
				if (file.isDirectory()) {
					if (file.canRead()) {
						items.add(file.getName());
						paths.add(file.getPath());
					}
				}
				// Files are listed only in file mode, and only when they are readable and
				// UserData.getFileIcon returns a non-null value for them.
				if(mSelectFile){
					if(file.isFile()){
						if(file.canRead() && UserData.getFileIcon(file.getPath())!=null){
							items.add(file.getName());
							paths.add(file.getPath());
						}
					}
				}
			}
		}

		if(myAdapter == null){
			myAdapter = new MyAdapter(this, items, paths, selectedPaths, mSelectOne, mSelectFile);
			setListAdapter(myAdapter);
		}else{
			myAdapter.setData(items, paths);
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The position indexes paths directly, marker rows included, so clicking "b1" opens root.
		File file = new File(paths.get(position));
		
		Log.d(TAG, file.getAbsolutePath());

		if (file.isDirectory()) {
			if(mSelectFile){
				// Remembers the last browsed directory for file mode.
				UserData.mLatestPath = file.getPath();
			}
			getFileDir(paths.get(position));
		}else{
			if(mSelectFile){
				Intent data = this.getIntent();
				data.putExtra("PathName", file.getPath());
				this.setResult(Activity.RESULT_OK, data);
				// Calls super.finish() to skip the overridden finish, which would otherwise
				// navigate instead of closing.
				super.finish();
			}
		}
		
	}
	
	@Override
	public void finish() {
		Log.d(TAG, "finish");
		// When neither condition holds, it loads paths.get(1), the parent entry, so the activity
		// stays open one level up.
		if(mCanFinish || mPath.getText().equals(rootPath)){
			super.finish();
		}else{
			getFileDir(paths.get(1));
		}
	}
}
