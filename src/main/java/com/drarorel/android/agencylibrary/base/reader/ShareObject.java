/*
 * Holds what a share action needs from a book item map: the display name, the file path and
 * whether the file can be shared. setShareFile fills these fields from the item, and the getters
 * read them afterward.
 */
package com.drarorel.android.agencylibrary.base.reader;

import android.text.TextUtils;

import com.drarorel.android.data.BooksManager;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public class ShareObject implements Serializable {
    private String mPath;
    private String mName;

    private boolean mCanShareFile;

    public boolean canShare() {
        return false;
    }

    /**
     * The file counts as shareable only when the download is complete, the path is non-empty and a
     * file exists there. mPath is set whenever that file exists, even for an unfinished download;
     * otherwise it keeps its earlier value. A missing "Name" entry gives an empty name.
     */
    public void setShareFile(Map<String, Object> item) {
        boolean isdownloadcomplete = BooksManager.isDownloadComplete(item);
        Object titleObject = item.get("Name");
        if (titleObject != null) {
            mName = titleObject.toString();
        } else {
            mName = "";
        }
        if (!isdownloadcomplete) {
            mCanShareFile = false;
        }

        String path = BooksManager.getPath(item);
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (!f.exists()) {
                mCanShareFile = false;
            } else {
                mPath = path;
                mCanShareFile = isdownloadcomplete;
            }
        } else {
            mCanShareFile = false;
        }
    }

    public boolean canShareFile() {
        return mCanShareFile;
    }

    public String getPath() {
        return mPath;
    }

    public String getFileName() {
        return mName;
    }
}
