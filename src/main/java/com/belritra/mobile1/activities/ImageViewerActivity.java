package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.BitmapLoader;

import java.io.File;

/**
 * Full-screen view of the image file in the "imageFilePath" extra. When "imageDeleteAllowed" is
 * true a delete button is shown; confirming it finishes with result 5555 (DELETE_IMAGE) and the
 * caller deletes the image.
 */
public class ImageViewerActivity extends BaseActivity {

    private static final int DELETE_IMAGE = 5555;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Analytic.sendScreenView("ImageViewerActivity");

        String imageFilePath = getIntent().getStringExtra("imageFilePath");
        View noImageText = findViewById(R.id.no_image_viewer_text);
        if (imageFilePath == null || !new File(imageFilePath).exists()) {
            noImageText.setVisibility(View.VISIBLE);
        } else {
            noImageText.setVisibility(View.GONE);
            // Sampled down to the screen size, so a full camera photo does not exhaust memory.
            Point screenSize = new Point();
            getWindowManager().getDefaultDisplay().getSize(screenSize);
            ((ImageView) findViewById(R.id.image_viewer_image)).setImageBitmap(
                    BitmapLoader.decodeSampledBitmapFromFile(imageFilePath, screenSize.x, screenSize.y));
        }

        boolean imageDeleteAllowed = getIntent().getBooleanExtra("imageDeleteAllowed", false);
        findViewById(R.id.image_viewer_delete).setVisibility(imageDeleteAllowed ? View.VISIBLE : View.GONE);
    }

    public void onDeleteImage(View view) {
        new EtrackAlertDialogBuilder(this)
                .setMessage(R.string.image_delete_confirmation_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Analytic.setData("Activity", "DeleteImage", "ImageViewerActivity", null);
                        setResult(DELETE_IMAGE);
                        finish();
                    }
                })
                .show();
    }
}
