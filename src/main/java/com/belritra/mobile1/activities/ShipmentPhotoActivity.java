/*
 * Shows the photos stored for one stop in a grid and lets the user capture more through the camera
 * screen. onCreate reads the stop key and flags from the intent, builds ImageDetail entries from
 * files on disk that have a saved ImageTransaction, and hands them to the grid adapter. Tapping
 * the add-photos item reserves a file path, may ask for a photo type in a dialog, and launches
 * CameraImageCapture. onActivityResult then saves a transaction for that path and appends it to
 * the adapter. filePath and selectedImageType carry state across the camera round trip and are
 * written into the saved instance state.
 */
package com.belritra.mobile1.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ImageTypeAdapter;
import com.belritra.mobile1.adapters.PhotoWithTypeAdapter;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ImageDetail;
import com.belritra.mobile1.model.data.ImageType;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;

import java.util.ArrayList;
import java.util.Date;

public class ShipmentPhotoActivity extends BaseActivity {

    TextView noShipmentPhotosTextView;
    /**
     * Set from the intent; when false, onCaptureImageMenuTap skips the type dialog and goes
     * straight to the camera.
     */
    private boolean canCapturePhotoType;

    private PhotoWithTypeAdapter photoAdapter = null;
    private MenuItem addPhotosMenuItem;
    /**
     * Bundle keys that onSaveInstanceState and onRestoreInstanceState use to keep filePath and
     * selectedImageType while the camera screen is in front.
     */
    private static final String filePathKey = "filePath";
    private static final String imageTypeKey = "imageType";

    /**
     * Path reserved by getImageFilePath before the camera starts; onActivityResult reads it back,
     * so it must survive the activity being recreated.
     */
    private String filePath;
    private Long stopPKey;

    /**
     * If either stop flag is true, the add-photos menu item is hidden; isStopComplete also turns
     * off deleting in the swipe viewer.
     */
    private boolean isStopComplete;
    private boolean isStopAttempted;

