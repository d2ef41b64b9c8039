package com.drarorel.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drarorel.android.cajreader.utils.GeneralUtil;
import com.drarorel.android.data.server.MyCnkiAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The library's book classes (bookclass.plist): the default tree, add, rename, remove, saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class BookClassRootTest {
	private static List<String> names(BookClassObject c) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < c.size(); i++) {
			l.add(c.get(i).getName() + "|" + c.get(i).getClassUid() + "|" + names(c.get(i)));
		}
		return l;
	}

	@Test
	public void classTreeEditedSavedAndReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		UserData.init(context);
		// what UserData.initial does for the class tree (the rest of it needs the main screen)
		UserData.mAccount = new MyCnkiAccount();
		BookClassRoot root = new BookClassRoot();
		UserData.readBookClass(root);
		// no saved classes: the four defaults
		assertEquals(4, root.size());
		assertTrue(root.get(0).isAll());
		assertTrue(root.get(1).isUnclassified());
		assertEquals("期刊", root.get(2).getName());

		// add as the class list does: "新建分类 N", the first N no class uses
		BookClassObject added = BookClassObject.newInstance(context, root);
		root.addChild(added);
		root.setModified(true);
		BookClassObject next = BookClassObject.newInstance(context, root);
		assertEquals("新建分类 0", added.getName());
		assertEquals("新建分类 1", next.getName());
		added.addChild(next);
		assertEquals(added.getClassUid() + ":" + next.getClassOwnUid(), next.getClassUid());
		assertTrue(next.isClassByUid(next.getClassUid()));
		assertFalse(added.isClassByUid(root.get(2).getClassUid()));
		assertEquals(GeneralUtil.FormatParse(root.getUpdateTime()).getTime(), System.currentTimeMillis(), 2000);

		// rename: no two siblings share a name; keeping its own name is allowed
		assertFalse(root.setName("期刊", 4));
		assertTrue(root.setName("新建分类 0", 4));
		assertTrue(root.setName("蔬菜 & <果树>", 4));
		assertTrue(root.isRepeated("蔬菜 & <果树>"));
		root.remove(3);
		root.remove(9);
		root.setUpdateTime(1700000000000L);
		root.setSyncTime(1690000000000L);
		UserData.saveBookClass(root);

		BookClassRoot back = new BookClassRoot();
		UserData.readBookClass(back);
		UserData.readBookClass(back);
		assertEquals(names(root), names(back));
		assertEquals(4, back.size());
		assertEquals(1700000000000L, back.getUpdateTimeLong());
		assertEquals(1690000000000L, back.getSyncTimeLong());
	}
}
