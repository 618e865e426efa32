/*
 * Shows the description of every ImageType loaded by ImageType.getAll() at construction, one
 * row_image_type row each, with each type's pKey as its item id.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.model.data.ImageType;

import java.util.List;

public class ImageTypeAdapter extends BaseAdapter{

    List<ImageType> imageTypeList;

    public ImageTypeAdapter() {
        imageTypeList = ImageType.getAll();
    }

    @Override
    public int getCount() {
        return imageTypeList.size();
    }

    @Override
    public Object getItem(int position) {
        return imageTypeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from pKey rather than the position, so a selection listener receives the
        // type's key directly.
        return ((ImageType)this.getItem(position)).pKey;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is offered; otherwise just the text is rebound.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image_type, parent, false);
        }

        ImageType imageType = (ImageType) this.getItem(position);

        TextView text = (TextView) convertView.findViewById(R.id.imageType);

        text.setText(imageType.description);

        return convertView;
    }
}
