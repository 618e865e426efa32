/*
 * Lists every HelpContentItem, showing either a drawable named after the item's key or, when no
 * such drawable exists, the key itself in upper case, beside the item's description. Item ids come
 * from the items' own ids rather than from positions.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.model.data.HelpContentItem;

import java.util.ArrayList;
import java.util.List;

public class HelpItemAdapter extends BaseAdapter {

    List<HelpContentItem> items = new ArrayList<>();

    public HelpItemAdapter() {
        items = HelpContentItem.getAll();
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
        return items.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            view = layoutInflater.inflate(R.layout.row_help_item, viewGroup, false);
        }

        HelpContentItem item = (HelpContentItem) getItem(i);

        // A fully qualified name lets getIdentifier resolve the resource without separate type and
        // package arguments; a key of "abc" looks up drawable abc in this app's package.
        final String drawableId = "com.belritra.mobile1:drawable/" + item.getKey();
        int resourceId = view.getResources().getIdentifier(drawableId, null, null);

        // getIdentifier returns 0 when nothing matches, so that key falls back to text: "abc"
        // shows "ABC" with the image hidden. Both views' visibility is set in each branch because
        // a recycled row may come from the other case.
        if (resourceId == 0) {
            ((ImageView) view.findViewById(R.id.helpContentItemImage)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.helpContentItemCode)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.helpContentItemCode)).setText(item.getKey().toUpperCase());

        }
        else {
            ((ImageView) view.findViewById(R.id.helpContentItemImage)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.helpContentItemCode)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.helpContentItemImage)).setImageResource(resourceId);
        }
        ((TextView) view.findViewById(R.id.helpContentItemDescription)).setText(item.getDescription());
        return view;
    }
}
