/*
 * Form for adding a new accessorial to a stop, or for editing the quantity of an existing one,
 * chosen by the "fromEdit" intent extra. Both modes fill availableAccessorialHashValues, a list of
 * string maps keyed by names such as "accessorialPKey", "maxValue" and "shipmentNumber". The inner
 * SpinnerAdapter reads that list directly instead of its own storage. In add mode a background
 * task fills the list from the stop; in edit mode a single map is built from the serialized view
 * model and the spinner is locked. The proceed button checks the typed quantity against the
 * selected map's maxValue and then saves StopAccessorial rows. Edit mode updates every matching
 * row; add mode inserts an editable row for this stop plus read-only copies for the shipment's
 * other applicable stops.
 */
package com.belritra.mobile1.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.AccessorialItemViewModel;
import com.belritra.mobile1.adapters.model.AvailableAccessorialGroupViewModel;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.AvailableStopAccessorial;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopAccessorial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddAccessorialsActivity extends BaseActivity {
    private SpinnerAdapter adapter;
    private Spinner spinner;
    private EditText accessorialQuantity;
    private TextView unitValue, maxValue, addAccessorialCaption;
    /**
     * Shared backing list for the spinner: spinner positions are indexes into it, and all field
     * lookups go through its string keys.
     */
    private ArrayList<HashMap<String, String>> availableAccessorialHashValues = new ArrayList<>();
    /**
     * Stays -1 until the spinner's selection listener first fires.
     */
    private int selectedPosition = -1;
    /**
     * Set inside setStop and read by onCreate only after setStop returns, to swap the title and
     * caption.
     */
    private boolean fromEdit = false;
    private AccessorialItemViewModel accessorialViewModel;
    private IStop stop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_accessorials);
        // setView must come before setStop, because setDataForEdit and getData use the views and
        // the adapter it creates.
        setView();
        setButtonListener();
        setStop();
        if (fromEdit) {
            setTitle(R.string.title_activity_edit_accessorials);
            addAccessorialCaption.setText(R.string.accessorial_edit);
        }
    }

    private void setStop() {
        if (getIntent().getBooleanExtra("fromEdit", false)) {
            fromEdit = true;
            // In edit mode the stop is not looked up and stays null; only the view model and the
            // intent's shipmentNumber are used.
            accessorialViewModel = (AccessorialItemViewModel) getIntent().getSerializableExtra("accessorialViewModel");
            setDataForEdit();
        } else {
            stop = RouteStore.getInstance().getStopBy(getIntent());
            setDataForAdd();
        }

    }

    private void setDataForAdd() {
        new LoadData().execute();
    }

    private void setDataForEdit() {
        HashMap<String, String> accessorialMap = new HashMap<>();
        // The "" + prefix turns each value into a string, so a null field is stored as the text
        // "null".
        accessorialMap.put("accessorialPKey", "" + accessorialViewModel.accessorialPKey);
        accessorialMap.put("accessorialName", "" + accessorialViewModel.accessorialName);
        accessorialMap.put("unit", "" + accessorialViewModel.unit);
        accessorialMap.put("maxValue", "" + accessorialViewModel.maxValue);
        // The shipment number comes from the intent rather than the view model; saveAccessorial
        // reads it back from index 0 of the list.
        accessorialMap.put("shipmentNumber", "" + getIntent().getStringExtra("shipmentNumber"));
        accessorialMap.put("stopPKey", "" + accessorialViewModel.stopPKey);

        availableAccessorialHashValues.add(accessorialMap);
        // The adapter keeps no copy of the data, so notifying is enough for it to pick up the new
        // single entry.
        adapter.updateData();
        // Locked so an edit can only change the quantity, never which accessorial is being edited.
        spinner.setEnabled(false);
        unitValue.setText("" + accessorialViewModel.unit);
        maxValue.setText("" + accessorialViewModel.maxValue);
        accessorialQuantity.setText("" + accessorialViewModel.quantity);
    }

    private void setButtonListener() {
        findViewById(R.id.back_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.proceed_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isValidationSuccess()) {
                    saveAccessorial();
                }
            }
        });
    }

    private boolean isValidationSuccess() {
        boolean isValid = true;
        // The selected map supplies maxValue for the upper bound.
        if (selectedPosition == -1) {
            return false;
        }
        HashMap<String, String> accessorialSelected = availableAccessorialHashValues.get(selectedPosition);
        int quantity, maxValue;
        // Only one dialog is shown per check. For example, with maxValue "3", an entry of 5 gives
        // the invalid-quantity alert, 0 or a negative number gives the zero alert, and an empty
        // field gives the empty alert.
        if (accessorialQuantity.getText().toString() != null && !accessorialQuantity.getText().toString().isEmpty()) {
            quantity = Integer.parseInt(accessorialQuantity.getText().toString());
            maxValue = Integer.parseInt(accessorialSelected.get("maxValue"));
            if (quantity > maxValue) {
                new EtrackAlertDialogBuilder(this)
                        .setMessage(getString(R.string.invalid_quantity_message))
                        .setTitle(R.string.alert)
                        .setNegativeButton(R.string.ok, null)
                        .show();
                isValid = false;
            } else if (quantity <= 0) {
                new EtrackAlertDialogBuilder(this)
                        .setMessage(getString(R.string.Zero_quantity_message))
                        .setTitle(R.string.alert)
                        .setNegativeButton(R.string.ok, null)
                        .show();
                isValid = false;
            }
        } else {
            new EtrackAlertDialogBuilder(this)
                    .setMessage(getString(R.string.empty_quantity_message))
                    .setTitle(R.string.alert)
                    .setNegativeButton(R.string.ok, null)
                    .show();
            isValid = false;
        }
        return isValid;
    }

    private void setView() {
        accessorialQuantity = (EditText) findViewById(R.id.accessorialQuantity);
        unitValue = (TextView) findViewById(R.id.unitValue);
        maxValue = (TextView) findViewById(R.id.maxValue);
        addAccessorialCaption = (TextView) findViewById(R.id.addAccessorialCaption);
        spinner = (Spinner) findViewById(R.id.accessorial_spinner);
        adapter = new SpinnerAdapter(ETrackApp.getCurrentActivity(), R.layout.row_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_resource);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                // The unit and max labels change only when the map has those keys; for example,
                // maxValue "10" shows "Max Value 10".
                selectedPosition = position;
                if (availableAccessorialHashValues.get(position) != null && availableAccessorialHashValues.get(position).get("unit") != null)
                    unitValue.setText(availableAccessorialHashValues.get(position).get("unit"));
                if (availableAccessorialHashValues.get(position) != null && availableAccessorialHashValues.get(position).get("maxValue") != null)
                    maxValue.setText("Max Value " + availableAccessorialHashValues.get(position).get("maxValue"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
                Toast.makeText(ETrackApp.getCurrentActivity(), "Nothing selected", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getData(ArrayList<HashMap<String, String>> availableAccessorialHashVal) {
        // The list is cleared and refilled in place, so the adapter keeps reading the same list
        // object.
        availableAccessorialHashValues.clear();
        availableAccessorialHashValues.addAll(availableAccessorialHashVal);
        adapter.notifyDataSetChanged();

    }

    private void saveAccessorial() {

        if (fromEdit) {
            // Edit mode finds every row for the shipment number and accessorial key and sets the
            // new quantity on each one. finish() does not stop the loop, so all the rows are still
            // saved. If no rows match, nothing is saved and the screen stays open.
            List<StopAccessorial> editAccessorialList = StopAccessorial.getAccessorialForShipment(availableAccessorialHashValues.get(0).get("shipmentNumber"), accessorialViewModel.accessorialPKey);
            for (StopAccessorial singleStopAccessorial : editAccessorialList) {
                singleStopAccessorial.Quantity = Integer.parseInt(accessorialQuantity.getText().toString());
                singleStopAccessorial.save();
                finish();
            }
        } else {
            // Add mode saves nothing until the spinner has reported a selection.
            if (selectedPosition != -1) {
                HashMap<String, String> accessorialSelected = availableAccessorialHashValues.get(selectedPosition);
                try {
                    StopAccessorial stopAccessorial = new StopAccessorial();
                    // This stop's own row is Pending and fully editable. canAdd and canView are
                    // parsed from the map's strings, so a missing key parses as false.
                    stopAccessorial.transactionStatus = TransactionStatus.Pending;
                    stopAccessorial.accessorialPKey = Long.parseLong(accessorialSelected.get("accessorialPKey"));
                    stopAccessorial.stopPKey = Long.parseLong(accessorialSelected.get("stopPKey"));
                    stopAccessorial.Quantity = Integer.parseInt(accessorialQuantity.getText().toString());
                    stopAccessorial.shipmentNumber = accessorialSelected.get("shipmentNumber");
                    stopAccessorial.canAdd = Boolean.parseBoolean(accessorialSelected.get("canAdd"));
                    stopAccessorial.canView = Boolean.parseBoolean(accessorialSelected.get("canView"));
                    stopAccessorial.canEdit = true;
                    stopAccessorial.canDelete = true;
                    stopAccessorial.save();

                    //also add the accessorial to the other stops of the shipment it applies to
                    List<Stop> listOfStops = Stop.getStopsByShipmentPKey(Long.parseLong(accessorialSelected.get("shipmentPKey")));
                    // Each stop of the same shipment where the accessorial applies gets a copy
                    // with the same quantity. The pKey comparison skips the source stop, so it
                    // does not get a second row.
                    for (Stop singleStop : listOfStops) {
                        if (AvailableStopAccessorial.isAccessorialApplicable(singleStop, Long.parseLong(accessorialSelected.get("accessorialPKey"))) &&
                                singleStop.pKey != Long.parseLong(accessorialSelected.get("stopPKey"))) {
                            StopAccessorial stopAccessorialForStop = new StopAccessorial();
                            stopAccessorialForStop.accessorialPKey = Long.parseLong(accessorialSelected.get("accessorialPKey"));
                            stopAccessorialForStop.stopPKey = singleStop.pKey;
                            stopAccessorialForStop.Quantity = Integer.parseInt(accessorialQuantity.getText().toString());
                            stopAccessorialForStop.shipmentNumber = accessorialSelected.get("shipmentNumber");
                            stopAccessorialForStop.transactionStatus = TransactionStatus.Pending;
                            // The copies are locked against add, edit and delete; only canView
                            // follows the source map.
                            stopAccessorialForStop.canAdd = false;
                            stopAccessorialForStop.canView = Boolean.parseBoolean(accessorialSelected.get("canView"));
                            stopAccessorialForStop.canEdit = false;
                            stopAccessorialForStop.canDelete = false;
                            stopAccessorialForStop.save();
                        }
                    }
                    // The screen closes only after every save succeeds. Any exception, such as a
                    // failed number parse, is printed and the screen stays open, while rows saved
                    // before the failure remain.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    class LoadData extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... voids) {
            return AvailableAccessorialGroupViewModel.mapFrom(stop);
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> availableAccessorials) {
            getData(availableAccessorials);
        }
    }

    /**
     * The ArrayAdapter's own item storage is never filled. getCount and both view methods read the
     * outer list, so notifyDataSetChanged after that list changes is what refreshes the spinner.
     */
    public class SpinnerAdapter extends ArrayAdapter {
        Context context;

        public SpinnerAdapter(Context ctx, int txtViewResourceId) {
            super(ctx, txtViewResourceId);
            context = ctx;
        }

        public void updateData() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return availableAccessorialHashValues.size();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // A fresh row is inflated on every call; convertView is not reused.
            View view = getLayoutInflater().inflate(R.layout.row_spinner_item, parent, false);
            // A null map leaves the row's text at its layout default.
            if (availableAccessorialHashValues.get(position) != null) {
                TextView accessorialTV = (TextView) view.findViewById(R.id.rowItem);
                accessorialTV.setText(availableAccessorialHashValues.get(position).get("accessorialName"));
            }
            return view;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {

            View view = getLayoutInflater().inflate(R.layout.spinner_drop_down_resource, parent, false);
            if (availableAccessorialHashValues.get(position) != null) {
                TextView dropDownTV = ((TextView) view.findViewById(R.id.checkedTextView));
                dropDownTV.setText(availableAccessorialHashValues.get(position).get("accessorialName"));
            }
            return view;
        }
    }

}
