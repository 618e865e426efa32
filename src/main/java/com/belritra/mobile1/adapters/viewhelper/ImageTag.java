/*
 * Holds an image's file path, its owning model ID, and flags for whether an image exists and may
 * be deleted.
 */
package com.belritra.mobile1.adapters.viewhelper;

public class ImageTag {
    public String filePath;
    public Long modelId;
    public boolean hasImage;
    public boolean canDelete;

    public ImageTag(Long modelId, boolean hasImage, String filePath, boolean canDelete) {
        this.modelId = modelId;
        this.filePath = filePath;
        this.hasImage = hasImage;
        this.canDelete = canDelete;
    }
}
