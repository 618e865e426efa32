/*
 * Shows the released app versions in a list. onCreate sets the layout, reports the screen view,
 * fills the list from AppVersion.getAll() through AppVersionsAdapter, and shows the
 * no_app_versions view when that list is empty.
 */
package com.belritra.mobile1.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.AppVersionsAdapter;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.model.data.AppVersion;

/**
 * "What's New": the released app versions stored from the last download, with their change logs.
 */
public class AppVersionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_versions);
        Analytic.sendScreenView("AppVersionsActivity");

        ListView listView = (ListView) findViewById(R.id.app_versions_list);
        // The versions are read only once, when the activity is created.
        listView.setAdapter(new AppVersionsAdapter(AppVersion.getAll()));
        listView.setEmptyView(findViewById(R.id.no_app_versions));
    }
}
