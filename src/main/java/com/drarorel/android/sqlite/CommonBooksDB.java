/*
 * Stores which user ids share each file path, plus named visibility settings, in a SQLite database
 * opened through SQLiteOpenHelper. Each path has one FileManager row whose info column holds user
 * ids, each followed by a slash. The public insert(path, uid) and delete(path, uid) read that row
 * with query(path), edit the id list in memory with isInfoContain or deleteName, then write it
 * back through the private insert, update or delete helpers. Each helper runs one statement in its
 * own transaction. The Configure table maps a name to an integer visible flag through
 * queryConfigure and saveUserConfig. All methods share the single writable handle that the
 * constructor opens.
 */
package com.drarorel.android.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarorel.android.data.CommonBook;

import java.util.ArrayList;
import java.util.List;

public class CommonBooksDB extends SQLiteOpenHelper {

    public final static String TABLE_NAME = "FileManager";
    public final static String CONFIGURE_TABLE_NAME = "Configure";

    /**
     * The writable handle, opened once in the constructor and used by every query and write below.
     */
    private SQLiteDatabase mDB;
    private String mDBName;
    private int mDBVersion;

    public CommonBooksDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mDBName = name;
        mDBVersion = version;
        // Opening the database here runs onCreate when the file is new, so both tables exist
        // before any method call.
        mDB = getWritableDatabase();

