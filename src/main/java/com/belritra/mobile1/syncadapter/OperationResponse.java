/*
 * Carries the outcome of a sync run as a success flag, a message and whether the failure came from
 * an UnauthorizedException, and can be passed through a Parcel. Instances are usually built
 * through the static success and failed factories. The Parcel constructor reads fields back in the
 * same order that writeToParcel writes them.
 */
package com.belritra.mobile1.syncadapter;

import android.os.Parcel;
import android.os.Parcelable;

import com.belritra.mobile1.framework.UnauthorizedException;

public class OperationResponse implements Parcelable {

    public boolean isSuccess;
    public String message;
    public boolean isUnauthorised;

    private static final String SuccessMessage = "Success";

    public OperationResponse(){}

    public OperationResponse(Parcel in){
        isSuccess = in.readByte() != 0;
        message = in.readString();
        isUnauthorised = in.readByte() != 0;
    }

    public OperationResponse(boolean isSuccess, String message){
        this(isSuccess, message, null);
    }

    /**
     * The unauthorised flag comes only from the exception type, so a null exception gives false
     * because instanceof is false for null.
     */
    public OperationResponse(boolean isSuccess, String message, Exception exception){
        this.isSuccess = isSuccess;
        this.message = message;
        this.isUnauthorised = exception instanceof UnauthorizedException;
    }

    public static OperationResponse success() {
        return new OperationResponse(true, SuccessMessage);
    }

    public static OperationResponse failed(String message) {
        return failed(message, null);
    }

    public static OperationResponse failed(String message, Exception exception) {
        return new OperationResponse(false, message, exception);
    }

    public boolean isUnauthorized() {
        return isUnauthorised;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0. The order of these three writes must match
        // the Parcel constructor, or values would be read into the wrong fields.
        dest.writeByte((byte) (isSuccess ? 1 : 0));
        dest.writeString(message);
        dest.writeByte((byte) (isUnauthorised ? 1 : 0));
    }

    public static final Creator<OperationResponse> CREATOR = new Creator<OperationResponse>() {
        @Override
        public OperationResponse createFromParcel(Parcel in) {
            return new OperationResponse(in);
        }

        @Override
        public OperationResponse[] newArray(int size) {
            return new OperationResponse[size];
        }
    };
}
