/*
 * Caches, per transaction group, the id of the first bookable transaction type, preferring the
 * default, for the concurrent start-value reader tasks.
 */
package com.calnolio.summa.database.model.businessevent.timelevelsync;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TransactionTypeCache {

  private final Map<TransactionGroup, Long> transactionTypes = new ConcurrentHashMap<>();

  /**
   * On a miss, several threads may each compute the id. putIfAbsent keeps the first value stored,
   * while each caller returns the value it computed itself.
   */
  long getDefaultTransactionTypeId(final TransactionGroup transactionGroup) {
    Long transactionTypeId = transactionTypes.get(transactionGroup);

    if (transactionTypeId == null) {
      transactionTypeId = transactionGroup.getFirstBookableTransactionTypePreferDefault().getObjectID();
      transactionTypes.putIfAbsent(transactionGroup, transactionTypeId);
    }

    return transactionTypeId;
  }

}
