/*
 * Links one image file path to a feedback record; the parent reference is declared to cascade on
 * delete, and mapFrom sets both fields without saving.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "FeedbackImageTransactions")
public class FeedbackImageTransaction extends BaseTransaction
{
    @Column(name = "FeedbackTransaction", onDelete = Column.ForeignKeyAction.CASCADE)
    public FeedbackTransaction feedbackTransaction;

    @Column(name = "FilePath")
    public String filePath;

    public void mapFrom(FeedbackTransaction feedbackTransaction, String filePath)
    {
        this.feedbackTransaction = feedbackTransaction;
        this.filePath = filePath;
    }
}
