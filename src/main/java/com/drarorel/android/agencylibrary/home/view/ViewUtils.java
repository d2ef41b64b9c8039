package com.drarorel.android.agencylibrary.home.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.DimenUtils;

/**
 * View size helpers. Sizes are given in dp and scaled by the screen density.
 */
public class ViewUtils {

    public static int dip2px(Context context, float dpValue) {
        return DimenUtils.dip2px(context, dpValue);
    }

    /**
     * A size to pixels for this screen, the same scaling as dip2px.
     */
    public static int scale(Context context, float value) {
        return dip2px(context, value);
    }

    /**
     * Sets the text size, scaled like scale().
     */
    public static void setTextSize(TextView textView, float size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(textView.getContext(), size));
    }
}
