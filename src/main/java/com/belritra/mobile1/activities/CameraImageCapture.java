/*
 * Takes a photo into the file path passed as the "imageFileName" extra, then resizes that file in
 * place. On create it asks PermissionChecker for the camera permission, and only a grant leads to
 * captureCamera; a denied or pending permission, or a move to the app detail screen, finishes the
 * activity at once. The camera result resizes the image and returns the same file name with
 * RESULT_OK, or RESULT_CANCELED if the camera was cancelled or the resize threw.
 */
package com.belritra.mobile1.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.belritra.mobile1.framework.Permission;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.PermissionChecker;
import com.belritra.mobile1.services.ImageService;

import java.io.File;

/**
 * This activity is used exclusively to handle the image photo capture with the resulting
 * image resized to a maximum size.
 * <p>
 * The activity only requires an imageFileName parameter and returns the same value as a string
 * intent extra.
 */
public class CameraImageCapture extends BaseActivity {
    /**
     * Request code used to match the camera app's result in onActivityResult.
     */
    private static final int CAMERA_PIC_REQUEST = 1337;
    /**
     * Saved across recreation so that, when this activity is rebuilt while the camera app is open,
     * it does not ask for permission and launch the camera a second time.
     */
    private boolean isCameraActivityShown = false;
    private String is_camera_activity_shown ="IS_CAMERA_ACTIVITY_SHOWN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
          isCameraActivityShown = savedInstanceState.getBoolean(is_camera_activity_shown);
        }
        if(!isCameraActivityShown){
            PermissionChecker.getInstance().handlePermissionCheck(this, Permission.Camera);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // BaseActivity sets the current activity only in onCreate, so it is set again here for
        // when the camera app returns.
        ETrackApp.setCurrentActivity(this);
    }

    @Override
    public void onPermissionGranted(Permission permission) {
        captureCamera();
    }

    @Override
    public void onPermissionDenied(Permission permission){
        finish();
    }

    @Override
    public void onPermissionPending(Permission permission){
        finish();
    }

    @Override
    public void onStartingAppDetailActivity(){
        finish();
    }

    private void captureCamera() {
        String fileName = getIntent().getStringExtra("imageFileName");
        // EXTRA_SIZE_LIMIT asks for 1048576 bytes, i.e. 1024 × 1024, and EXTRA_OUTPUT makes the
        // camera app write straight to the caller's file rather than return a thumbnail.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1048576)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
        startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
        isCameraActivityShown = true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imageFileName = this.getIntent().getStringExtra("imageFileName");
        // Any non-OK result, such as the user backing out of the camera, returns RESULT_CANCELED
        // with the file name so the caller can tell which capture failed.
        if (resultCode != RESULT_OK) {
            finishWithResult(RESULT_CANCELED, imageFileName);
            return;
        }
        if (requestCode == CAMERA_PIC_REQUEST) {
            Utility.logInfo("ETrack_CameraImage", String.format("Image captured for %s", imageFileName));
            try {
                ImageService.resizeAndSaveJpgImage(imageFileName);
                finishWithResult(RESULT_OK, imageFileName);
            } catch (Exception ignored) {
                finishWithResult(RESULT_CANCELED, imageFileName);
            }
        }
    }

    private void finishWithResult(int result, String imageFileName) {
        // The file name is returned in both the success and the failure case, under the same extra
        // key the caller passed in.
        setResult(result, new Intent().putExtra("imageFileName", imageFileName));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(is_camera_activity_shown, isCameraActivityShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isCameraActivityShown = savedInstanceState.getBoolean(is_camera_activity_shown);
    }
}
