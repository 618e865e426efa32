/*
 * Renders checklist items as an expandable list, with one group per view model headed by its
 * shipment number and one row per checklist item. Each row shows the item's prompt and then either
 * a two-button radio group or a spinner, chosen by how many option values the item has. Answers
 * are written straight back into the view model's values array at the child's index. Spinner
 * positions are also remembered per checklist item, so a recycled row can restore its selection.
 * The view model list starts unset and is filled only by updateData, which also forgets all
 * remembered spinner positions.
 */
package com.belritra.mobile1.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.adapters.model.ChecklistItemViewModel;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.ChecklistItem;
import com.belritra.mobile1.workflows.ChecklistHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChecklistItemAdapter extends BaseExpandableListAdapter {
    /**
     * Supplied by updateData and null until then, so every count and lookup method needs that call
     * to have happened first.
     */
    private List<ChecklistItemViewModel> checkListItemViewModels;
    /**
     * Last spinner position chosen for each checklist item, counting the placeholder at position
     * 0. Rows are recycled, so the selection has to be kept here rather than in the Spinner
     * widget.
     */
    private Map<ChecklistItem, Integer> checklistItemSelectionMap = new HashMap<>();


    public List<ChecklistItemViewModel> getCheckListItemViewModels() {
        return checkListItemViewModels;
    }

    @Override
    public int getGroupCount() {
        return checkListItemViewModels.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return checkListItemViewModels.get(groupPosition).checklistItems.size();
    }

    @Override
    public ChecklistItemViewModel getGroup(int groupPosition) {
        return checkListItemViewModels.get(groupPosition);
    }

    @Override
    public ChecklistItem getChild(int groupPosition, int childPosition) {
        return checkListItemViewModels.get(groupPosition).getChecklistItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the stop key, while child ids are just positions within the group.
        return checkListItemViewModels.get(groupPosition).stopPKey;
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        String headerTitle = checkListItemViewModels.get(groupPosition).shipmentNumber;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            convertView = inflater.inflate(R.layout.group_header_text, null);
        }
        TextView lblListHeader = convertView.findViewById(R.id.header);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        // The header string resource is a format pattern that the shipment number is substituted
        // into.
        lblListHeader.setText(String.format(Utility.getResourceString(R.string.checklist_group__header),headerTitle));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChecklistItemViewModel checklistItemViewModel = checkListItemViewModels.get(groupPosition);
        ChecklistItem  checklistItem = checklistItemViewModel.getChecklistItems().get(childPosition);

        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from((viewGroup.getContext()));
            view = inflater.inflate(R.layout.row_checklist_item, viewGroup,false);
        }

        TextView promtptTextView = view.findViewById(R.id.checklist_item_prompt);
        promtptTextView.setText(checklistItem.prompt);

        // Items with three or more options use a spinner; otherwise the radio group is used, and
        // it shows the first two option values.
        if (checklistItem.getOptionValues().length > 2) {
            addSpinner(view,checklistItemViewModel, childPosition);
        } else {
            addRadioGroup(view,checklistItemViewModel, childPosition);
        }

        return view;
    }

    /**
     * Binds the two radio buttons to the item's first and second option values and keeps the view
     * model's stored value in step with the checked button.
     */
    private void addRadioGroup(View view, final ChecklistItemViewModel checklistItemViewModel, final int childPosition) {
        final RadioGroup answerRadioGroup = view.findViewById(R.id.checklist_radio_group);
        final RadioButton answerRadioButton1 = view.findViewById(R.id.checklist_radio_button1);
        final RadioButton answerRadioButton2 = view.findViewById(R.id.checklist_radio_button2);

        // Both widgets live in the same row layout, and a recycled row may last have shown the
        // other kind, so one is shown and the other hidden on every bind.
        makeRadioGroupVisible(answerRadioGroup);
        makeSpinnerInvisible(view);

        final ChecklistItem checklistItem = checklistItemViewModel.getChecklistItems().get(childPosition);
        final String[] values = checklistItem.getOptionValues();
        final String firstValue = values[0];
        final String secondValue = values[1];
        answerRadioButton1.setText(firstValue);
        answerRadioButton2.setText(secondValue);

        // The listener is removed before the check below, so the listener left from the row's
        // previous binding cannot fire and write into another item's slot.
        answerRadioGroup.setOnCheckedChangeListener(null);

        // Only a stored value equal to the second option checks button 2; any other value checks
        // button 1. For options {"Yes","No"}, stored "No" checks button 2, while stored "Yes" or
        // anything else checks button 1. This check does not change the stored value, because no
        // listener is attached yet.
        if (checklistItemViewModel.values[childPosition].equals(secondValue)) {
            answerRadioGroup.check(R.id.checklist_radio_button2);
        } else {
            answerRadioGroup.check(R.id.checklist_radio_button1);
        }

        answerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checklistItemViewModel.values[childPosition] = checkedId == R.id.checklist_radio_button2 ? secondValue : firstValue;
            }
        });
    }

    /**
     * Fills the spinner with a "Please select" placeholder followed by the item's options,
     * restores the remembered position, and records both position and chosen string on each
     * selection.
     */
    private void addSpinner(View view, final ChecklistItemViewModel checklistItemViewModel, final int childPosition) {
        Spinner answerSpinner = view.findViewById(R.id.checklist_spinner);

        makeSpinnerVisible(answerSpinner);
        makeRadioGroupInvisible(view);

        final ChecklistItem checklistItem = checklistItemViewModel.getChecklistItems().get(childPosition);
        String[] optionValues = checklistItem.getOptionValues();

        final List<String> values = new ArrayList<>();
        values.add("Please select");
        // The placeholder shifts every option by one. Options {"A","B","C"} appear at positions 1,
        // 2 and 3, and choosing position 2 stores "B" in the view model.
        values.addAll(Arrays.asList(optionValues));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ETrackApp.getCurrentActivity(), R.layout.row_spinner_item, values);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_resource);

        answerSpinner.setAdapter(adapter);
        // The old listener is cleared before the selection is restored, so the previous binding's
        // listener cannot record this item's position into another item's slot.
        answerSpinner.setOnItemSelectedListener(null);

        setCurrentSelectionForSpinner(answerSpinner, checklistItem);

        answerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                // The position is kept so the spinner can be restored, and the option string is
                // kept as the answer; choosing position 0 stores the placeholder text itself.
                checklistItemSelectionMap.put(checklistItem, position);
                checklistItemViewModel.values[childPosition] = values.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(ETrackApp.getCurrentActivity(), "Nothing selected", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An item never chosen before defaults to position 0, the placeholder, and that default is
     * recorded in the map.
     */
    private void setCurrentSelectionForSpinner(Spinner answerSpinner, ChecklistItem checklistItem) {
        if (!checklistItemSelectionMap.containsKey(checklistItem)) {
            checklistItemSelectionMap.put(checklistItem, 0);
        }
        answerSpinner.setSelection(checklistItemSelectionMap.get(checklistItem));
    }

    private void makeRadioGroupInvisible(View view) {
        view.findViewById(R.id.checklist_radio_group).setVisibility(View.GONE);
    }

    private void makeSpinnerInvisible(View view) {
        view.findViewById(R.id.checklist_spinner).setVisibility(View.GONE);
    }

    private void makeRadioGroupVisible(RadioGroup radioGroupView) {
        radioGroupView.setVisibility(View.VISIBLE);
    }

    private void makeSpinnerVisible(Spinner spinner) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Swaps in the handler's view models and drops every remembered spinner position. It does not
     * itself notify the list that the data changed.
     */
    public void updateData(ChecklistHandler checkListHandler) {
        checklistItemSelectionMap.clear();
        this.checkListItemViewModels = checkListHandler.getCheckListItemViewModels();
    }
}
