package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.TransactionStatus;

import java.io.File;
import java.util.Date;
import java.util.List;

@Table(name = "ImageTransactions")
public class ImageTransaction extends BaseTransaction
{
    @Column(name = "FilePath")
    public String filePath;

    @Column(name = "Extra")
    public String extra;

    @Column(name = "AddedOn")
    public Date addedOn;

    public ImageTransaction()
    {
    }

    public static ImageTransaction getById(Long modelId)
    {
        return new Select().from(ImageTransaction.class).where("id=?", modelId).executeSingle();
    }

    public static ImageTransaction getByPath(String imagePath)
    {
        return new Select().from(ImageTransaction.class).where("FilePath=?", imagePath).executeSingle();
    }

    public ImageTransaction(String imagePath, Date createdOn)
    {
        filePath = imagePath;
        addedOn = createdOn;
        transactionStatus = TransactionStatus.Pending;
    }

    public ImageTransaction(String imagePath, String extra, Date createdOn)
    {
        filePath = imagePath;
        this.extra = extra;
        addedOn = createdOn;
        transactionStatus = TransactionStatus.Pending;
    }

    public static int getCount()
    {
        return new Select().from(ImageTransaction.class).count();
    }

    public static void deleteAll(long modelId)
    {
        // getById returns null for an unknown id, which throws here. The row stays when the file
        // cannot be deleted, unless it is already gone.
        ImageTransaction image = ImageTransaction.getById(modelId);
        //then delete from database only if actual image delete was successful or the file is already gone
        if (new File(image.filePath).delete() || !new File(image.filePath).exists())
        {
            image.delete();
        }
    }

    public static void deleteProcessed()
    {
        List<ImageTransaction> images = new Select().
                from(ImageTransaction.class).
                where("TransactionStatus = ?", TransactionStatus.Processed.name()).execute();

        // A processed image whose file is already gone is also deleted from the table, even
        // though File.delete returns false.
        for (ImageTransaction image : images)
        {
            //then delete from database only if actual image delete was successful or the file is already gone
            if (new File(image.filePath).delete() || !new File(image.filePath).exists())
            {
                image.delete();
            }
        }
    }

    public int getExtraAsImageTypePkey()
    {
        // A null or empty extra gives -1. Integer.decode also accepts hex such as "0x1F" and
        // throws on non-numeric text.
        return Integer.decode(extra != null && !extra.isEmpty() ? extra : "-1");
    }
}
