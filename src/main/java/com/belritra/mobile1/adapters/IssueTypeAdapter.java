/*
 * Shows every IssueType as a checkbox row and records which ones the user ticks in selectedItems,
 * a list held outside the rows so ticks survive row recycling. getView restores each checkbox from
 * that list and installs a listener that adds or removes the matching type. getSelectedIssueTypes
 * hands out that same list, so later ticks show up in a list already returned.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belritra.mobile1.R;
import com.belritra.mobile1.model.data.IssueType;

import java.util.ArrayList;
import java.util.List;

public class IssueTypeAdapter extends BaseAdapter {


    List<IssueType> items = new ArrayList<IssueType>();
    /**
     * Holds each ticked type at most once, because the listener checks contains before adding or
     * removing.
     */
    List<IssueType> selectedItems;

    public IssueTypeAdapter() {
        items = IssueType.getAll();
        selectedItems = new ArrayList<IssueType>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            view = layoutInflater.inflate(R.layout.row_issue_type, viewGroup, false);
        }

        final IssueType item = (IssueType) this.getItem(i);

        final CheckBox issueCheckBox = (CheckBox) view.findViewById(R.id.issueTypeCheckbox);

        // The previous listener is removed first so that setChecked on a recycled row does not run
        // selection logic.
        issueCheckBox.setOnCheckedChangeListener(null);
        issueCheckBox.setText(item.title);
        issueCheckBox.setChecked(selectedItems.contains(item));

        // Set after the check state is restored from selectedItems, so a reused row shows
        // the state of the type it now holds.
        issueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The changed type is found by comparing the checkbox text with each title, so if
                // two types shared a title only the first in the list would be added or removed.
                for (IssueType currentItem : items) {
                    if (compoundButton.getText().equals(currentItem.title)) {

                        if (isChecked && !selectedItems.contains(currentItem))
                                selectedItems.add(currentItem);

                        if (!isChecked && selectedItems.contains(currentItem))
                            selectedItems.remove(currentItem);

                        break;
                    }
                }
            }
        });



        return view;
    }

    public List<IssueType> getSelectedIssueTypes() {
        return selectedItems;
    }
}
