/*
 * Feeds an Android expandable list with stop exceptions grouped by shipment. Each group renders as
 * a text header built from its shipment number, and each child renders as an exception card. Data
 * enters only through updateData, which replaces the private group list that every getter reads
 * from. Child cards are recycled through a view holder kept in the view's tag, so each bind must
 * reset every field, including the image's visibility.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.StopExceptionGroupViewModel;
import com.belritra.mobile1.adapters.model.StopExceptionItemViewModel;
import com.belritra.mobile1.adapters.viewhelper.ImageTag;
import com.belritra.mobile1.framework.BitmapLoader;
import com.belritra.mobile1.framework.Utility;

import java.util.ArrayList;
import java.util.List;

public class StopExceptionsAdapter extends BaseExpandableListAdapter {

    /**
     * Owned by the adapter: updateData copies the caller's elements in, so later changes to the
     * caller's list only show after another updateData call.
     */
    private final List<StopExceptionGroupViewModel> _groups = new ArrayList<>();

    /**
     * Clears before copying so old groups never linger. The notifyDataSetChanged call makes the
     * list re-query counts and views; without it the screen keeps showing stale rows.
     */
    public void updateData(List<StopExceptionGroupViewModel> items) {
        _groups.clear();
        _groups.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return _groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group must carry a non-null items list, because the count is read from it directly.
        return getGroup(groupPosition).items.size();
    }

    @Override
    public StopExceptionGroupViewModel getGroup(int groupPosition) {
        return _groups.get(groupPosition);
    }

    @Override
    public StopExceptionItemViewModel getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child reports id 0, and hasStableIds returns false, so the list does not
        // use these ids to identify rows.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_header_text, parent, false);
        }
        TextView header = (TextView) convertView.findViewById(R.id.header);
        // The header text comes from a format string resource, with the group's shipment number as
        // its single argument.
        header.setText(String.format(Utility.getResourceString(R.string.stop_exception_group_header), getGroup(groupPosition).shipmentNumber));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ExceptionViewHolder holder;
        // A holder is built only when a card is first inflated. A recycled card returns the holder
        // from its tag, which skips the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_exception, parent, false);
            holder = new ExceptionViewHolder();
            holder.exceptionType = (TextView) convertView.findViewById(R.id.exceptionType);
            holder.addedOn = (TextView) convertView.findViewById(R.id.addedOn);
            holder.locationId = (TextView) convertView.findViewById(R.id.location);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ExceptionViewHolder) convertView.getTag();
        }

        final StopExceptionItemViewModel exception = getChild(groupPosition, childPosition);
        setExceptionType(holder, exception);
        holder.addedOn.setText(Utility.displayDateTimeFormat(exception.addedOn));
        holder.locationId.setText(exception.locationId);
        setImage(holder, exception);

        return convertView;
    }

    private void setExceptionType(ExceptionViewHolder holder, StopExceptionItemViewModel exception) {
        // The category prefix is used only when non-empty. For example, category "Damage" with
        // description "Torn" shows "Damage - Torn", while a null or "" category shows just "Torn".
        if (exception.exceptionCategory != null && exception.exceptionCategory.length() > 0) {
            holder.exceptionType.setText(exception.exceptionCategory + " - " + exception.exceptionTypeDescription);
        } else {
            holder.exceptionType.setText(exception.exceptionTypeDescription);
        }
    }

    private void setImage(ExceptionViewHolder holder, StopExceptionItemViewModel exception) {
        ImageView imageView = holder.image;
        // Visibility is reset first because a recycled card may have been hidden by the GONE
        // branch below for an earlier row.
        imageView.setVisibility(View.VISIBLE);
        // The keyed tag is rewritten on every bind, so a recycled image view never keeps the
        // previous exception's id or path.
        imageView.setTag(R.string.ModelId, new ImageTag(exception.id, exception.hasImage, exception.imageFilePath, false));
        // There are three outcomes: an existing image shows its thumbnail, loaded in this call; no
        // image and no permission to add one hides the view; otherwise the add-image placeholder
        // is shown.
        if (exception.hasImage) {
            imageView.setImageBitmap(BitmapLoader.loadThumbnail(exception.imageFilePath));
        }
        else if (!exception.canAddImage) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageResource(R.drawable.add_image);
        }
    }

    /**
     * Caches the card's child views so that rebinding a recycled card needs no lookups.
     */
    private static class ExceptionViewHolder {
        public TextView exceptionType;
        public TextView addedOn;
        public TextView locationId;
        public ImageView image;
    }
}
