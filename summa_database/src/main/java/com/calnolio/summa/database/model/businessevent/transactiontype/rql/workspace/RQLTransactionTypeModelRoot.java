/*
 * Root type of the transaction type model; it adds nothing to the inherited transaction category
 * RQL contract.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.workspace;

import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;

public interface RQLTransactionTypeModelRoot extends TransactionCategoryRQLCapable {

}
