/*
 * Lets the user build a list of location sets for one exception type and return them to the caller
 * as JSON. Each set is a chosen group of condition location codes. The add menu item opens a
 * multi-choice dialog. Its OK button turns the checked indexes into codes, rejects duplicates and
 * empty sets, then appends the set to conditionSets and refreshes the adapter. The OK view button
 * returns RESULT_OK with "LocationSets" only when at least one set exists; the payload is an array
 * of arrays of code pKeys, e.g. [[3,7],[5]].
 */
package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.LocationSetsAdapter;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.model.data.ConditionLocationCode;
import com.belritra.mobile1.model.data.ExceptionType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LocationSetsActivity extends BaseActivity {

    /**
     * Backing list for the adapter; it only grows, through the dialog's OK handler.
     */
    private final List<LocationSetsAdapter.LocationSet> conditionSets = new ArrayList<>();
    private LocationSetsAdapter adapter;
    private ExceptionType exceptionType;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_sets);
        initializeListView();
        // -1 is passed when the extra is absent; the title is set only if a matching type is
        // found.
        exceptionType = ExceptionType.getByPKey(getIntent().getLongExtra("exceptionTypePKey", -1 ));
        if( exceptionType != null )
            setTitle( exceptionType.description );
    }

    private void initializeListView()
    {
        adapter = new LocationSetsAdapter( conditionSets );
        ListView locationSetsListView = (ListView)findViewById( R.id.location_sets_list );
        locationSetsListView.setAdapter(adapter);
        // The empty view stays visible until the first set is added.
        locationSetsListView.setEmptyView(findViewById(R.id.no_location_sets));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.location_set_menu, menu);
        MenuItem addLocationSet = menu.findItem( R.id.add_location_set );
        addLocationSet.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            // The up/home action simply closes the screen without a result.
            case android.R.id.home:

                finish();
                break;

            case R.id.add_location_set:
                addLocationSet();
                break;

            default:
                break;
        }

        // Returns true for every item, including ones not handled here.
        return true;
    }

    private void addLocationSet() {

        // Positions of checked rows in conditionLocationCodes, kept ascending so the same checks
        // made in any order produce codes in the same order.
        final List<Integer> selectedLocationCodes = new ArrayList<>();
        // Fetched once per dialog; the dialog rows and the OK handler's index lookups both use
        // this list, so index i means the same code in both.
        final List<ConditionLocationCode> conditionLocationCodes = ConditionLocationCode.getAll();

        new EtrackAlertDialogBuilder(this)
                .setTitle(getString(R.string.select_location))
                .setMultiChoiceItems(ConditionLocationCode.convert(conditionLocationCodes), null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            // Keep the selected indexes in ascending order
                            boolean added = false;
                            for (int i = 0; i < selectedLocationCodes.size(); i++) {
                                // Example: with [1,4] selected, checking 2 inserts before 4 to
                                // give [1,2,4]; checking 6 finds no larger index and is appended.
                                if( selectedLocationCodes.get(i) > which ) {
                                    selectedLocationCodes.add(i, which );
                                    added = true;
                                    break;
                                }
                            }
                            if(!added)
                                selectedLocationCodes.add(which);
                        } else if (selectedLocationCodes.contains(which)) {
                            // indexOf(Integer.valueOf(which)) removes by value; remove(which) on
                            // its own would remove by position.
                            selectedLocationCodes.remove(selectedLocationCodes.indexOf(Integer.valueOf(which)));
                        }
                    }
                })
                .setPositiveButton(getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // A new set is built on every OK press from the current selection.
                        LocationSetsAdapter.LocationSet conditionSet = new LocationSetsAdapter.LocationSet();
                        List<ConditionLocationCode> codes = new ArrayList<>();

                        for( Integer code : selectedLocationCodes )
                            codes.add(conditionLocationCodes.get(code));

                        conditionSet.setLocationCodes(codes);

                        // A duplicate is reported with a toast, while an empty selection is
                        // dropped silently.
                        if( !isUniqueConditionSet(conditionSet))
                            showShortToast(getString(R.string.LocationSetAlreadyAdded));
                        else if(!isLocationSetEmpty(conditionSet)) {

                            conditionSets.add(conditionSet);
                            adapter.updateData(conditionSets);
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        selectedLocationCodes.clear();
                    }
                })
                .show();
    }

    private boolean isLocationSetEmpty(LocationSetsAdapter.LocationSet conditionSet) {
        return conditionSet.getNoOfCodes() == 0;
    }

    private boolean isUniqueConditionSet(LocationSetsAdapter.LocationSet locationSet) {

        for (LocationSetsAdapter.LocationSet set:conditionSets)
        {
            // Sets count as equal when their string forms match, ignoring case.
            if( set.toString().equalsIgnoreCase(locationSet.toString()) )
                return false;
        }

        return true;
    }

    public void onOK(View view) {

        // At least one set is required; the toast names the exception type when one was found.
        if( conditionSets.isEmpty() )
            showShortToast( String.format(getString(R.string.location_set_add), exceptionType != null ? exceptionType.description : ""));

        else
        {
            setResult(RESULT_OK, new Intent().putExtra("LocationSets", getSerializedConditionSets()));
            finish();
        }
    }

    private String getSerializedConditionSets() {

        JSONArray conditions = new JSONArray();

        for( LocationSetsAdapter.LocationSet conditionSet : conditionSets )
        {
            JSONArray codes = new JSONArray();
            // Only each code's pKey is serialized.
            for( ConditionLocationCode code : conditionSet.codes )
                codes.put(code.pKey);
            conditions.put(codes);
        }

        return conditions.toString();
    }

    public void onCancel(View view) {
        finish();
    }

}
