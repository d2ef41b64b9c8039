/*
 * A plain holder pairing a file id with a type id. Both fields are public and also reachable
 * through the getters and setters, and the no-argument constructor leaves both null.
 */
package com.drarorel.android.agencylibrary.base.mybook;

public class CurrentOpenCaj {
    public String mFileid;
    public String mTypeid;

    public CurrentOpenCaj() {
    }

    public CurrentOpenCaj(String fileid, String typeid) {
        this.mFileid = fileid;
        this.mTypeid = typeid;
    }

    public void setFileid(String fileid) {
        this.mFileid = fileid;
    }

    public void setTypeid(String typeid) {
        this.mTypeid = typeid;
    }

    public String getFileid() {
        return this.mFileid;
    }

    public String getTypeid() {
        return this.mTypeid;
    }
}
