/*
 * Shows a stop's proof-of-delivery label and value, plus the customer signature image when one
 * exists. setStop must run before setView, because setView reads the stop that RouteStore resolves
 * from this activity's intent.
 */
package com.belritra.mobile1.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.model.IStop;

import java.io.File;

public class SignatureViewerActivity extends BaseActivity {
    private IStop stop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_viewer);
        setStop();
        setView();
    }

    private void setView() {
        ((TextView) findViewById(R.id.pod_label_readonly)).setText(stop.getPodLabel() + " - ");
        ((TextView) findViewById(R.id.pod_value_readonly)).setText(stop.getProofOfDelivery());

        View noImageText = findViewById(R.id.no_image_viewer_text);
        // Without a signature image only the placeholder text is shown; otherwise the image is
        // loaded from its file path through a file URI.
        if (!stop.hasCustomerSignatureImage()) {
            noImageText.setVisibility(View.VISIBLE);
        } else {
            noImageText.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.image_viewer_image)).setImageURI(Uri.fromFile(new File(stop.getCustomerSignatureImagePath())));
        }
    }

    private void setStop() {
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu item is reported as handled, but only the home button acts, by closing the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }
}
