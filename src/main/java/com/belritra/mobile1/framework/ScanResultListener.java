/*
 * Callback contract a scanning screen implements, giving scan code its activity and stop, pausing
 * and resuming scanning, item counts, and success or failure UI updates.
 */
package com.belritra.mobile1.framework;

import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.ScanResults;

public interface ScanResultListener {
    BaseActivity getContext();
    IStop getStop();

    void stopScanning();
    void restartScanningAfterSuccess();
    void restartScanningAfterError();
    int getTotalItemCount();
    int getScannedItemCount();
    void updateUIForScanSuccess(ScanResults scanResult, int numberOfItemsScanned);
    void updateUIForScanFailure();

}
