package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.BitmapLoader;
import com.belritra.mobile1.model.ImageDetail;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;

import java.io.File;
import java.util.ArrayList;

/**
 * Swipeable full-screen photos from the "IMAGES" extra (a list of ImageDetail), opened at
 * "CURRENT_ITEM", with each photo's type shown below it. When "imageDeleteAllowed" is true the
 * shown photo can be deleted: its file and its ImageTransaction row are removed, and the caller
 * notices the missing file when it resumes.
 */
public class ImageSwipeViewerActivity extends BaseActivity {

    private ArrayList<ImageDetail> images;
    private ViewPager viewPager;
    private TextView imageTypeText;
    private final ImageSwipeAdapter pagerAdapter = new ImageSwipeAdapter();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_swipe_viewer);

        if (savedInstanceState != null) {
            images = (ArrayList<ImageDetail>) savedInstanceState.getSerializable("IMAGES");
        } else {
            images = (ArrayList<ImageDetail>) getIntent().getSerializableExtra("IMAGES");
        }
        imageTypeText = (TextView) findViewById(R.id.image_swipe_type);
        viewPager = (ViewPager) findViewById(R.id.image_swipe_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showImageType(position);
            }
        });
        int currentItem = savedInstanceState != null
                ? savedInstanceState.getInt("CURRENT_ITEM", 0)
                : getIntent().getIntExtra("CURRENT_ITEM", 0);
        viewPager.setCurrentItem(currentItem);
        showImageType(currentItem);

        boolean imageDeleteAllowed = getIntent().getBooleanExtra("imageDeleteAllowed", false);
        findViewById(R.id.image_swipe_delete).setVisibility(imageDeleteAllowed ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("IMAGES", images);
        outState.putInt("CURRENT_ITEM", viewPager.getCurrentItem());
    }

    private void showImageType(int position) {
        imageTypeText.setText(images.get(position).imageType);
    }

    public void onDeleteImage(View view) {
        new EtrackAlertDialogBuilder(this)
                .setMessage(R.string.image_delete_confirmation_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        deleteCurrentImage();
                    }
                })
                .show();
    }

    private void deleteCurrentImage() {
        int position = viewPager.getCurrentItem();
        String filePath = images.get(position).filePath;
        new File(filePath).delete();
        ImageTransaction imageTransaction = ImageTransaction.getByPath(filePath);
        if (imageTransaction != null) {
            imageTransaction.delete();
        }
        Analytic.setData("Activity", "DeleteImage", "ImageSwipeViewerActivity", null);

        images.remove(position);
        if (images.isEmpty()) {
            finish();
        } else {
            pagerAdapter.notifyDataSetChanged();
            showImageType(viewPager.getCurrentItem());
        }
    }

    private class ImageSwipeAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageSwipeViewerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Sampled down to the screen size, so full camera photos do not exhaust memory.
            Point screenSize = new Point();
            getWindowManager().getDefaultDisplay().getSize(screenSize);
            imageView.setImageBitmap(BitmapLoader.decodeSampledBitmapFromFile(images.get(position).filePath, screenSize.x, screenSize.y));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Every page is rebuilt after a delete, so the pages after the removed photo move up.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
