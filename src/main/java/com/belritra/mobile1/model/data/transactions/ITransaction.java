/*
 * Contract for counting a transaction table's rows in one status.
 */
package com.belritra.mobile1.model.data.transactions;

import com.belritra.mobile1.model.TransactionStatus;

public interface ITransaction
{
    public int getCount(TransactionStatus transactionStatus);
}
