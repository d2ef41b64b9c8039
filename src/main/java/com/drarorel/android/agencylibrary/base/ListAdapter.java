/*
 * Serves as a base for list adapters that keep the full data in mAllBooks and expose a filtered
 * list in books, which search replaces before notifying the view. Subclasses must implement clear
 * along with BaseAdapter's abstract methods.
 */
package com.drarorel.android.agencylibrary.base;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 列表适配器基类
 *
 */
public abstract class ListAdapter extends BaseAdapter {
    public LayoutInflater mInflater;
    public List<Map<String, Object>> mAllBooks;
    public boolean editing = false;
    public List<Map<String, Object>> books;

    /**
     * @param text :搜索对象
     */
    public void search(String text) {
        // text must not be null. An empty string makes books the very same list as mAllBooks, not
        // a copy, so later changes to one show in the other.
        if (text.isEmpty()) {
            books = mAllBooks;
        } else {
            // A non-empty search builds a new list; for example, text "ja" keeps a map whose Name
            // is "Java".
            books = new ArrayList<Map<String, Object>>();
            int count = mAllBooks.size();
            for (int i = 0; i < count; ++i) {
                Map<String, Object> map = mAllBooks.get(i);
                Object name = map.get("Name");
                if (name != null) {
                    String nameText = name.toString();
                    // Only entries with a non-null Name can match, by substring, ignoring case.
                    // Results keep the order of mAllBooks.
                    if (nameText.toLowerCase().indexOf(text.toLowerCase()) >= 0) {
                        books.add(map);
                    }
                }
            }
        }
        // Both branches notify, so the view redraws from whichever list books now holds.
        notifyDataSetChanged();
    }

    /**
     * 清空
     */
    public abstract void clear();
}
