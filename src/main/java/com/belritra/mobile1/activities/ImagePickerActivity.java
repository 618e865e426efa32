package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.PhotoAdapter;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Permission;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.PermissionChecker;
import com.belritra.mobile1.model.ImageDetail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lets the user attach up to "MAX_FILES_ALLOWED" images, starting from the "FILES" extra (a list
 * of ImageDetail). Photos come from the camera (request 202, written straight into the
 * "imageFilePath" temp directory) or the gallery (request 203, copied into that directory). A tap
 * on a thumbnail removes it from the selection. Done returns RESULT_OK with the file paths as a
 * string list under "FILES"; Back returns RESULT_CANCELED and leaves the caller's list alone.
 */
public class ImagePickerActivity extends BaseActivity {

    private static final int REQUEST_IMAGE_CAMERA = 202;
    private static final int REQUEST_IMAGE_GALLERY = 203;
    private static final String CAMERA_FILE_PATH = "CAMERA_FILE_PATH";

    private PhotoAdapter adapter;
    private String tempDirectory;
    private int maxFilesAllowed;
    /**
     * File the camera app writes to; kept across recreation while the camera app is open.
     */
    private String cameraFilePath;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        Intent intent = getIntent();
        tempDirectory = intent.getStringExtra("imageFilePath");
        maxFilesAllowed = intent.getIntExtra("MAX_FILES_ALLOWED", 5);

        ArrayList<String> photos = new ArrayList<>();
        if (savedInstanceState != null) {
            photos = savedInstanceState.getStringArrayList("FILES");
            cameraFilePath = savedInstanceState.getString(CAMERA_FILE_PATH);
        } else {
            ArrayList<ImageDetail> files = (ArrayList<ImageDetail>) intent.getSerializableExtra("FILES");
            if (files != null) {
                for (ImageDetail file : files) {
                    photos.add(file.filePath);
                }
            }
        }

        adapter = new PhotoAdapter(photos);
        GridView gridView = (GridView) findViewById(R.id.image_picker_grid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                confirmRemove(position);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList("FILES", adapter.getPhotos());
        outState.putString(CAMERA_FILE_PATH, cameraFilePath);
        super.onSaveInstanceState(outState);
    }

    private void confirmRemove(final int position) {
        new EtrackAlertDialogBuilder(this)
                .setMessage(R.string.image_picker_remove_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        adapter.getPhotos().remove(position);
                        adapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    private boolean canAddMore() {
        if (adapter.getCount() >= maxFilesAllowed) {
            showShortToast(getString(R.string.image_picker_limit_message, maxFilesAllowed));
            return false;
        }
        return true;
    }

    public void onCamera(View view) {
        if (canAddMore()) {
            PermissionChecker.getInstance().handlePermissionCheck(this, Permission.Camera);
        }
    }

    @Override
    public void onPermissionGranted(Permission permission) {
        if (permission == Permission.Camera) {
            cameraFilePath = new File(tempDirectory, String.format("feedback_%d.jpg", System.currentTimeMillis())).getPath();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));
            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAMERA);
        }
    }

    public void onGallery(View view) {
        if (canAddMore()) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE_GALLERY);
        }
    }

    public void onDone(View view) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("FILES", adapter.getPhotos()));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_IMAGE_CAMERA) {
            if (new File(cameraFilePath).exists()) {
                addPhoto(cameraFilePath);
            }
        } else if (requestCode == REQUEST_IMAGE_GALLERY && data != null && data.getData() != null) {
            String filePath = new File(tempDirectory, String.format("feedback_%d.jpg", System.currentTimeMillis())).getPath();
            try {
                copyToFile(data.getData(), filePath);
                addPhoto(filePath);
            } catch (IOException e) {
                Utility.logException("ETrack_Feedback", e, String.format("Could not copy the picked image %s", data.getData()));
            }
        }
    }

    private void addPhoto(String filePath) {
        adapter.add(filePath);
        adapter.notifyDataSetChanged();
    }

    private void copyToFile(Uri uri, String filePath) throws IOException {
        InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("No content for " + uri);
        }
        try {
            OutputStream output = new FileOutputStream(filePath);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }
}
