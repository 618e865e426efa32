/*
 * Displays a read-only list of prompt and value pairs, binding each pair's first element to a
 * row's comment text view and its second to the row's value text view.
 */
package com.belritra.mobile1.adapters;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;

import java.util.List;

public class ContractorChecklistInputAdapter extends BaseAdapter {

    final List<Pair<String, String>> listOfNotePromptAndValue;

    /**
     * The list is kept by reference, not copied, so the adapter reads whatever the caller later
     * puts in it.
     */
    public ContractorChecklistInputAdapter(List<Pair<String, String>> notePromptAndValue) { 
        listOfNotePromptAndValue = notePromptAndValue;
    }

    @Override
    public int getCount() {
        return listOfNotePromptAndValue.size();
    }

    @Override
    public Object getItem(int position) {
        return listOfNotePromptAndValue.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.row_contractor_checklist_input, viewGroup, false);
        }
        final TextView noteComment = view.findViewById(R.id.noteComment);
        final TextView noteValue = view.findViewById(R.id.noteValue);
        noteComment.setText(listOfNotePromptAndValue.get(position).first);
        noteValue.setText(listOfNotePromptAndValue.get(position).second);
        return view;
    }
}
