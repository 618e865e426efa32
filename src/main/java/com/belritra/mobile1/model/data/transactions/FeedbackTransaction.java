/*
 * Persists a feedback report from the driver with its type, text, phone number and timestamp, and
 * owns the image rows that point back to it. deleteById removes the image files, then their rows,
 * then the report.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;

import java.io.File;
import java.util.Date;
import java.util.List;

@Table(name = "FeedbackTransactions")
public class FeedbackTransaction extends BaseTransaction
{
    @Column(name = "FeedbackType")
    public String feedbackType;

    @Column(name = "Description")
    public String description;

    @Column(name = "AddedOn")
    public Date addedOn;

    @Column(name = "DriverId")
    public String driverId;

    @Column(name = "PhoneNumber")
    public String phoneNumber;

    public static FeedbackTransaction getById(long modelId)
    {
        // Returns null when no row has that id.
        return new Select().from(FeedbackTransaction.class).where("id=?", modelId).executeSingle();
    }

    public static void deleteById(long modelId)
    {
        FeedbackTransaction feedbackTransaction = FeedbackTransaction.getById(modelId);

        if (feedbackTransaction == null)
        {
            // A missing id is only logged; nothing is deleted.
            Utility.logError("ETrack_Feedback", "FeedbackTransaction is NULL");
        }
        else
        {
            List<FeedbackImageTransaction> images = feedbackTransaction.getImages();

            for (FeedbackImageTransaction image : images)
            {
                // The result of the file delete is ignored, so the row goes even if the file
                // stays.
                new File(image.filePath).delete();
                image.delete();
            }

            feedbackTransaction.delete();
        }
    }

    public void mapFrom(String feedbackType, String feedbackText, String phoneNumber)
    {
        this.feedbackType = feedbackType;
        this.description = feedbackText;
        this.driverId = Settings.getInstance().getDriverId();
        // Stamps the full current date and time, and the driver id current at mapping time.
        this.addedOn = new Date();
        this.phoneNumber = phoneNumber;
    }

    public boolean shouldAddLogFile()
    {
        return isFeedbackTypeEtrack();
    }

    public boolean isFeedbackTypeEtrack()
    {
        // Compares against a localized string resource, so feedbackType must be set first or this
        // throws.
        return feedbackType.equals(ETrackApp.getApp().getString(R.string.feedback_eTrack));
    }

    public List<FeedbackImageTransaction> getImages()
    {
        // Fetches the image rows whose FeedbackTransaction column refers to this record.
        return getMany(FeedbackImageTransaction.class, "FeedbackTransaction");
    }
}
