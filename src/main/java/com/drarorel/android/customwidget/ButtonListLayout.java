/*
 * TableLayout built from XML attributes; its constructor passes them to TableLayout, then runs
 * init, which has an empty body.
 */
package com.drarorel.android.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

import java.util.List;

public class ButtonListLayout extends TableLayout {

    private List<String> mInfoList;

    public ButtonListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }


}
