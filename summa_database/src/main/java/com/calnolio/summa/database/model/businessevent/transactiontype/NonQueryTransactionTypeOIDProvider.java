package com.calnolio.summa.database.model.businessevent.transactiontype;

import java.util.Set;

/**
 * Provides the oids of the non-query transaction types.
 * <br>
 * If the TxnType is a query transaction type the set must be empty!
 */
public interface NonQueryTransactionTypeOIDProvider {

   /**
    * @return the non-query transaction type oids
    */
   Set<Long> getNonQueryTransactionTypeOIDs();
}
