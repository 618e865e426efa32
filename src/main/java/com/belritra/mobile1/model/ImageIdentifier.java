/*
 * Immutable pair of a numeric id and a file path, passed between Android components as a
 * Parcelable.
 */
package com.belritra.mobile1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageIdentifier implements Parcelable {
    public final long id;
    public final String filePath;


    public ImageIdentifier(long id, String filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances through the Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<ImageIdentifier> CREATOR = new Parcelable.Creator<ImageIdentifier>() {
        @Override
        public ImageIdentifier createFromParcel(Parcel parcel) {
            return new ImageIdentifier(parcel);
        }

        @Override
        public ImageIdentifier[] newArray(int i) {
            return new ImageIdentifier[i];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them: the long id first, then the
     * string path. Changing one side without the other misreads the parcel.
     */
    public ImageIdentifier(Parcel parcel) {
        id = parcel.readLong();
        filePath = parcel.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(filePath);
    }
}
