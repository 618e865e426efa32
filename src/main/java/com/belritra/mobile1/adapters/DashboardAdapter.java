/*
 * Feeds dashboard cards from DashboardItem.getDashboardItems() into card_dashboard_item rows,
 * binding each item's title, image, optional progress bar, click listener and optional animated
 * subtitle. The list is fetched once in the constructor and replaced wholesale by updateData,
 * which then asks the attached view to rebind every visible row.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.AnimationFactory;
import com.belritra.mobile1.framework.Animations;
import com.belritra.mobile1.framework.Interpolators;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.DashboardItem;

import java.util.ArrayList;
import java.util.List;

public class DashboardAdapter extends BaseAdapter {

    /**
     * Replaced, never changed in place, by the constructor and updateData; the initial empty list
     * is overwritten before any row is requested.
     */
    private List<DashboardItem> items = new ArrayList<>();


    public DashboardAdapter() {
        items = DashboardItem.getDashboardItems();
    }

    public void updateData() {
        items = DashboardItem.getDashboardItems();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DashboardItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so an item's id changes if updateData returns the items
        // in a different order.
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(R.layout.card_dashboard_item, parent, false);
        }

        final ImageView itemImage = (ImageView) view.findViewById(R.id.dashboardItemImage);
        final TextView itemText = (TextView) view.findViewById(R.id.itemText);
        final TextView itemSubText = (TextView) view.findViewById(R.id.itemSubText);
        View progressBar = view.findViewById(R.id.dashboardItemProgressBar);
        // Set on every bind because a recycled row may still carry the visibility left by a
        // different item.
        progressBar.setVisibility(getItem(index).showProgressBar ? View.VISIBLE : View.GONE);

        itemText.setText(getItem(index).itemTitle);

        itemImage.setImageResource(getItem(index).imageResource);

        view.setOnClickListener(getItem(index).onClickListener);


        // An empty subtitle makes the view INVISIBLE rather than GONE, so it keeps its space and
        // cards stay the same height; a present one replays the overshoot scale-up each time the
        // row is bound, scrolling included.
        if(Utility.isNullOrEmpty(getItem(index).itemSubTitle))
            itemSubText.setVisibility(View.INVISIBLE);
        else {
            itemSubText.setVisibility(View.VISIBLE);
            itemSubText.setText(getItem(index).itemSubTitle);
            itemSubText.startAnimation(AnimationFactory.getAnimation(parent.getContext(), Interpolators.Overshoot, Animations.ScaleUp));
        }
        return view;
    }

}
