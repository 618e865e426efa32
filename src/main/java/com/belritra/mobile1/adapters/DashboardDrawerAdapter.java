/*
 * Binds the dashboard items into card_dashboard_drawer_item rows for a drawer, where dummy items
 * become blank, unclickable rows and the subtitle becomes a badge whose width grows with its text
 * length. getView picks one of these two paths per item; setupDetailView sizes and styles the
 * badge, and clearViews blanks the row. updateData re-fetches the list and triggers a rebind.
 */
package com.belritra.mobile1.adapters;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.AnimationFactory;
import com.belritra.mobile1.framework.Animations;
import com.belritra.mobile1.framework.Interpolators;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.DashboardItem;

import java.util.ArrayList;
import java.util.List;

public class DashboardDrawerAdapter extends BaseAdapter {

    private List<DashboardItem> items = new ArrayList<>();

    /**
     * Read from the application's resources when the adapter is built; used only to turn badge
     * widths from dp into pixels.
     */
    private DisplayMetrics displayMetrics = ETrackApp.getApp().getResources().getDisplayMetrics();

    public DashboardDrawerAdapter() {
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
        return index;
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            view = layoutInflater.inflate(R.layout.card_dashboard_drawer_item, viewGroup, false);
        }

        DashboardItem item = getItem(position);

        ImageView itemImage = view.findViewById(R.id.drawer_item_image);
        TextView itemText = view.findViewById(R.id.drawer_item_text);
        TextView itemSubText = view.findViewById(R.id.drawer_item_details);
        View progressBar = view.findViewById(R.id.drawer_item_progressbar);

        // A dummy item clears the recycled row's content and its click listener.
        if (item.isDummyItem) {
            clearViews(itemImage, itemText, itemSubText, progressBar);
            view.setOnClickListener(null);
        } else {
            progressBar.setVisibility(item.showProgressBar ? View.VISIBLE : View.GONE);
            itemText.setText(item.itemTitle);
            // The title scales up with an overshoot on every bind, so scrolling the drawer replays
            // it for each row that comes back into view.
            itemText.startAnimation(AnimationFactory.getAnimation(viewGroup.getContext(), Interpolators.Overshoot, Animations.ScaleUp));
            itemImage.setImageResource(item.imageResource);
            view.setOnClickListener(item.onClickListener);

            // An empty subtitle is hidden with INVISIBLE, so the row keeps its layout width where
            // the badge would be.
            if (Utility.isNullOrEmpty(item.itemSubTitle))
                itemSubText.setVisibility(View.INVISIBLE);
            else
                setupDetailView(viewGroup, item, itemSubText);
        }

        return view;
    }

    private void setupDetailView(ViewGroup viewGroup, DashboardItem item, TextView itemSubText) {
        // The width in dp is chosen from the subtitle length: 1 or 2 characters give 28, exactly 3
        // give 35, 4 or more give 45. For example "7" gets 28dp and "120" gets 35dp.
        int getDp = 28;
        final int length = item.itemSubTitle.length();

        if (length > 3)
            getDp = 45;
        else if (length > 2)
            getDp = 35;

        // applyDimension multiplies by the screen density, so at a density of 2.0 a 45dp badge
        // becomes 90 pixels; the value is written into the view's existing layout params and
        // applies when the row is laid out.
        itemSubText.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDp, displayMetrics);

        // Notification items keep the badge background from the layout; other items lose it and
        // show as coloured text only.
        if (!item.isNotification) {
            itemSubText.setBackground(null);
            itemSubText.setTextColor(ETrackApp.getApp().getResources().getColor(R.color.xpo_blue));
        }

        itemSubText.setVisibility(View.VISIBLE);
        itemSubText.setText(item.itemSubTitle);
        itemSubText.startAnimation(AnimationFactory.getAnimation(viewGroup.getContext(), Interpolators.Overshoot, Animations.ScaleUp));
    }

    /**
     * Hides the content of a recycled row for a dummy item, clearing both the image and its
     * background.
     */
    private void clearViews(ImageView itemImage, TextView itemText, TextView itemSubText, View progressBar) {
        itemImage.setImageDrawable(null);
        itemImage.setBackground(null);
        itemText.setText("");
        itemSubText.setText("");
        itemSubText.setBackground(null);
        progressBar.setVisibility(View.GONE);
    }
}
