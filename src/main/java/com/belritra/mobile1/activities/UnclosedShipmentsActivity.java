/*
 * Lists unclosed shipments in groups, filled by UnclosedShipmentAdapter. Every group is expanded
 * when the screen is built and stays open afterward.
 */
package com.belritra.mobile1.activities;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.UnclosedShipmentAdapter;

public class UnclosedShipmentsActivity extends BaseActivity {
    private UnclosedShipmentAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unclosed_shipments);
        initializeListView();
    }

    private void initializeListView() {
        adapter = new UnclosedShipmentAdapter();

        final ExpandableListView listView = (ExpandableListView) findViewById(R.id.unclosed_route_list);
        listView.setAdapter(adapter);

        // Expand group by default
        for (int i = 0; i < adapter.getGroupCount(); i++)
            listView.expandGroup(i);

        // Prevent collapsing on group click
        listView.setOnGroupClickListener((expandableListView, view, i, l) -> {
            // Expands the clicked group again and returns true, so the click counts as handled and
            // the list's default collapse never runs.
            listView.expandGroup(i);
            return true;
        });
    }
}
