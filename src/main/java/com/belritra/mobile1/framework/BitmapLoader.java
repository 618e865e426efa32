package com.belritra.mobile1.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files scaled down with inSampleSize, so large camera pictures fit in memory.
 */
public class BitmapLoader {

    private static final int THUMBNAIL_SIZE = 200;

    /**
     * Small enough for list cards and image pagers.
     */
    public static Bitmap loadThumbnail(String path) {
        return decodeSampledBitmapFromFile(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /**
     * Sampled to no less than the 800 x 600 that ImageService resizes saved images to.
     */
    public static Bitmap loadImage(String path) {
        return decodeSampledBitmapFromFile(path, Constants.IMAGE_OUTPUT_WIDTH, Constants.IMAGE_OUTPUT_HEIGHT);
    }

    /**
     * Decoded at the largest power-of-two reduction that keeps both sides at least reqWidth x
     * reqHeight. Null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
