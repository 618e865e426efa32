/*
 * Persists image types with a numeric key, a description and a category. getAll lists every type
 * alphabetically by description, and getBy fetches one type by key.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

@Table(name = "ImageTypes")
public class ImageType extends Model implements Serializable {
    @Column(name = "PKey")
    public long pKey;

    @Column(name = "Description")
    public String description;

    @Column(name = "Category")
    public String category;

    public ImageType() {
    }

    public ImageType(long pkey, String description, String category) {
        this.pKey = pkey;
        this.description = description;
        this.category = category;
    }


    public static List<ImageType> getAll() {
        return new Select()
                .from(ImageType.class)
                .orderBy("description ASC")
                .execute();

    }

    /**
     * Matches the PKey column, not the ActiveAndroid row id, and returns null when no row has that
     * key.
     */
    public static ImageType getBy(long pKey) {
        return new Select()
                .from(ImageType.class)
                .where("PKey = ?", pKey)
                .executeSingle();
    }

}
