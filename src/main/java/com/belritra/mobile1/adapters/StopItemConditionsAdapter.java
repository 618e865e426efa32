/*
 * Feeds an expandable list with item conditions grouped by shipment. Groups show a formatted
 * shipment header. Children show a card with tracking number, SKU, timestamp, location, optional
 * location sets and an image pager. Data enters only through updateData, which copies the groups
 * in and notifies the list. The activity given to the constructor is passed to every
 * ImagePagerAdapter created while binding. Child cards are recycled through a holder in the view
 * tag, so each bind sets the visibility of every optional part again.
 */
package com.belritra.mobile1.adapters;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.StopItemConditionsActivity;
import com.belritra.mobile1.adapters.model.ItemConditionGroupViewModel;
import com.belritra.mobile1.adapters.model.ItemConditionItemViewModel;
import com.belritra.mobile1.controls.CirclePageIndicator;
import com.belritra.mobile1.framework.Utility;

import java.util.ArrayList;
import java.util.List;

public class StopItemConditionsAdapter extends BaseExpandableListAdapter {

    private final List<ItemConditionGroupViewModel> groups = new ArrayList<>();

    /**
     * Used in this adapter only as the first argument of each ImagePagerAdapter built in
     * setImages.
     */
    private final StopItemConditionsActivity activity;

    public StopItemConditionsAdapter(StopItemConditionsActivity stopItemConditionsActivity) {
        activity = stopItemConditionsActivity;
    }

    public int getGroupCount() {
        return groups.size();
    }

    public int getChildrenCount(int groupPosition) {
        // Each group must carry a non-null items list, since its size is read without a check.
        return getGroup(groupPosition).items.size();
    }

    public ItemConditionGroupViewModel getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public ItemConditionItemViewModel getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).items.get(childPosition);
    }

    public long getGroupId(int groupPosition) {
        // Group ids come from the shipment key, and hasStableIds reports true, so each group's
        // shipmentPKey needs to be unique within the list.
        return getGroup(groupPosition).shipmentPKey;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    public boolean hasStableIds() {
        return true;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_header_text, parent, false);
        }
        TextView header = (TextView) convertView.findViewById(R.id.header);
        // The header is built from a format string resource with the shipment number as its
        // argument.
        header.setText(String.format(Utility.getResourceString(R.string.item_condition_group_header), getGroup(groupPosition).shipmentNumber));

        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        StopItemConditionViewHolder holder;
        // The holder is created only on first inflation. Later binds read it back from the tag, so
        // all nine views are looked up once per card.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_conditions_on_stop, parent, false);
            holder = new StopItemConditionViewHolder();
            holder.exceptionType = (TextView) convertView.findViewById(R.id.exceptionType);
            holder.packageId = (TextView) convertView.findViewById(R.id.packageId);
            holder.stockKeepingUnit = (TextView) convertView.findViewById(R.id.stockKeepingUnit);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.locationId = (TextView) convertView.findViewById(R.id.locationId);
            holder.locationSets = (TextView) convertView.findViewById(R.id.locationSets);
            holder.locationSetsRow = convertView.findViewById(R.id.locationSetsRow);
            holder.image = (ViewPager) convertView.findViewById(R.id.image_pager);
            holder.indicator = (CirclePageIndicator) convertView.findViewById(R.id.image_indicator);
            convertView.setTag(holder);
        } else {
            holder = (StopItemConditionViewHolder) convertView.getTag();
        }

        // Every displayed field is set on each bind, which overwrites whatever a recycled card
        // showed for its previous condition.
        final ItemConditionItemViewModel conditionOnStop = getChild(groupPosition, childPosition);
        setExceptionType(holder, conditionOnStop);
        holder.packageId.setText(conditionOnStop.trackingNumber);
        holder.stockKeepingUnit.setText(conditionOnStop.stockKeepingUnit);
        holder.timestamp.setText(Utility.displayDateTimeFormat(conditionOnStop.timestamp));
        holder.locationId.setText(conditionOnStop.locationId);
        setLocationSets(holder, conditionOnStop);
        setImages(holder, conditionOnStop);

        return convertView;
    }

    private void setExceptionType(StopItemConditionViewHolder holder, ItemConditionItemViewModel exception) {
        // The category is prefixed only when non-empty. For example, "Damage" and "Crushed" give
        // "Damage - Crushed"; a null or "" category shows just the exception type.
        if (exception.category != null && exception.category.length() > 0) {
            holder.exceptionType.setText(exception.category + " - "  + exception.exceptionType);
        } else {
            holder.exceptionType.setText(exception.exceptionType);
        }
    }

    private void setLocationSets(StopItemConditionViewHolder holder, ItemConditionItemViewModel viewModel) {
        // Both branches set visibility because a recycled card may carry the row state of an
        // earlier condition.
        if (!viewModel.hasLocationSets()){
            holder.locationSetsRow.setVisibility(View.GONE);
        } else {
            holder.locationSetsRow.setVisibility(View.VISIBLE);
            holder.locationSets.setText(viewModel.locationSets);
        }
    }

    private void setImages(StopItemConditionViewHolder holder, ItemConditionItemViewModel model) {
        ViewPager imagePager = holder.image;
        CirclePageIndicator indicator = holder.indicator;
        // The image count selects one of three states: 0 hides the pager, 1 shows the pager
        // without the indicator, and 2 or more show both.
        int size = model.imagePaths.size();
        boolean multipleImages = size > 1;

        // Set before the branches so the indicator is also hidden when there are zero images or
        // one.
        indicator.setVisibility(multipleImages ? View.VISIBLE : View.GONE);

        if (size == 0) {
            imagePager.setVisibility(View.GONE);
        } else {
            imagePager.setVisibility(View.VISIBLE);
            // A fresh pager adapter is created on each bind, wrapping this model's image paths.
            // This replaces any adapter left on a recycled pager.
            ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(activity, false, false, 0L, model.imagePaths);
            imagePager.setAdapter(pagerAdapter);

            if (multipleImages) {
                indicator.setVisibility(View.VISIBLE);
                // Binds the indicator to the pager starting at page 0. It then reports page 0 as
                // selected, so the indicator's selection matches the pager's first image.
                indicator.setViewPager(imagePager, 0);
                indicator.onPageSelected(0);
            }
        }
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable, so tapping a card does not select the row.
        return false;
    }

    /**
     * Clears and copies, then notifies. Each getter reads only this list, so nothing shows until
     * this runs.
     */
    public void updateData(List<ItemConditionGroupViewModel> conditions) {
        groups.clear();
        groups.addAll(conditions);
        notifyDataSetChanged();
    }

    /**
     * Caches the card's child views, including the location-sets row whose visibility changes per
     * condition.
     */
    private static class StopItemConditionViewHolder {

        public TextView exceptionType;
        public TextView packageId;
        public TextView stockKeepingUnit;
        public TextView timestamp;
        public TextView locationId;
        public TextView locationSets;
        public View locationSetsRow;
        public ViewPager image;
        public CirclePageIndicator indicator;
    }
}
