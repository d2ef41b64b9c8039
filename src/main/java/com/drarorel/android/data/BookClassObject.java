/*
 * Models a tree of book classes, each with a name, an id and ordered children that link back to
 * their parent through addChild. getClassUid follows those parent links upward to build a
 * colon-joined path id. saveItem and loadItem exchange the tree as nested item elements, recursing
 * in child order, and newInstance makes a class whose name is unused in a given tree and whose id
 * is random hex.
 */
package com.drarorel.android.data;

import android.content.Context;

import com.drarorel.android.agencylibrary.R;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class BookClassObject {

	public boolean checked = false;
	BookClassObject parent;
	/**
	 * Created by the first addChild; while null, size, indexOf and clear treat the node as
	 * childless, but get needs at least one child added.
	 */
	protected List<BookClassObject> childs = null;
	public BookClassObject() {
	    
	}
	public BookClassObject(String id, String title) {
		uid = id;
		name = title;
	}
	
	public void clear() {
        if (childs != null) {
            childs.clear();
        }
	}

	/**
	 * True when the given id begins with this node's path id, so a node with path 'a:b' matches
	 * both 'a:b' and 'a:b:c'.
	 */
	public boolean isClassByUid(String uid) {
		String classId = getClassUid();
		if (classId == null)
			return false;
		if (uid.length() < classId.length())
			return false;
		return uid.startsWith(classId);
	}

	/**
	 * Stops at the first ancestor with a null id, so a child 'b' under 'a' under an id-less root
	 * yields 'a:b'.
	 */
	public String getClassUid() {
		return parent != null && parent.getUid() != null ? parent
				.getClassUid() + ":" + uid : uid;
	}

    public String getClassOwnUid() {
        return uid;
    }
	
	public void addChild(BookClassObject bookclass) {
		if (childs == null)
			childs = new ArrayList<BookClassObject>();
		bookclass.setParent(this);
		childs.add(bookclass);
	}

	public int size() {
		return childs == null ? 0 : childs.size();
	}

	public void remove(int position) {
		if (childs != null && childs.size() > position) {
			childs.remove(position);
		}
	}

	public int indexOf(BookClassObject bookclass) {
		return childs != null ? childs.indexOf(bookclass) : -1;
	}

	public boolean isUnclassified() {
		return uid != null && uid.equals("0") ? true : false;
	}
	
	public boolean isAll() {
		return uid != null && uid.equals("-1") ? true : false;
	}

	public BookClassObject get(int childPosition) {
		return childs.get(childPosition);
	}

	public String getName() {
		return name;
	}

	public void setName(String title) {
		name = title;
	}

	public String getUid() {
		return uid;
	}

	public void setParent(BookClassObject parent) {
		this.parent = parent;
	}

	public static BookClassObject newInstance(Context context, BookClassObject root) {
		BookClassObject child = new BookClassObject();
		String caption = context.getResources().getString(R.string.text_new_class);
		int i = 0;
		// Tries caption 0, caption 1 and so on until no node anywhere under root has that name;
		// the new class is not added to root.
		do {
			child.name = caption + ' ' + i;
			i++;
		} while (root.getClassWithName(child.name) != null);
		child.uid = randomString(16);
		return child;
	}

	/**
	 * Depth-first search, checking this node before its children in list order; returns the first
	 * match or null.
	 */
	public BookClassObject getClassWithName(String name) {
		BookClassObject foundClass = null;
		if (this.name != null && this.name.equals(name))
			return this;
		if (childs != null) {
			for (int i = 0; i < childs.size(); i++) {
				foundClass = childs.get(i).getClassWithName(name);
				if (foundClass != null)
					return foundClass;
			}
		}
		return foundClass;
	}

	// <item><title>ENG</title><id>fik0TXb2P6T0sMU/</id><item><title>China</title></item></item>
	public void saveItem(XmlSerializer serializer) {
		try {
			// Writes this node's title and id plus one item element per child, so the caller must
			// wrap this node in its own item tag; a serializer error is printed and leaves the
			// output partial.
			serializer.startTag("", "title");
			serializer.text(name);
			serializer.endTag("", "title");
			serializer.startTag("", "id");
			serializer.text(uid);
			serializer.endTag("", "id");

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

	// <item><title>ENG</title><id>fik0TXb2P6T0sMU/</id><item><title>China</title></item></item>
	public void loadItem(Node node) {
		// Appends to any children already present; each nested item becomes a fresh node, filled
		// before addChild links it.
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node temp = nodeList.item(i);
			if (temp.getNodeName().equals("item")) {
				BookClassObject t = new BookClassObject();
				t.loadItem(temp);
				addChild(t);
			} else if (temp.getNodeName().equals("title")) {
				name = temp.getTextContent();
			} else if (temp.getNodeName().equals("id")) {
				uid = temp.getTextContent();
			}
		}
	}

	public static String randomString(int bytelength) {
		// Each byte becomes two hex digits, so odd lengths round down: 15 gives 14 characters.
		// Returns null if SHA1PRNG is unavailable.
		byte[] bitData = new byte[bytelength / 2];
		String bitString = null;
		try {
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.nextBytes(bitData);
			StringBuilder sb = new StringBuilder();
			// 转换16进制表示
			for (int i = 0; i < bytelength / 2; i++) {
				sb.append(String.format("%02x", bitData[i]));
			}
			bitString = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return bitString;
	}
	private String name;
	private String uid;
}
