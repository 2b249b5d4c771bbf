/*
 * Member-less subtype of the workspace node interface, extended by the category resource
 * interface.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql;

public interface RQLTransactionTypeCategoryOrGroup extends RQLTransactionTypeWorkspaceNode {

}
