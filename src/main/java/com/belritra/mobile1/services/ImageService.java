/*
 * Scales bitmaps to fit the configured output size and writes them to disk as PNG or JPEG, or
 * encodes them as Base64 text. The public save methods fix the format and quality, then go through
 * resizeAndSaveImage. That method scales with resizeBitmap, optionally turns the picture upright
 * from its EXIF orientation tag, and hands off to saveImage. saveImage writes to a sibling ".new"
 * file and only then moves it over the target path. Every method is static and no state is held
 * between calls.
 */
package com.belritra.mobile1.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import com.belritra.mobile1.framework.BitmapLoader;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/// <summary>
/// Image services
/// </summary>
public class ImageService {

    /**
     * PNG is lossless, so the quality of 100 does not change the output; an in-memory bitmap has
     * no EXIF tag, so no rotation is requested.
     */
    public static void resizeAndSavePngImage(Bitmap image, String filePath) {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        int quality = 100;
        resizeAndSaveImage(image, filePath, compressFormat, quality, false);
    }

    /**
     * Reads the source file and writes the scaled JPEG to a different path; the source is left
     * untouched and its EXIF orientation is not applied.
     */
    public static void resizeAndSaveJpgImageTo(String copyFromFilePath, String copyToFilePath) {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        Bitmap image = BitmapLoader.loadImage(copyFromFilePath);
        int quality = 80;
        resizeAndSaveImage(image, copyToFilePath, compressFormat, quality, false);
    }

    /**
     * Overwrites the file in place. Rotation can be requested here because the orientation tag is
     * read from filePath while it still holds the original photo; saveImage replaces it only
     * afterwards.
     */
    public static void resizeAndSaveJpgImage(String filePath) {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        Bitmap image = BitmapLoader.loadImage(filePath);
        int quality = 80;
        resizeAndSaveImage(image, filePath, compressFormat, quality, true);
    }

    private static void resizeAndSaveImage(Bitmap image, String filePath, Bitmap.CompressFormat compressFormat, int quality, boolean isPictureConversionRequired){

        final int outputWidth = Constants.IMAGE_OUTPUT_WIDTH;
        final int outputHeight = Constants.IMAGE_OUTPUT_HEIGHT;

        Bitmap resizedImage = resizeBitmap(image, outputWidth, outputHeight);

        if(isPictureConversionRequired) {
            resizedImage = rotateBitmap(resizedImage, filePath);
        }

        saveImage(filePath, resizedImage, compressFormat, quality);
    }

    /**
     * Returns the input bitmap unchanged when the file has no orientation tag, the tag holds a
     * value other than 90, 180 or 270, or reading the file throws.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, String filePath) {

        Bitmap result = bitmap;

        try {
            ExifInterface ei = new ExifInterface(filePath);
            String attribute = ei.getAttribute(ExifInterface.TAG_ORIENTATION);

            // No orientation tag, keep the image as it is
            if(attribute == null)
                return result;

            // getAttribute returns text, so each ExifInterface constant is turned into a string
            // for comparison; mirrored or transposed orientations match none of the branches.
            if(attribute.equalsIgnoreCase(ExifInterface.ORIENTATION_ROTATE_180 + ""))
                result = rotate(bitmap, 180);
            else if(attribute.equalsIgnoreCase(ExifInterface.ORIENTATION_ROTATE_90 + ""))
                result = rotate(bitmap, 90);
            else if(attribute.equalsIgnoreCase(ExifInterface.ORIENTATION_ROTATE_270 + ""))
                result = rotate(bitmap, 270);

        } catch (IOException e) {
            e.printStackTrace();
            Utility.logException("ETrack_ImageService", e);
        }

        return result;
    }

    private static Bitmap rotate(Bitmap bitmap, int angle) {
        Matrix mtx = new Matrix();
        mtx.postRotate(angle);
        // A 90 or 270 degree turn swaps the dimensions, so 800x600 becomes 600x800.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
    }

    /**
     * Keeps the aspect ratio and scales so the whole image fits inside outputWidth x outputHeight,
     * enlarging images that are smaller than the box.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int outputWidth, int outputHeight) {
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        double sourceAspect = (double)sourceWidth / (double)sourceHeight;
        double outputAspect = (double)outputWidth / (double)outputHeight;

        // The side that would overflow decides the zoom. With an 800x600 box, a 2000x1000 source
        // (aspect 2.0, not below 1.33) uses 800/2000 = 0.4 and becomes 800x400, while a 1000x2000
        // source (aspect 0.5) uses 600/2000 = 0.3 and becomes 300x600.
        double zoom = (sourceAspect < outputAspect) ? ((double)outputHeight / (double)sourceHeight) : ((double)outputWidth / (double)sourceWidth);

        float outputImageWidth = (float)zoom * (float)sourceWidth;
        float outputImageHeight = (float)zoom * (float)sourceHeight;

        // The float sizes are truncated to int, so a side can come out one pixel short of the
        // exact product.
        return Bitmap.createScaledBitmap(bitmap, (int)outputImageWidth, (int)outputImageHeight, true);
    }

    public static void savePngImage(String filePath, Bitmap bitmap) {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        int quality = 100;
        saveImage(filePath, bitmap, compressFormat, quality);
    }

    private static void saveImage(String filePath, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        Utility.logInfo("ETrack_ImageService", String.format("Saving image at %s", filePath));


        FileOutputStream outputStream = null;
        // The image is written beside the file first, and replaces it only once it is complete.
        File newFile = new File(filePath + ".new");

        try {
            File file = new File(filePath);
            outputStream = new FileOutputStream(newFile);
            if (!bitmap.compress(compressFormat, quality, outputStream)) {
                throw new IOException("The image could not be written");
            }
            outputStream.flush();
            outputStream.close();
            // The target is removed before the rename so the finished ".new" file can take its
            // name.
            if(file.exists()) {
                file.delete();
            }
            if (!newFile.renameTo(file)) {
                throw new IOException("The image could not replace the file");
            }

        } catch (Exception e) {
            // Errors are only logged, so callers get no signal that the save failed; a failed
            // write leaves a file already at filePath as it was.
            newFile.delete();
            Utility.logException("ETrack_ImageService", e, String.format("Problem saving image at '%s'", filePath));
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Compresses at quality 100 into memory and returns the Base64 text, or an empty string if
     * closing the stream throws.
     */
    public static String convertImage(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        String image = "";

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            bitmap.compress(compressFormat, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            // Base64.DEFAULT breaks the output into lines, so the result contains newline
            // characters.
            image = Base64.encodeToString(byteArray, Base64.DEFAULT);
            byteArrayOutputStream.close();
        } catch (IOException e) {
            Utility.logException("ETrack_UnhandledException", e);
        }
        return image;
    }

	/**
	 * Decodes the file at full size before encoding; nothing is scaled or rotated here.
	 */
	public static String convertImage(String filePath, Bitmap.CompressFormat compressFormat) {

		Bitmap bitmap = BitmapFactory.decodeFile(filePath);

		return convertImage(bitmap, compressFormat);
	}
}
