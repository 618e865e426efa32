/*
 * Shows photo files from a list of paths in a grid, decoding each one on a background task at a
 * size based on the screen. The path is stored as the image view's tag before the load starts, and
 * the task sets the bitmap only if the tag still matches. The path list can be replaced, reset or
 * pruned of files that no longer exist.
 */
package com.belritra.mobile1.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.BitmapLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class PhotoAdapter extends BaseAdapter {
    ArrayList<String> photos = new ArrayList<>();
    final Context context;
    /**
     * Read once from the default display in the constructor, so cell sizes follow the screen size
     * at creation time.
     */
    final int deviceHeight, deviceWidth;

    public PhotoAdapter(ArrayList<String> photos) {
        this.photos = photos;
        context = ETrackApp.getApp().getApplicationContext();
        Point p = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(p);
        deviceHeight = p.y;
        deviceWidth = p.x;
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
        return 0;
    }

    /**
     * A path already in the list is skipped; the adapter is not notified, so the caller redraws.
     */
    public void add(String item) {
        if (!this.photos.contains(item))
            this.photos.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each cell is a third of the width less 10 pixels and a quarter of the height less 50; on
        // a 1080 by 1920 screen each cell is 350 by 430.
        final int widthParam = deviceWidth / 3 - 10, heightParam = deviceHeight / 4 - 50;

        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(widthParam, heightParam));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(4, 4, 4, 4);
        } else {
            imageView = (ImageView) convertView;
        }

        String filePath = photos.get(position);
        imageView.setTag(filePath);
        if (filePath != null)
            (new LoadBitmap(imageView, filePath)).execute();
        return imageView;
    }

    public void checkIfPhotosHaveBeenDeleted() {

        // Removes through the iterator, which an ArrayList allows while iterating, and notifies
        // once after the pass.
        for (Iterator<String> photoPathItr = photos.listIterator(); photoPathItr.hasNext(); ) {
            String photoPath = photoPathItr.next();
            if (!(new File(photoPath)).exists())
                photoPathItr.remove();
        }
        notifyDataSetChanged();
    }


    private class LoadBitmap extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        String filePath;

        private LoadBitmap(ImageView imageView, String filePath) {
            imageViewReference = new WeakReference<>(imageView);
            this.filePath = filePath;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Asks the loader for a bitmap sampled to the same cell size computed in getView.
            final int widthParam = deviceWidth / 3 - 10, heightParam = deviceHeight / 4 - 50;
            return BitmapLoader.decodeSampledBitmapFromFile(filePath, widthParam, heightParam);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A view reused for another photo while this one was loading is skipped.
            ImageView imageView = imageViewReference.get();
            if (imageView != null && filePath.equals(imageView.getTag()))
                imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Neither this nor setPhotos notifies the adapter; the caller must do so for the grid to
     * change.
     */
    public void reset() {
        photos = new ArrayList<>();
    }

    public void setPhotos(ArrayList<String> photos) {
        this.photos = photos;
    }

    public ArrayList<String> getPhotos() {
        return this.photos;
    }
}
