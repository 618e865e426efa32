/*
 * Shows the recorded conditions of one shipment item at one stop as cards, each with its exception
 * type, time added, location, location codes, a delete button and a pager of its images. The list
 * is loaded and sorted only inside notifyDataSetChanged, so that must be called before the adapter
 * is attached. Whether anything may change is settled once in the constructor as isReadOnly, which
 * gates both deleting conditions and adding images. Every bind builds a new ImagePagerAdapter for
 * the card's pager.
 */
package com.belritra.mobile1.adapters;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ItemConditionsActivity;
import com.belritra.mobile1.controls.CirclePageIndicator;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ShipmentItemCondition;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionImageTransaction;

import java.util.Collections;
import java.util.List;

public class ItemConditionsAdapter extends BaseAdapter {

    /**
     * Set in the constructor: true when the stop was attempted or the item cannot be modified in
     * its pallet at this stop. Protected, like stop and getConditions, so subclasses can read or
     * override them.
     */
    protected boolean isReadOnly = false;

    protected final Stop stop;
    private final ShipmentItem shipmentItem;
    private final ItemConditionsActivity activity;
    private List<ShipmentItemCondition> itemConditions;

    /**
     * Caches a card's fixed views on the view's tag so a recycled card skips the findViewById
     * lookups.
     */
    private static class ItemConditionViewHolder {
        public TextView exceptionType;
        public TextView addedOn;
        public TextView locationId;
        public ViewPager image;
        public CirclePageIndicator indicator;
    }

    public ItemConditionsAdapter(Stop stop, ShipmentItem shipmentItem, ItemConditionsActivity activity) {
        this.stop = stop;
        this.shipmentItem = shipmentItem;
        this.activity = activity;
        this.isReadOnly = stop.isAttempted() || !this.shipmentItem.canModifyItemInPallet(this.stop);
    }

    /**
     * Supplies the conditions for this stop; notifyDataSetChanged is the only caller.
     */
    protected List<ShipmentItemCondition> getConditions(){
        return this.shipmentItem.getConditions(stop);
    }

    @Override
    public void notifyDataSetChanged() {
        List<ShipmentItemCondition> conditions = this.getConditions();
        // A null result keeps the previous list and skips the change notification, so the view
        // goes on showing the old data.
        if(conditions != null) {
            this.itemConditions = conditions;
            // Sorts in place by the conditions' natural order, so the list returned by
            // getConditions is itself reordered.
            Collections.sort(this.itemConditions);
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return itemConditions.size();
    }

    @Override
    public Object getItem(int index) {
        return itemConditions.get(index);
    }

    @Override
    public long getItemId(int index) {
        return itemConditions.get(index).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ItemConditionViewHolder holder = null;

        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            view = layoutInflater.inflate(R.layout.card_item_condition, viewGroup, false);

            holder = new ItemConditionViewHolder();
            holder.exceptionType = (TextView) view.findViewById(R.id.exceptionType);
            holder.addedOn = (TextView) view.findViewById(R.id.addedOn);
            holder.locationId = (TextView) view.findViewById(R.id.location);
            holder.image = (ViewPager) view.findViewById(R.id.image_pager);
            holder.indicator = (CirclePageIndicator) view.findViewById(R.id.image_indicator);

            view.setTag(holder);
        } else {
            holder = (ItemConditionViewHolder) view.getTag();
        }

        ShipmentItemCondition itemCondition = (ShipmentItemCondition) getItem(position);
        ExceptionType exceptionType = itemCondition.getExceptionType();

        setExceptionType(holder, exceptionType);

        holder.addedOn.setText(Utility.displayDateTimeFormat(itemCondition.addedOn));
        holder.locationId.setText(itemCondition.locationId);

        // These helpers find their views on the card directly rather than through the holder.
        setLocationCodes(itemCondition, view);
        setDeleteButton(itemCondition, view);
        setImages(holder, itemCondition, exceptionType);

        return view;
    }

    private void setExceptionType(ItemConditionViewHolder holder, ExceptionType exceptionType) {
        // With a category the text reads "category - description", for example "Damage - Crushed";
        // a null or empty category shows only the description.
        if (exceptionType.category != null && exceptionType.category.length() > 0)
            holder.exceptionType.setText(exceptionType.category + " - " + exceptionType.description);
        else
            holder.exceptionType.setText(exceptionType.description);

    }

    private void setLocationCodes(ShipmentItemCondition itemCondition, View card) {
        TextView locationSetsTextView = (TextView) card.findViewById(R.id.locationsets);
        TextView locationSetsTitle = (TextView) card.findViewById(R.id.locationsetstitle);
        String locationSets = itemCondition.getLocationCodes();

        // Only null hides the section; an empty string still shows the title with a blank value.
        if (locationSets == null) {
            locationSetsTitle.setVisibility(View.GONE);
            locationSetsTextView.setVisibility(View.GONE);
        }
        else {
            locationSetsTextView.setVisibility(View.VISIBLE);
            locationSetsTitle.setVisibility(View.VISIBLE);
            locationSetsTextView.setText(locationSets);
        }
    }

    private void setDeleteButton(ShipmentItemCondition itemCondition, View card) {
        Button btnDelete = (Button) card.findViewById(R.id.btnDelete);
        btnDelete.setVisibility(canDeleteCondition(itemCondition) ? View.VISIBLE : View.GONE);
        // The condition is stored as the button's tag and replaced on every bind, so reading the
        // tag yields the condition the card now shows.
        btnDelete.setTag(itemCondition);
    }

    private boolean canDeleteCondition(ShipmentItemCondition itemCondition) {
        return !isReadOnly && itemCondition.canDelete(stop);
    }

    private void setImages(ItemConditionViewHolder holder, ShipmentItemCondition itemCondition, ExceptionType exceptionType) {
        ViewPager imagePager = holder.image;
        CirclePageIndicator indicator = holder.indicator;

        List<ShipmentItemConditionImageTransaction> images = itemCondition.getImages();
        int imageCount = images.size();
        // Adding needs write access, the condition's permission for this stop and type, and fewer
        // than 5 images, the same limit ImagePagerAdapter applies to its placeholder.
        boolean canAddImage = canAddImage(itemCondition,exceptionType) && imageCount < 5;
        // The dots show only when the pager will hold at least two pages: 1 image plus the add
        // placeholder makes 2 pages and shows them, 1 image alone makes 1 page and hides them.
        boolean showImageIndicator = imageCount > 1 || (imageCount == 1 && canAddImage);

        indicator.setVisibility(showImageIndicator ? View.VISIBLE : View.GONE);
        // With no images and no right to add, the pager is hidden; with 0 images but adding
        // allowed it shows just the placeholder.
        if(canAddImage || imageCount != 0){
            imagePager.setVisibility(View.VISIBLE);
            imagePager.setAdapter(new ImagePagerAdapter(this.activity ,canAddImage, canDeleteCondition(itemCondition), itemCondition.getId(), itemCondition.getImagePaths()));
            if(showImageIndicator) {
                // Binds the indicator to the newly built pager and marks page 0 selected so the
                // first dot is highlighted.
                indicator.setViewPager(imagePager, 0);
                indicator.onPageSelected(0);
            }
        }
        else {
            imagePager.setVisibility(View.GONE);
        }
    }

    private boolean canAddImage(ShipmentItemCondition itemCondition, ExceptionType exceptionType){
        return !isReadOnly && itemCondition.canAssociateImage(this.stop, exceptionType);
    }
}
