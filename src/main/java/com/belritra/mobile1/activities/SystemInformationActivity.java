package com.belritra.mobile1.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.LogHelper;
import com.belritra.mobile1.framework.SystemInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "Send eTrack Logs": shows the device and app information in SystemInformation's order and sends
 * the zipped logs by e-mail through LogHelper, with the driver's optional comment added to the
 * message.
 */
public class SystemInformationActivity extends BaseActivity {

    private static final String KEY = "key";
    private static final String VALUE = "value";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_information);
        Analytic.sendScreenView("SystemInformationActivity");

        List<Map<String, String>> rows = new ArrayList<>();
        for (Map.Entry<String, String> entry : SystemInformation.getSystemInformation().entrySet()) {
            Map<String, String> row = new HashMap<>();
            row.put(KEY, entry.getKey());
            row.put(VALUE, entry.getValue());
            rows.add(row);
        }
        ((ListView) findViewById(R.id.system_information_list)).setAdapter(new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2,
                new String[]{KEY, VALUE},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }

    public void onSendLogs(View view) {
        String comment = ((EditText) findViewById(R.id.system_log_comment)).getText().toString();
        new SendLogsTask().execute(comment);
    }

    /**
     * Building the log file reads logcat and the log folder, so it runs off the UI thread;
     * LogHelper opens the e-mail chooser on the UI thread itself.
     */
    private class SendLogsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.please_wait));
        }

        @Override
        protected Void doInBackground(String... comments) {
            LogHelper.sendLogEmail(comments[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideProgress();
        }
    }
}
