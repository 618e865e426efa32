/*
 * Turns a category-to-types map into groups and rows for an expandable list in the "add" popup.
 * updateData copies the map's entries into two lists, categories and exceptionTypes, that share
 * one index per group; every getter reads both by position. Group headers come from the category
 * text and child rows from each type's description, so a caller must call updateData before the
 * list shows anything.
 */
package com.belritra.mobile1.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.model.data.ExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exception or condition types grouped by category for the "add" popup. Types without a category
 * form the "Other" group.
 */
public class ExceptionsAdapterForDialog extends BaseExpandableListAdapter {

    private final Activity activity;
    /**
     * Kept index-aligned with exceptionTypes. A null entry stands for types without a category.
     */
    private final List<String> categories = new ArrayList<>();
    /**
     * Holds the map's own list objects, not copies, so a later change to one of those lists
     * changes the rows shown.
     */
    private final List<List<ExceptionType>> exceptionTypes = new ArrayList<>();

    public ExceptionsAdapterForDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Groups keep the map's order, as ExceptionType.getCategoriesMap builds it.
     */
    public void updateData(Map<String, List<ExceptionType>> categoryToExceptionTypes) {
        // Both lists are cleared together so their indexes stay aligned. For example, {"Damage":
        // [a, b], null: [c]} gives categories ["Damage", null] and child counts 2 and 1.
        categories.clear();
        exceptionTypes.clear();
        for (Map.Entry<String, List<ExceptionType>> entry : categoryToExceptionTypes.entrySet()) {
            categories.add(entry.getKey());
            exceptionTypes.add(entry.getValue());
        }
        notifyDataSetChanged();
    }

    /**
     * The index of the group of types without a category, or -1 when there is none.
     */
    public int getGroupIdOfOtherGroup() {
        // With the example above this returns 1. indexOf finds the first null, and a map holds at
        // most one null key.
        return categories.indexOf(null);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return exceptionTypes.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public ExceptionType getChild(int groupPosition, int childPosition) {
        return exceptionTypes.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.group_header_text, parent, false);
        }
        // A null category shows the "Other" string resource. The text is set on every call because
        // a recycled header may hold another group's text.
        String category = getGroup(groupPosition);
        ((TextView) convertView.findViewById(R.id.header))
                .setText(category != null ? category : activity.getString(R.string.exception_category_other));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_item_text, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.itemToBeScan)).setText(getChild(groupPosition, childPosition).description);
        return convertView;
    }

    /**
     * Children are selectable so the popup's child click listener receives the tap.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
