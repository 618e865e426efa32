/*
 * Base for the persisted transaction rows: adds a status column, counts rows of the concrete
 * subclass's own table in a given status, and checks for Pending.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.TransactionStatus;

public abstract class BaseTransaction extends Model implements ITransaction
{
    @Column(name = "TransactionStatus")
    public TransactionStatus transactionStatus;

    public int getCount(TransactionStatus transactionStatus)
    {
        // Status is matched by its enum name, so a null argument throws.
        return new Select().from(this.getClass()).where("TransactionStatus = ?", transactionStatus.name()).count();
    }

    public boolean isPending()
    {
        return transactionStatus == TransactionStatus.Pending;
    }
}
