/*
 * Extends the class tree with a root that tracks a modified flag and update and sync times as
 * strings and as millisecond values. setName keeps direct children's names unique and marks the
 * root modified. save and load exchange the top-level children as item elements, and load also
 * reads the millisecond times from attributes.
 */
package com.drarorel.android.data;

import com.drarorel.android.util.GeneralUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class BookClassRoot extends BookClassObject {
	private String updateTime;
	private String syncTime;
	private long mUpdateTime = 0;
	private long mSyncTime = 0;
	boolean changed;
	
	public void setModified(boolean modified) {
		changed = modified;
		// The millisecond update time is left unchanged here.
		if (changed) {
			updateTime = GeneralUtil.getTodayString();
		} else {
			updateTime = null;
		}
	}

	public boolean isChanged() {
		return changed;
	}
	
	public void setSyncTime(String time) {
		syncTime = time;
	}
	
	public boolean isRepeated(String name) {
	    for (BookClassObject c: childs) {
	        if (c.getName().equals(name)) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public boolean setName(String name, int index) {
	    BookClassObject bookClass =  childs.get(index);
	    // Renaming a child to its own name succeeds and still marks the root modified.
	    for (BookClassObject c: childs) {
	        if (c != bookClass && c.getName().equals(name)) {
	            return false;
	        }
	    }
	    bookClass.setName(name);
	    setModified(true);
	    return true;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public String getSyncTime() {
		return syncTime;
	}
	
	public long getUpdateTimeLong() {
		return mUpdateTime;
	}
	
	public long getSyncTimeLong() {
		return mSyncTime;
	}
	
	public void setUpdateTime(long time) {
		mUpdateTime = time;
		//format: 2015-01-27 14:02:38
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	    // 0 formats as the epoch in the default time zone.
	    updateTime = sdf.format(time); 
	}
	
	public void setSyncTime(long time) {
		mSyncTime = time;
	}

	public void save(XmlSerializer serializer) {
		try {
			// The root's title, id and time attributes are not written.
			if (childs != null) {
				for (int i = 0; i < childs.size(); i++) {
					serializer.startTag("", "item");
					childs.get(i).saveItem(serializer);
					serializer.endTag("", "item");
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	} 
	
	@Override
	public void clear() {
		// The string times keep their values.
		mSyncTime = 0;
		mUpdateTime = 0;
		super.clear();
	}
	
	public void load(Node node) {
		// Replaces the previous tree rather than merging into it.
		childs = null;
		Element ele = (Element)node;
		// A missing attribute reads as an empty string, hence the isEmpty checks; a non-numeric
		// value throws NumberFormatException.
		String tmp = ele.getAttribute(UPDATE_TEXT);
		if (!tmp.isEmpty()) {
			mUpdateTime = Long.valueOf(tmp);
		}
		tmp = ele.getAttribute(SYNC_TEXT);
		if (!tmp.isEmpty()) {
			mSyncTime = Long.valueOf(tmp);
		}
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node temp = nodeList.item(i);
			if (temp.getNodeName().equals("item")) {
				BookClassObject t = new BookClassObject();
				t.loadItem(temp);
				addChild(t);
			}
		}
	}
	
	public static final String UPDATE_TEXT = "updatetime";
	public static final String SYNC_TEXT = "synctime";
}