    /**
     * Null when no type was chosen; the transaction is then saved with type key 0 and the camera
     * gets an empty description.
     */
    private ImageType selectedImageType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment_photos);
        Analytic.sendScreenView("ShipmentPhotoActivity");
        // A missing stopPKey extra yields 0, which is then used as the folder key "0".
        stopPKey = getIntent().getLongExtra("stopPKey", 0);
        canCapturePhotoType = getIntent().getBooleanExtra("canCapturePhotoType", false);
        isStopComplete = getIntent().getBooleanExtra("IsStopComplete", false);
        isStopAttempted = getIntent().getBooleanExtra("IsStopAttempted", false);
        noShipmentPhotosTextView = (TextView) findViewById(R.id.text_view_shipment_photos);
        // The adapter is built once here; onResume refreshes it through
        // checkIfPhotosHaveBeenDeleted instead of rebuilding it.
        photoAdapter = new PhotoWithTypeAdapter(getShipmentPhotosMap(String.valueOf(stopPKey)));
        GridView gridView = (GridView) findViewById(R.id.shipment_photos_gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent popUp = new Intent(getApplicationContext(), ImageSwipeViewerActivity.class);
                popUp.putExtra("IMAGES", photoAdapter.getPhotos());
                popUp.putExtra("CURRENT_ITEM", position);
                // The viewer offers deletion only while the stop is not complete.
                popUp.putExtra("imageDeleteAllowed", !isStopComplete);
                startActivity(popUp);
            }
        });
        gridView.setAdapter(photoAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(filePathKey, filePath);
        outState.putSerializable(imageTypeKey, selectedImageType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        filePath = (String) savedInstanceState.getSerializable(filePathKey);
        selectedImageType = (ImageType) savedInstanceState.getSerializable(imageTypeKey);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return, including from the viewer and the camera, so the count behind the
        // empty text and the menu visibility is current.
        photoAdapter.checkIfPhotosHaveBeenDeleted();
        setVisibilityOfAddPhotosMenuItem();
        if (photoAdapter.getCount() == 0) {
            noShipmentPhotosTextView.setVisibility(View.VISIBLE);
        } else {
            noShipmentPhotosTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.shipment_photos_menu, menu);
        addPhotosMenuItem = menu.findItem(R.id.add_photos);
        // The menu can be created after onResume, so visibility is applied again once the item
        // exists; before that, setVisibilityOfAddPhotosMenuItem ignores the null item.
        setVisibilityOfAddPhotosMenuItem();
        return true;
    }

    private ArrayList<String> getShipmentPhotos(String stopPKey) {
        String shipmentPhotosFolder = Utility.Storage.getShipmentPhotosProcessedDirectory(stopPKey);
        // Falls back to the plain photos directory when the processed-directory lookup returns
        // null.
        if (shipmentPhotosFolder == null) shipmentPhotosFolder = Utility.Storage.getShipmentPhotosDirectory(stopPKey);
        return Utility.Storage.getFilesAtPath(shipmentPhotosFolder);
    }

    private ArrayList<ImageDetail> getShipmentPhotosMap(String stopPKey) {
        ArrayList<String> shipmentPhotos = getShipmentPhotos(stopPKey);
        ArrayList<ImageDetail> imageDetails = new ArrayList<>();

        for (String photoPath : shipmentPhotos) {
            ImageTransaction imageTransaction = ImageTransaction.getByPath(photoPath);
            // Files with no saved ImageTransaction are left out of the grid; a type that is not
            // found gives an empty description.
            if (imageTransaction != null) {
                ImageType imageType = ImageType.getBy(imageTransaction.getExtraAsImageTypePkey());
                imageDetails.add(new ImageDetail(imageTransaction.filePath, imageType == null ? "" : imageType.description));
            }
        }
        return imageDetails;
    }

    private void setVisibilityOfAddPhotosMenuItem() {
        // Example: with a maximum of 5 photos and 5 already in the adapter, the item is hidden
        // even for an open, unattempted stop.
        boolean hideAddPhotosMenuItem = photoAdapter.getCount() >= Settings.getInstance().getMaxPhotosAllowed()
                || isStopComplete
                || isStopAttempted;

        if (addPhotosMenuItem != null)
            addPhotosMenuItem.setVisible(!hideAddPhotosMenuItem);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.add_photos:
                onCaptureImageMenuTap();
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Camera_Request is the request code given in gotoCameraImageCapture.
            if (requestCode == Constants.RequestCode.Camera_Request) {
                if (filePath == null) {
                    Utility.logError("ETrack_CameraImage", getString(R.string.shipment_photo_image_capture_issue));
                    return;
                }
                // A null selected type is stored as the key string "0".
                final String imagePkeyString = String.valueOf(selectedImageType != null ?  selectedImageType.pKey : 0);
                final ImageTransaction imageTransaction = new ImageTransaction(filePath, imagePkeyString, new Date());
                imageTransaction.save();

                // The type is looked up again from the saved transaction's extra, so the label
                // shown matches what the transaction recorded.
                ImageType imageType = ImageType.getBy(imageTransaction.getExtraAsImageTypePkey());
                photoAdapter.add(new ImageDetail(imageTransaction.filePath, imageType == null ? "" :  imageType.description));
                // Checked again because the new photo can reach the maximum and hide the add item.
                setVisibilityOfAddPhotosMenuItem();
            }
        }
    }

    private String getImageFilePath() {
        String path = Utility.Storage.getShipmentPhotosDirectory(String.valueOf(stopPKey));
        // The name is the next 1-based position, an underscore, the current time in milliseconds,
        // and .jpg. For example, with two photos shown the name starts with "3_".
        String fileName = String.valueOf(photoAdapter.getCount() + 1) + "_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        // The path is also stored in the field, so the caller and onActivityResult see the same
        // value.
        filePath = Utility.Storage.getPath(path, fileName);

        return filePath;
    }

    private void onCaptureImageMenuTap() {
        filePath = getImageFilePath();
        Utility.logInfo("ETrack_CameraImage", String.format(getString(R.string.camera_image_capture_file_path), filePath));

        final ImageTypeAdapter imageTypeAdapter = new ImageTypeAdapter();
        // The type dialog appears only when at least one type exists and type capture is allowed.
        if (imageTypeAdapter.getCount() == 0 || !canCapturePhotoType) {
            gotoCameraImageCapture();
        } else {
            // Cleared before the dialog opens; the camera is launched only from an item click, so
            // closing the dialog without a pick starts nothing.
            selectedImageType = null;

            ListView lv = new ListView(this);
            lv.setAdapter(imageTypeAdapter);

            final AlertDialog dialog = new EtrackAlertDialogBuilder(this)
                    .setTitle("Select Photo Type")
                    .setView(lv)
                    .create();

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View itemView, int position, long id) {
                    dialog.dismiss();
                    // The tapped row's item is read from the list's own adapter, which is
                    // imageTypeAdapter.
                    selectedImageType = (ImageType) ((ListView) adapter).getAdapter().getItem(position);

                    gotoCameraImageCapture();
                }
            });
            dialog.show();
        }
    }

    private void gotoCameraImageCapture() {
        Intent intent = new Intent(getApplicationContext(), CameraImageCapture.class);
        intent.putExtra("imageFileName", filePath);
        intent.putExtra("imageTypeDesc", selectedImageType != null ? selectedImageType.description : "");
        // The result comes back to onActivityResult under Camera_Request, where filePath must
        // still be set.
        startActivityForResult(intent, Constants.RequestCode.Camera_Request);
    }
}
