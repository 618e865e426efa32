package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.TransactionAdapter;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;

/**
 * Debug view of what is stored on the device, through TransactionAdapter: record counts per
 * upload request, transaction and entity table, and file counts per image folder. Tapping a group
 * or a row asks before deleting its data; the button at the bottom deletes every image except the
 * contractor signature.
 */
public class TransactionSummaryActivity extends BaseActivity {

    private TransactionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_summary);

        adapter = new TransactionAdapter(this);
        final ExpandableListView listView = (ExpandableListView) findViewById(R.id.transaction_list);
        listView.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        // Groups stay expanded, so a group tap is free to offer deleting the whole group.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                adapter.groupClicked(groupPosition);
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                adapter.childClicked(groupPosition, childPosition);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    public void onDeleteAllImages(View view) {
        new EtrackAlertDialogBuilder(this)
                .setMessage(R.string.transaction_delete_all_images_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        adapter.deleteAllImages();
                        adapter.notifyDataSetChanged();
                    }
                })
                .show();
    }
}
