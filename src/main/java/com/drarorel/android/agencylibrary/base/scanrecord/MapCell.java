/*
 * Pairs a history bean with its record type; Scanrecord stores one of these under each time key.
 */
package com.drarorel.android.agencylibrary.base.scanrecord;

import com.drarorel.android.agencylibrary.home.bean.ParentBean;

public class MapCell {
    public ParentBean first;
    public Scanrecord.TYPE second;

    public MapCell(ParentBean first, Scanrecord.TYPE second) {
        this.first = first;
        this.second = second;
    }
}
