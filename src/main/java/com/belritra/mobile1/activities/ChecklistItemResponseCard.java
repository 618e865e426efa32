/*
 * Builds one checklist response card view from a view model: page label, prompt, user input,
 * shipment number, a prompt and single-line field per note setting, and the image area. The model
 * must be supplied through newInstance before the fragment creates its view, and every helper
 * reads it from the field. Note fields here get their list index as view id, not the note setting
 * key.
 */
package com.belritra.mobile1.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.ChecklistAdditionalInputViewModel;
import com.belritra.mobile1.framework.BitmapLoader;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.ChecklistNoteSetting;

import java.util.List;

/**
 * Fragment class to manage view of checklist item additional information card
 */

public class ChecklistItemResponseCard extends Fragment {
    /**
     * Set only by newInstance; when it is null the fragment has no view.
     */
    private ChecklistAdditionalInputViewModel model;

    public static ChecklistItemResponseCard newInstance(ChecklistAdditionalInputViewModel model) {
        ChecklistItemResponseCard responseCard = new ChecklistItemResponseCard();
        // The model is kept only in a field and not in arguments, so a fragment that the system
        // recreates has a null model and shows nothing; its activity puts a new card in its place.
        responseCard.model = model;
        return responseCard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (model == null) {
            // Returning null leaves the fragment without a view.
            return null;
        }
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.card_checklist_item_response, container, false);
        // The tag holds the same position that getPageNumber returns.
        rootView.setTag(model.position);

        ((TextView) rootView.findViewById(R.id.pagenumber)).setText(String.format("%d/%d", getPageNumber() + 1, model.totalCount));

        ((TextView) rootView.findViewById(R.id.checklist_item_prompt)).setText(model.prompt);
        ((TextView) rootView.findViewById(R.id.checklist_user_input)).setText(model.userInput);
        ((TextView) rootView.findViewById(R.id.checklist_shipment_number)).setText(String.format("Shipment %s", model.shipmentNumber));

        setNoteView(rootView);
        setImageView(rootView);
        rootView.requestFocus();
        return rootView;
    }

    private void setNoteView(ViewGroup rootView) {
        LinearLayout notesViewContainer = (LinearLayout) rootView.findViewById(R.id.inputLayout);
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        List<ChecklistNoteSetting> noteSettings = model.noteSettings;
        for (int i = 0; i < noteSettings.size(); i++) {
            ChecklistNoteSetting noteSetting = noteSettings.get(i);
            // The optional string is appended to each prompt when notes are not mandatory; nothing
            // typed earlier is put back into these fields.
            createNoteView(notesViewContainer,
                    params,
                    model.isNoteMandatory ? noteSetting.prompt : String.format("%s%s", noteSetting.prompt, getActivity().getString(R.string.optional)),
                    noteSetting.maxLength, i);
        }
    }

    private void createNoteView(LinearLayout inputView, LinearLayout.LayoutParams params, String prompt, int maxLength, int index) {
        FragmentActivity activity = getActivity();
        TextView notePrompt = new TextView(activity);
        notePrompt.setLayoutParams(params);
        notePrompt.setText(prompt);
        notePrompt.setTextSize(16);
        notePrompt.setTextColor(Utility.getResourceColor(R.color.xpo_black));
        inputView.addView(notePrompt);
        EditText note = new EditText(activity);
        // The id is the field's index in noteSettings, so the first field has id 0 and the second
        // id 1.
        note.setId(index);
        note.setBackgroundResource(R.drawable.edit_text_with_rectangle);
        note.setLayoutParams(params);
        note.setPadding(5, 2, 2, 2);
        note.setTextColor(getResources().getColor(R.color.xpo_black));
        note.setSingleLine(true);
        note.setHeight(100);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        // Input stops at maxLength characters.
        note.setFilters(filterArray);
        inputView.addView(note);
    }

    private void setImageView(ViewGroup rootView) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.image_required_checklistitem);
        // Hidden when no image is required; otherwise it shows the add-image placeholder until an
        // image exists, then a thumbnail from the image path.
        if (!model.isImageRequired) {
            imageView.setVisibility(View.GONE);
        } else if (!model.hasImage) {
            imageView.setImageResource(R.drawable.add_image);
        } else {
            imageView.setImageBitmap(BitmapLoader.loadThumbnail(model.imagePath));
        }
    }

    /**
     * Package-private, so classes in this package can read the card's position.
     */
    int getPageNumber() {
        return model.position;
    }
}
