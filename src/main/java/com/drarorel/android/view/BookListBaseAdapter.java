package com.drarorel.android.view;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BookListBaseAdapter extends BaseAdapter {
	
	public List<Map<String, Object>> books;
	public boolean editing = false;
	public LayoutInflater mInflater;

	public List<Map<String, Object>> mAllBooks;
	
    /**
     * Filters mAllBooks by substring of Name, ignoring case. An empty query restores the full
     * list, and rows without a Name never match.
     */
    public void search(String str){
    	if(str.isEmpty()) {
    		books = mAllBooks;
    	} else {
	    	books = new ArrayList<Map<String, Object>>();
	    	int n = mAllBooks.size();
	    	for(int i=0; i<n; i++){
	    		Map<String, Object> book = mAllBooks.get(i);
	    		Object obj = book.get("Name");
	    		if (obj != null) {
		    		String strName = obj.toString();    		
		    		if(strName.toLowerCase().indexOf(str.toLowerCase()) >= 0) {
		    			books.add(book);
		    		}
	    		}
	    	}

    	}
    	notifyDataSetChanged();
    }
    
    public abstract void clear();
}
