package com.belritra.mobile1.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ServicesAdapter;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.transactions.StopServiceStatusTransaction;

/**
 * Lists the services of the stop given in the intent ("stopPKey", or "GroupId" and "routePKey"
 * for a combined stop) through ServicesAdapter, where each service is marked done or not done.
 * When a service has a checklist, the adapter opens it with request code 122 and keeps the new
 * status pending; the status is saved only when the checklist comes back with RESULT_OK.
 */
public class ServicesActivity extends BaseActivity {

    private static final int SERVICE_CHECKLIST_REQUEST = 122;

    private IStop stop;
    private ServicesAdapter adapter;
    private ExpandableListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        Analytic.sendScreenView("ServicesActivity");

        stop = RouteStore.getInstance().getStopBy(getIntent());
        adapter = new ServicesAdapter(stop, this);
        // A status still waiting for its checklist survives a configuration change.
        StopServiceStatusTransaction pendingTransaction = (StopServiceStatusTransaction) getLastNonConfigurationInstance();
        if (pendingTransaction != null) {
            adapter.setTransaction(pendingTransaction);
        }

        listView = (ExpandableListView) findViewById(R.id.services_list);
        listView.setAdapter(adapter);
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
        bindData();
    }

    private void bindData() {
        adapter.updateData(stop);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return adapter.getTransaction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled checklist leaves the pending status unsaved.
        if (requestCode == SERVICE_CHECKLIST_REQUEST && resultCode == RESULT_OK) {
            adapter.saveServiceStatus();
        }
    }
}
