/*
 * Table of search-condition rows, one inflated row per entry of a
 * CnkiServerDataSearchConditionSet. initial stores the set, clears the table and calls addToLast
 * until it reports no more data. addToLast uses the current row count as its index, so row n shows
 * condition n. Each row's property spinner shows its own condition, and its relation spinner shows
 * the relation of the next condition.
 */
package com.drarorel.android.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.data.server.CnkiServerDataSearchCondition;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;
import com.drarorel.android.view.MySpinner;

import java.util.List;

public class ListLayout extends TableLayout {

    /**
     * MODE_MODIFY also fills each row's text field with the stored value; any other mode leaves
     * the field as inflated.
     */
    public final static int MODE_ADD = 0;
    public final static int MODE_MODIFY = 1;

    private Context mContext;
    private int mConvertViewId;
    private int mode = MODE_ADD;

    private CnkiServerDataSearchConditionSet mSearchConditions;

    private List<CnkiServerDataSearchCondition> mConditionData;

    public ListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mConvertViewId = (R.layout.search_condition_list);
    }

    public void initial(CnkiServerDataSearchConditionSet data, int modify) {
        mSearchConditions = data;
        mConditionData = mSearchConditions.getSearchConditionData();

        mode = modify;
        removeAllViews();
        // The empty body is intended: addToLast does the work and returns false once the row count
        // reaches the list size.
        while (addToLast()) {

        }
    }

    /**
     * Null when position is at or past the end of the list.
     */
    public CnkiServerDataSearchCondition getItem(int position) {
        if (position >= mConditionData.size())
            return null;
        return mConditionData.get(position);
    }

    /**
     * Appends the row for index getCount() and returns true, or returns false without changing
     * anything when that index has no condition.
     */
    public boolean addToLast() {
        boolean ret = false;
        int position = getCount();
        CnkiServerDataSearchCondition item = getItem(position);
        if (null != item) {
            View convertView =
                    LayoutInflater.from(mContext).inflate(mConvertViewId, null);
            convertView.setBackgroundResource(R.color.white);
            MySpinner propertySpinner =
                    (MySpinner) convertView.findViewById(R.id.search_senior_type_select);
            propertySpinner.setSelection(item.mProperty);
            String itemValue;
            switch (mode) {
                case MODE_MODIFY:
                    EditText searchContent =
                            (EditText) convertView.findViewById(R.id.search_condition_content);
                    itemValue = item.getValue();
                    if (itemValue == null || itemValue.isEmpty()) {
                        searchContent.setText("");
                    } else {
                        searchContent.setText(itemValue);
                    }
                    break;
            }

            MySpinner relationSpinner =
                    (MySpinner) convertView.findViewById(R.id.search_senior_relation_select);
            // The relation between two conditions is stored on the later one, so row n shows
            // condition n+1's relation. An unset -1 is replaced by 0 in the data itself. The last
            // row has no next condition and shows 0.
            if (position + 1 < mConditionData.size()) {
                item = getItem(position + 1);
                if (item.mRelation == -1) {
                    item.mRelation = 0;
                }
                relationSpinner.setSelection(item.mRelation);
            } else {
                relationSpinner.setSelection(0);
            }
            addView(convertView);
            ret = true;
        }
        return ret;
    }

    /**
     * Removes the last row only when no condition exists at its index, which happens once the data
     * list is shorter than the table; returns whether a row was removed.
     */
    public boolean subFromLast() {
        boolean ret = false;
        int position = getCount();
        if (position > 0) {
            position--;
            CnkiServerDataSearchCondition item = getItem(position);
            if (null == item) {
                removeViewAt(position);
                ret = true;
            }
        }
        return ret;
    }

    public int getCount() {
        return getChildCount();
    }
}
