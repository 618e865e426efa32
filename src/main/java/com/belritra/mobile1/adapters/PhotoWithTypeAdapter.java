/*
 * Shows a grid of photo thumbnails, each with an optional caption under it taken from the item's
 * type. getView builds or reuses a vertical row holding an ImageView and, for typed items, a
 * TextView, and later finds both again by fixed ids. setImage then starts a background decode
 * sized from the screen dimensions read in the constructor, and setImageType fills the caption.
 * The photo list is held by reference, so callers that swap or edit it through setPhotos, reset or
 * getPhotos change what the adapter shows. checkIfPhotosHaveBeenDeleted drops entries whose files
 * no longer exist before redrawing.
 */
package com.belritra.mobile1.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.BitmapLoader;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ImageDetail;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("ALL")
public class PhotoWithTypeAdapter extends BaseAdapter {
    /**
     * Fixed ids set on the views created in getView, so that findViewById can locate the thumbnail
     * and caption again when a row is recycled.
     */
    static final int imageViewId = 12121212;
    static final int imageTypeViewId = 21212121;
    /**
     * Screen size in pixels, read once at construction; getView and LoadBitmap both derive the
     * thumbnail size from it, so the decoded bitmap matches the view it fills.
     */
    final int deviceHeight;
    final int deviceWidth;
    final Context context;

    ArrayList<ImageDetail> photos = new ArrayList<>();

    public PhotoWithTypeAdapter(ArrayList<ImageDetail> photos) {
        // Keeps the caller's list itself rather than a copy, so items added or removed here are
        // visible to the caller, and the other way round.
        this.photos = photos;

        context = ETrackApp.getApp().getApplicationContext();

        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        //noinspection deprecation
        wm.getDefaultDisplay().getSize(size);

        deviceHeight = size.y;
        deviceWidth = size.x;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so positions, not ids, identify items.
        return 0;
    }

    public void add(ImageDetail item) {
        // contains relies on ImageDetail.equals, so an item equal to one already present is
        // ignored.
        if (!photos.contains(item)) {
            photos.add(item);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        // The caption is created only when the first item to use this row has a type, so a
        // recycled row without a caption view is rebuilt when the item has a type.
        if (convertView == null || (convertView.findViewById(imageTypeViewId) == null
                && Utility.isNullOrEmpty(photos.get(position).imageType) == false)) { // if it's not recycled, initialize some attributes
            // One third of the screen width and a quarter of its height, minus margins; on a 1080
            // x 1920 screen this gives 1080/3 - 10 = 350 by 1920/4 - 50 = 430.
            int width = (deviceWidth / 3) - 10;
            int height = (deviceHeight / 4) - 50;

            LinearLayout layout = new LinearLayout(parent.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(4, 4, 4, 4);

            ImageView imageView = new ImageView(layout.getContext());
            imageView.setId(imageViewId);
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(4, 4, 4, 4);

            layout.addView(imageView);

            TextView imageTypeTextView = null;

            // Items without a type get no caption view at all, so the row holds only the image.
            if (Utility.isNullOrEmpty(photos.get(position).imageType) == false) {
                imageTypeTextView = new TextView(layout.getContext());
                imageTypeTextView.setId(imageTypeViewId);
                imageTypeTextView.setTextSize(15.0f);
                imageTypeTextView.setTextColor(Utility.getResourceColor(R.color.xpo_black));
                imageTypeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                imageTypeTextView.setMinLines(2);

                layout.addView(imageTypeTextView);
            }

            view = layout;
        } else {
            view = convertView;
        }

        // Image and caption are both set on every call, for new and recycled rows alike, so a
        // reused row shows the current item.
        setImage(view, photos.get(position));
        setImageType(view, photos.get(position));

        return view;
    }

    private void setImageType(View view, ImageDetail imageDetail) {
        // getView rebuilds a row without a caption view when the item has a type, so the lookup
        // finds the caption here.
        if (Utility.isNullOrEmpty(imageDetail.imageType) == false) {
            TextView imageType = (TextView) view.findViewById(imageTypeViewId);
            imageType.setText(imageDetail.imageType);
        }
    }

    private void setImage(View view, ImageDetail imageDetail) {
        String photoPath = imageDetail.filePath;
        if (photoPath != null) {
            ImageView thumbnail = (ImageView) view.findViewById(imageViewId);
            // The path is stored as the tag before the task starts, and LoadBitmap compares
            // against it when it finishes.
            thumbnail.setTag(photoPath);
            LoadBitmap loadBitmap = new LoadBitmap(thumbnail, photoPath);
            // Each call starts a new task, so scrolling back over a row decodes its file again.
            loadBitmap.execute();
        }
    }

    public void checkIfPhotosHaveBeenDeleted() {
        // Removing through the iterator lets entries be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<ImageDetail> photoPathItr = photos.listIterator();
        while (photoPathItr.hasNext()) {
            String photoPath = photoPathItr.next().filePath;
            File file = new File(photoPath);
            if (file.exists()) {
                // do nothing
            } else {
                photoPathItr.remove();
            }
        }
        // Runs after the loop even when nothing was removed.
        notifyDataSetChanged();
    }

    public void reset() {
        // Points the adapter at a new empty list without notifying; the caller's previous list is
        // left untouched, and the view refreshes only on a later notifyDataSetChanged.
        photos = new ArrayList<>();
    }

    public void setPhotos(ArrayList<ImageDetail> photos) {
        // Replaces the list by reference and does not notify the view.
        this.photos = photos;
    }

    public ArrayList<ImageDetail> getPhotos() {
        return photos;
    }

    // loads the thumbnail off the UI thread; the view is held weakly
    private class LoadBitmap extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        String filePath;

        private LoadBitmap(ImageView imageView, String filePath) {
            imageViewReference = new WeakReference<>(imageView);
            this.filePath = filePath;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Same formula as in getView, so the decode targets the size of the view it will fill.
            int width = (deviceWidth / 3) - 10;
            int height = (deviceHeight / 4) - 50;

            // Runs on a background thread; the result is handed to onPostExecute on the UI thread.
            return BitmapLoader.decodeSampledBitmapFromFile(
                    filePath,
                    width,
                    height);
        }

        protected void onPostExecute(Bitmap bitmap) {
            // The view may already be collected or reused for another row; the tag check skips
            // views that now show a different photo.
            final ImageView imageView = imageViewReference.get();
            if (imageView != null && filePath.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
