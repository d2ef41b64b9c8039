/*
 * Backs a ListView of file-system rows built from two parallel lists, where items holds each row's
 * label marker and paths the matching file path at the same index. getView turns each position
 * into a navigation row, a plain file row with an icon from UserData, or a checkable folder row.
 * Ticking a checkbox edits the caller's selectedPaths set in place through checked_listener, which
 * finds the row from the position stored in the checkbox tag. In select-one mode the set holds at
 * most one path. setData swaps both lists and refreshes the list.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.data.UserData;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class MyAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> items;
	private List<String> paths;
	/**
	 * Icons are static, so they are decoded once and shared by every adapter instance.
	 */
	private static Bitmap mRootIcon = null;
	private static Bitmap mUpIcon;
	private static Bitmap mFolderIcon;
	private boolean mSelectOne;
	private boolean mSelectFile;
	/**
	 * Held by reference from the caller, so the listener's additions and removals are seen
	 * directly in the caller's set.
	 */
	private HashSet<String> selectedPaths;
	Context context;
	/**
	 * The checkbox ticked last in select-one mode, which is unticked when another box is ticked.
	 */
	private CheckBox lastCheckView;
	public MyAdapter(Context context, List<String> it, List<String> pa, HashSet<String> selectedPaths, boolean selectone, boolean selectfile)
	{
		mInflater = LayoutInflater.from(context);
		this.context = context;

		items = it;
		paths = pa;
		mSelectOne = selectone;
		mSelectFile = selectfile;
		this.selectedPaths = selectedPaths;
		// Only mRootIcon is checked because all three icons are always set together.
		if (mRootIcon == null) {
			mRootIcon = 
				BitmapFactory.decodeResource(context.getResources(), R.drawable.folderh_32);
			mUpIcon = 
				BitmapFactory.decodeResource(context.getResources(), R.drawable.folderb_32);
			mFolderIcon = 
				BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_32);
		}
	}
	
	/**
	 * Both lists must be the same length and index-aligned, because getCount uses items while rows
	 * read paths at the same position.
	 */
	public void setData(List<String> it, List<String> pa) {
		items = it;
		paths = pa;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	CompoundButton.OnCheckedChangeListener checked_listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The tag is the row position set in getView, so paths.get(n) gives that row's file.
			Integer n = (Integer) buttonView.getTag();
			File f = new File(paths.get(n));
			if (isChecked) {
				if (mSelectOne) {
					if (lastCheckView != null) {
						lastCheckView.setChecked(false);
					}
					// Clearing before adding leaves exactly one path in select-one mode.
					selectedPaths.clear();
					selectedPaths.add(f.getPath());
					lastCheckView = (CheckBox)buttonView;
				} else {
					selectedPaths.add(f.getPath());
				}
			}
			else
				selectedPaths.remove(f.getPath());
		}
	};
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_row, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(com.drarorel.android.cajreader.R.id.text);
			holder.icon = (ImageView) convertView.findViewById(com.drarorel.android.cajreader.R.id.icon);
			holder.check = (CheckBox) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		File f = new File(paths.get(position));
		// Items equal to "b1" and "b2" are navigation rows with a resource label and no checkbox,
		// though their paths entry is still read into f above.
		if (items.get(position).equals("b1")) {
			holder.text.setText(context.getResources().getString(R.string.text_return_to_root));
			holder.icon.setImageBitmap(mRootIcon);
			holder.check.setVisibility(View.GONE);
		} else if (items.get(position).equals("b2")) {
			holder.text.setText(context.getResources().getString(R.string.text_return_to_up));
			holder.icon.setImageBitmap(mUpIcon);
			holder.check.setVisibility(View.GONE);
		} else if (mSelectFile) {
			holder.check.setVisibility(View.GONE);
			holder.text.setText(f.getName());
			holder.check.setTag(position);
			Bitmap bitmap = UserData.getFileIcon(paths.get(position));
			if (bitmap !=null)
		        holder.icon.setImageBitmap(bitmap);
		    else
		    	holder.icon.setImageBitmap(mFolderIcon);
		} else {
			holder.check.setVisibility(View.VISIBLE);
			// The listener is attached before the setChecked calls below, so those calls run it
			// too and update selectedPaths. The checked state is set on every bind because the row
			// view may be recycled from another position.
			holder.check.setOnCheckedChangeListener(checked_listener);
			holder.text.setText(f.getName());
			holder.icon.setImageBitmap(mFolderIcon);
	        holder.check.setTag(position);
	        if (selectedPaths.contains(f.getPath()))
	        	holder.check.setChecked(true);
	        else holder.check.setChecked(false);
	        // The documents directory row is forced checked and disabled so it cannot be unticked,
	        // and through the listener this also adds its path to selectedPaths.
	        if (f.getPath().equals(UserData.getDocumentsDir()))
	        {
	        	holder.check.setEnabled(false);
	        	holder.check.setChecked(true);
	        }
	        else
	        	holder.check.setEnabled(true);
		}
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		TextView text;
		ImageView icon;
		CheckBox check;
	}

}
