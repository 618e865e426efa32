/*
 * Lists a stop's additional disclaimers, one row each, showing the shipments the disclaimer covers
 * and the disclaimer text. The list is read once from stop.getDisclaimers() in the constructor,
 * and the adapter has no way to update it afterwards.
 */
package com.belritra.mobile1.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.AdditionalDisclaimer;
import com.belritra.mobile1.model.IStop;

import java.util.List;

public class AdditionalDisclaimersAdapter extends BaseAdapter {

    private List<AdditionalDisclaimer> additionalDisclaimersList;

    public AdditionalDisclaimersAdapter(IStop stop) {
        additionalDisclaimersList=stop.getDisclaimers();
    }

    @Override
    public int getCount() {
        return additionalDisclaimersList.size();
    }

    @Override
    public Object getItem(int position) {
        return additionalDisclaimersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, since the items carry no key of their own here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered; all fields are rebound
        // below either way.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_additional_disclaimer, parent, false);
        }
        AdditionalDisclaimer additionalDisclaimer = (AdditionalDisclaimer) getItem(position);
        TextView shipmentsTextView = (TextView) convertView.findViewById(R.id.shipments);
        // The shipments are joined with a comma and a space, so ["A1", "B2"] shows as "A1, B2".
        shipmentsTextView.setText(TextUtils.join(", ", additionalDisclaimer.shipments));
        TextView disclaimerTextView = (TextView) convertView.findViewById(R.id.disclaimer);
        disclaimerTextView.setText(additionalDisclaimer.disclaimer);
        return convertView;
    }
}