        // This runs on every construction, because onCreate runs only when the database file is
        // first created and onUpgrade does nothing; an existing file therefore still gets the
        // Configure table.
        mDB.execSQL("CREATE TABLE IF NOT EXISTS " + CONFIGURE_TABLE_NAME
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, visible INTEGER)");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here (_id, path, UserNum, info) is the order the positional INSERT in
        // insert(CommonBook) depends on.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(_id"
            + " INTEGER PRIMARY KEY AUTOINCREMENT, path VARCHAR, UserNum INTEGER, info TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + CONFIGURE_TABLE_NAME
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, visible INTEGER)");
    }

    /**
     * Left empty, so raising the version passed to the constructor leaves existing tables and rows
     * as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getSqliteDB() {
        return mDB;
    }

    /**
     * Returns every FileManager row with exactly this path, or an empty list when none match;
     * callers use only the first element.
     */
    public List<CommonBook> query(String path) {
        ArrayList<CommonBook> books = new ArrayList<CommonBook>();

        Cursor c = mDB.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE path = ?",
            new String[] { path });

        while (c.moveToNext()) {
            CommonBook book = new CommonBook();
            // Columns are looked up by name, so the mapping does not depend on SELECT * column
            // order.
            book.id = c.getInt(c.getColumnIndex("_id"));
            book.mPath = c.getString(c.getColumnIndex("path"));
            book.mUserNum = c.getInt(c.getColumnIndex("UserNum"));
            book.mInfo = c.getString(c.getColumnIndex("info"));
            books.add(book);
        }
        c.close();
        return books;
    }

    /**
     * Deletes every row of the named table but keeps the table and its schema.
     */
    public void dropTable(String table) {
        mDB.delete(table, null, null);
    }

    public List<CommonBook> query() {
        ArrayList<CommonBook> books = new ArrayList<CommonBook>();

        Cursor c = mDB.rawQuery("SELECT * FROM " + TABLE_NAME, null);

        while (c.moveToNext()) {
            CommonBook book = new CommonBook();
            book.id = c.getInt(c.getColumnIndex("_id"));
            book.mPath = c.getString(c.getColumnIndex("path"));
            book.mUserNum = c.getInt(c.getColumnIndex("UserNum"));
            book.mInfo = c.getString(c.getColumnIndex("info"));
            books.add(book);
        }
        c.close();
        return books;
    }

    /**
     * Adds uid to the path's id list, creating the row if needed. For example, an existing info of
     * "a/" with uid "b" becomes "a/b/". Returns false when the uid is already listed, because no
     * write happens.
     */
    public boolean insert(String path, String uid) {
        boolean update = false;
        List<CommonBook> books = query(path);
        if (books.size() > 0) {
            CommonBook book = books.get(0);
            if (!isInfoContain(uid, book.mInfo)) {
                // The trailing slash keeps the list in the same "id/" form that isInfoContain and
                // deleteName split on.
                book.mInfo += uid + "/";
                book.mUserNum = 0;
                update = update(book);
            }
        } else {
            // First user of a path: UserNum starts at 1 and info is "uid/".
            CommonBook book = new CommonBook();
            book.mPath = path;
            book.mUserNum = 1;
            book.mInfo = uid + "/";
            update = insert(book);
        }
        return update;
    }

    /**
     * Removes uid from the path's id list. If the list becomes empty, the whole row is deleted and
     * the method returns true. When other ids remain, the row is rewritten but the result stays
     * false.
     */
    public boolean delete(String path, String uid) {
        boolean update = false;
        List<CommonBook> books = query(path);
        if (books.size() > 0) {
            CommonBook book = books.get(0);
            if (deleteName(uid, book)) {
                // deleteName has already replaced mInfo with the remaining ids, so removing the
                // only id leaves "".
                if (book.mInfo.isEmpty()) {
                    delete(path);
                    update = true;
                } else {
                    update(book);
                }
            }
        }
        return update;
    }

    /**
     * Deletes every row with this path inside a transaction; returns false if SQLite throws.
     */
    private boolean delete(String path) {
        mDB.beginTransaction();
        try {
            mDB.execSQL("delete from " + TABLE_NAME + " where path = ?", new Object[] { path });
            mDB.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } finally {
            mDB.endTransaction();
        }
        return true;
    }

    private boolean insert(CommonBook book) {
        mDB.beginTransaction();
        try {
            // null for _id lets AUTOINCREMENT assign it, and the three values fill path, UserNum
            // and info in table order.
            mDB.execSQL("INSERT INTO " + TABLE_NAME + " VALUES(null, ?, ?, ?)", new Object[] {
                book.mPath, book.mUserNum, book.mInfo });
            mDB.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } finally {
            mDB.endTransaction();
        }
        return true;
    }

    private boolean update(CommonBook book) {
        mDB.beginTransaction();
        try {
            // Rows are matched by _id, so the book must come from a query to carry a real id.
            mDB.execSQL("Update " + TABLE_NAME + " set path = ?, UserNum = ?, info = ?"
                + " where _id = ?", new Object[] { book.mPath, book.mUserNum, book.mInfo, book.id });
            mDB.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return true;
        } finally {
            mDB.endTransaction();
        }
        return true;
    }

    /**
     * Exact match against the slash-split list. For example, "ab/c/" does not contain "a" but does
     * contain "c". A null info counts as not containing the id.
     */
    private boolean isInfoContain(String uid, String info) {
        if (info != null) {
            String[] infos = info.split("/");
            for (String s : infos) {
                if (s.equals(uid)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the list without uid and stores it back into book.mInfo. Returns whether uid was
     * found. For example, "a/b/" minus "a" becomes "b/". A null info is left untouched and returns
     * false.
     */
    private boolean deleteName(String uid, CommonBook book) {
        if (book.mInfo == null) {
            return false;
        }
        String[] infos = book.mInfo.split("/");
        String temp = "";
        boolean done = false;

        for (String s : infos) {
            if (s.equals(uid)) {
                done = true;
            } else {
                temp += s + "/";
            }
        }

        book.mInfo = temp;
        return done;
    }

    /**
     * Returns the visible value of the first row with this name, or -1 when no row matches or an
     * IllegalArgumentException is raised.
     */
    public int queryConfigure(String name) {
        try {
            Cursor c = mDB.rawQuery("SELECT * FROM " + CONFIGURE_TABLE_NAME + " WHERE name = ?",
                new String[] { name });

            Integer visible;

            while (c.moveToNext()) {
                visible = c.getInt(c.getColumnIndex("visible"));
                if (visible != null) {
                    c.close();
                    return visible;
                }
            }
            c.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Updates the rows for name when the count is positive, otherwise inserts one. A count of -1
     * from a failed count query therefore leads to an insert.
     */
    public boolean saveUserConfig(String name, int vis) {
        boolean ret = false;
        try {
            int ra = queryConfigCount(name);
            if (ra > 0) {
                ret = updateConfig(name, vis);
            } else {
                ret = insertUserConfig(name, vis);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private boolean insertUserConfig(String name, int visible) {
        mDB.beginTransaction();
        try {
            mDB.execSQL("INSERT INTO " + CONFIGURE_TABLE_NAME + " VALUES(null, ?, ?)", new Object[] {
                name, visible });
            mDB.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } finally {
            mDB.endTransaction();
        }
        return true;
    }

    /**
     * Sets visible on every row with this name, not just one.
     */
    private boolean updateConfig(String name, int visible) {
        mDB.beginTransaction();
        try {
            mDB.execSQL("Update " + CONFIGURE_TABLE_NAME + " set visible = ? where name = ?",
                new Object[] { visible, name });
            mDB.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } finally {
            mDB.endTransaction();
        }
        return true;
    }

    /**
     * Uses count(*) so the answer needs no row mapping. Returns -1 if the cursor has no row or an
     * IllegalArgumentException occurs.
     */
    private int queryConfigCount(String name) {
        try {
            Cursor c = mDB.rawQuery("SELECT count(*) FROM " + CONFIGURE_TABLE_NAME
                + " WHERE name = ?", new String[] { name });
            if (c.moveToFirst()) {
                long count = c.getLong(0);
                c.close();
                return (int) count;
            }
            c.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads each row whose UserNum is 1 into CommonBook objects held only in a local list, then
     * closes the cursor.
     */
    public void test() {
        ArrayList<CommonBook> books = new ArrayList<CommonBook>();

        Cursor c = mDB.rawQuery("SELECT * FROM " + TABLE_NAME + " where UserNum = ?",
            new String[] { "1" });

        c.getCount();

        while (c.moveToNext()) {
            CommonBook book = new CommonBook();
            book.id = c.getInt(c.getColumnIndex("_id"));
            book.mPath = c.getString(c.getColumnIndex("path"));
            book.mUserNum = c.getInt(c.getColumnIndex("UserNum"));
            book.mInfo = c.getString(c.getColumnIndex("info"));
            books.add(book);
        }
        c.close();
    }
}
