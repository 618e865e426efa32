/*
 * Keeps outbound HTTP requests as rows of an ActiveAndroid table until a processing loop handles
 * them. Callers start a request with buildFor, which stamps the creation time, the current driver
 * and the request type. It then hands the row to UploadRequestBuilder to fill in the method, URL,
 * data and priority. getFirstRequest reads rows back in priority order and skips any row whose
 * LastProcessedAt equals the timestamp of the current pass. deleteRequest removes rows by type,
 * and toString hides the payloads of image request types when logging.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.UploadRequestBuilder;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@Table(name = "UploadRequest")
public class UploadRequest extends Model {
    /**
     * Request type names whose Data holds image content. hasImageData checks requestType against
     * this list, so a new image type must be added here or toString will log its full payload.
     */
    private static final List<String> imageUploadRequests = Arrays.asList(
            RequestType.ContractorSignature.name(),
            RequestType.CustomerSignatureImage.name(),
            RequestType.StopExceptionImage.name(),
            RequestType.ShipmentItemConditionImage.name(),
            RequestType.ContractorChecklistImage.name(),
            RequestType.ContractorChecklistSignatureImage.name(),
            RequestType.ShipmentPhoto.name());

    @Column(name = "Method")
    public String method;

    @Column(name = "Url")
    public String url;

    @Column(name = "Data")
    public String data;

    /**
     * Holds the RequestType enum's name(), which is the form hasImageData compares against.
     */
    @Column(name = "RequestType")
    public String requestType;

    /**
     * Holds the driver that was active when the row was built. getCount and getFirstRequest also
     * accept rows where this is null.
     */
    @Column(name = "DriverId")
    public String driverId;

    @Column(name = "AddedOn")
    public Date addedOn;

    /**
     * getFirstRequest compares this column to timeStamp.getTime() and skips rows that match the
     * current pass.
     */
    @Column(name = "LastProcessedAt")
    public Date lastProcessedAt;

    /**
     * Holds -1 when the row is built with the single-argument buildFor. Callers may also pass
     * other values, for example AttemptService and ChecklistService pass a timestamp in
     * milliseconds.
     */
    @Column(name = "ModelId")
    public long modelId;

    @Column(name = "Attempts")
    public int attempts;

    /**
     * Together with Attempts and AddedOn, this sets the order in getFirstRequest: lower Priority
     * first, then fewer Attempts, then older AddedOn.
     */
    @Column(name = "Priority")
    public int priority;

    /**
     * Fills in only the identity fields and saves nothing. The returned builder carries the rest
     * of the request.
     */
    public static UploadRequestBuilder buildFor(Long modelId, RequestType requestType) {
        final UploadRequest uploadRequest = new UploadRequest();
        uploadRequest.modelId = modelId;
        uploadRequest.requestType = requestType.name();
        uploadRequest.addedOn = new Date();
        uploadRequest.driverId = Settings.getInstance().getDriverId();
        return new UploadRequestBuilder(uploadRequest);
    }

    public static UploadRequestBuilder buildFor(RequestType requestType) {
        return buildFor(-1L, requestType);
    }

    public static int getCount() {
        // Counts rows for the current driver plus rows with no driver. SQL equality with NULL
        // never matches, so driverless rows are caught only by the IS NULL branch.
        return new Select().from(UploadRequest.class).where("DriverId = ? OR DriverId IS NULL", Settings.getInstance().getDriverId()).count();
    }

    public static UploadRequest getFirstRequest(final Date timeStamp) {
        final UploadRequest defaultRequest;
        final String driverId = Settings.getInstance().getDriverId();
        // Without a driver id the table is not read at all and null is returned.
        if (driverId == null) {
            Utility.logError("ETrack_RequestManager", "DriverId is null. Cannot fetch first request to process");
            defaultRequest = null;
        } else {
            try {
                // Returns the best row: for example, in a pass stamped 1000 a row with
                // LastProcessedAt 1000 is skipped, while rows with 999 or null compete by
                // Priority, then Attempts, then AddedOn. The timestamp is formatted into the SQL
                // text, while the driver id is bound as an argument.
                defaultRequest = new Select().from(UploadRequest.class)
                        .limit("1")
                        .where(String.format("(LastProcessedAt!=%d or LastProcessedAt is null)", timeStamp.getTime()))
                        .where("(DriverId = ? OR DriverId IS NULL)", driverId)
                        .orderBy("Priority, Attempts ASC, AddedOn")
                        .executeSingle();

                // When nothing matches the filters, fall back to any row not yet taken in this
                // pass, ignoring the driver.
                if (defaultRequest == null) {
                    return getDefaultUploadRequest(timeStamp);
                }
            } catch (Exception exception) {
                // A query failure also falls back to the first row not yet taken in this pass
                // rather than propagating.
                return getDefaultUploadRequest(timeStamp);
            }
        }
        return defaultRequest;

    }

    /**
     * No driver filter or order: returns an arbitrary row not stamped with this pass's timeStamp,
     * or null when there is none.
     */
    private static UploadRequest getDefaultUploadRequest(final Date timeStamp) {
        return new Select().from(UploadRequest.class).limit("1")
                .where("LastProcessedAt!=? or LastProcessedAt is null", timeStamp.getTime())
                .executeSingle();
    }

    public static void deleteRequest(long modelId, RequestType requestType) {
        // Removes every row of the given type for one model id. With the -1 default id, this
        // matches rows built without one.
        new Delete().from(UploadRequest.class).where("RequestType=? AND ModelId=?", requestType, modelId).execute();
    }

    public static void deleteRequest(RequestType requestType) {
        // Removes all rows of the type regardless of model id or driver.
        new Delete().from(UploadRequest.class).where("RequestType=?", requestType).execute();

    }

    @Override
    public String toString() {
        final StringBuilder loggerString = new StringBuilder();
        loggerString.append(String.format("Method: %s\n", method));
        loggerString.append(String.format("Url: %s\n", url));
        if (hasImageData())
            loggerString.append("Data: <Image Data>\n");
        else
            loggerString.append(String.format("Data: %s\n", data));
        return loggerString.toString();
    }

    public boolean hasImageData() {
        return imageUploadRequests.contains(requestType);
    }
}
