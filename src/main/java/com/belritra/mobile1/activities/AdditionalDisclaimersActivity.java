/*
 * Lists the additional disclaimers of the stop found from the launching intent. onCreate resolves
 * the stop through RouteStore before building the adapter from it, and onOK closes the screen.
 */
package com.belritra.mobile1.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.AdditionalDisclaimersAdapter;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.model.IStop;

public class AdditionalDisclaimersActivity extends BaseActivity {

    private IStop stop;
    private AdditionalDisclaimersAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_disclaimers);
        setStop();
        initializeListView();
    }

    private void setStop() {
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    private void initializeListView() {
        adapter = new AdditionalDisclaimersAdapter(stop);

        ListView listView = (ListView) findViewById(R.id.additional_disclaimers_list);
        listView.setAdapter(adapter);
    }

    /**
     * The View parameter matches the signature Android requires for a method named in a layout's
     * onClick attribute.
     */
    public void onOK(View v) {
        finish();
    }
}
