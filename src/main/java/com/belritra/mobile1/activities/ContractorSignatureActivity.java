/*
 * Collects the contractor's signature once: if one is already stored, the activity finishes at
 * once with result code 2 and never shows its layout. Otherwise the user draws in SignatureView
 * and saves. A valid drawing is resized and written as a PNG to the contractor signature path,
 * queued through ContractorService, and the activity then finishes with the same result code 2.
 */
package com.belritra.mobile1.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.controls.SignatureView;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.services.ContractorService;
import com.belritra.mobile1.services.ImageService;

public class ContractorSignatureActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utility.Storage.hasContractorSignature()) {
            finishSelf();
        } else {
            setContentView(R.layout.activity_contractor_signature);
            Analytic.sendScreenView("ContractorSignatureActivity");
        }
    }

    @Override
    public boolean canShowAppUpdateAlert() {
        return false;
    }

    private void finishSelf() {
        setResult(2);
        finish();
    }

    public void onResetSignature(View view) {
        SignatureView signatureView = (SignatureView) findViewById(R.id.signatureView);
        signatureView.reset();
    }

    public void onSaveSignature(View view) {
        SignatureView signatureView = (SignatureView) findViewById(R.id.signatureView);

        // An invalid drawing only shows a toast and keeps the screen open, so the user can retry
        // or reset.
        if (!signatureView.isValid()) {
            Toast.makeText(this, R.string.signature_unacceptable, Toast.LENGTH_SHORT).show();
            return;
        }
        Analytic.setData("Activity", "SaveSignature", "ContractorSignatureActivity", null);
        ImageService.resizeAndSavePngImage(signatureView.getBitmap(), Utility.Storage.getContractorSignatureImageFilePath());
        new ContractorService().enqueueContractorSignature();
        finishSelf();
    }
}
