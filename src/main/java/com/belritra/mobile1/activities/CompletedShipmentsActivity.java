package com.belritra.mobile1.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.CompletedShipmentsAdapter;
import com.belritra.mobile1.framework.Analytic;

/**
 * The driver's completed shipments, grouped by route, each with its upload status, through
 * CompletedShipmentsAdapter. The list is read again every time the screen comes to the front.
 */
public class CompletedShipmentsActivity extends BaseActivity {

    private CompletedShipmentsAdapter adapter;
    private ExpandableListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed_shipments);
        Analytic.sendScreenView("CompletedShipmentsActivity");

        adapter = new CompletedShipmentsAdapter();
        listView = (ExpandableListView) findViewById(R.id.completed_shipments_list);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.no_completed_shipments));
        // Groups stay expanded: group clicks are consumed.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.updateData();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }
}
