/*
 * Links the common-books database to the current account's user name; setDB and setAccount must be
 * called before insert or delete. Delete removes the file from disk only when the database call
 * returns true.
 */
package com.drarorel.android.data;

import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.sqlite.CommonBooksDB;

import java.io.File;

public class CommonBooks {

	private CommonBooksDB mDB;
	private MyCnkiAccount mAccount;
	
	public void setDB(CommonBooksDB db) {
		mDB = db;
	}
	
	public void setAccount(MyCnkiAccount account) {
		mAccount = account;
	}
	
	public boolean insert(String path) {
		return mDB.insert(path, mAccount.getUserName());
	}
	
	public void delete(String path) {
		boolean del = mDB.delete(path, mAccount.getUserName());
		if(!del)
			return;
		
		File book = new File(path);
		if(book.canWrite()) {
			book.delete();
		}
	}
	
	/**
	 * Also deletes the direct entries of notesDir, then the directory itself; File.delete fails on
	 * non-empty subdirectories, leaving them and the directory in place.
	 */
	public void delete(String path, String notesDir) {
		boolean del = mDB.delete(path, mAccount.getUserName());
		if(!del)
			return;
		
		File book = new File(path);
		if(book.canWrite()) {
			book.delete();
		}
		
		if(notesDir != null) {
			File notes = new File(notesDir);
			if (notes.canWrite()) {
				File[] files = notes.listFiles();
				if (files != null) {
					for (File f : files)
						f.delete();
				}
				notes.delete();
			}
		}
	}
}
