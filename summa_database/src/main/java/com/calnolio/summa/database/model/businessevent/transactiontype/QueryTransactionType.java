package com.calnolio.summa.database.model.businessevent.transactiontype;

/**
 * This interface is used to mark the transaction types which are querying transaction types.
 */
public interface QueryTransactionType extends TransactionType {

   /**
    * Returns the value Type (Default, Start, Change, End) of the transaction.
    *
    * @return the value type of the transaction type
    */
   QueryTransactionTypeValueType getValueType();

   /**
    * @return the oids of the transaction types to query.
    */
   long[] getTransactionTypesToQuery();

}
