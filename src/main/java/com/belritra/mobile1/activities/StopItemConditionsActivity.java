/*
 * Shows the item conditions recorded on one stop as groups that are always expanded, and opens the
 * image viewer with deletion disabled when an image in the list is tapped. The stop is resolved
 * once from the launching intent in onCreate, and the list is rebuilt from it on every resume. The
 * adapter receives the activity as its ImageTapListener and routes taps back to onImageTapped.
 */
package com.belritra.mobile1.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.StopItemConditionsAdapter;
import com.belritra.mobile1.adapters.model.ItemConditionGroupViewModel;
import com.belritra.mobile1.adapters.viewhelper.ImageTag;
import com.belritra.mobile1.adapters.viewhelper.ImageTapListener;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.model.IStop;

public class StopItemConditionsActivity extends BaseActivity implements ImageTapListener {

    private IStop stop;
    private ExpandableListView listView;
    private StopItemConditionsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_conditions_on_stop);

        setStop();
        setupListView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding here shows changes made while another screen was in front.
        bindData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Items other than home go to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void setupListView() {
        adapter = new StopItemConditionsAdapter(this);
        listView = (ExpandableListView) findViewById(R.id.itemConditions);
        listView.setAdapter(adapter);
        // Groups always stay expanded
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming the click stops groups collapsing; bindData expands them all.
                return true;
            }
        });
    }

    private void setStop() {
        this.stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    private void bindData() {
        adapter.updateData(ItemConditionGroupViewModel.mapFrom(stop));

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public void onImageTapped(View view) {
        // The ImageTag under the R.string.ModelId key supplies the file path passed to the viewer.
        ImageTag tag = (ImageTag) view.getTag(R.string.ModelId);
        startActivity(new Intent(getApplicationContext(), ImageViewerActivity.class)
                .putExtra("imageFilePath", tag.filePath)
                .putExtra("imageDeleteAllowed", false));
    }
}
