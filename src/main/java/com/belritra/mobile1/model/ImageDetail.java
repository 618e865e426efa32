/*
 * Serializable pair of an image file path and an optional image type, with a helper that wraps
 * plain path lists.
 */
package com.belritra.mobile1.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageDetail implements Serializable {
    public String filePath;
    public String imageType;

    public ImageDetail(String filePath, String imageType) {
        this.filePath = filePath;
        this.imageType = imageType;
    }

    /**
     * Returns an empty list, never null, when cargoPhotos is null. Each path becomes one entry
     * with a null image type, in input order.
     */
    public static ArrayList<ImageDetail> mapToImageDetailList(ArrayList<String> cargoPhotos) {
        ArrayList <ImageDetail> imageDetails = new ArrayList<>();
        if (cargoPhotos != null) {
            for(String photo: cargoPhotos) {
                imageDetails.add(new ImageDetail(photo,null));
            }
        }
        return imageDetails;
    }
}
