/*
 * Declares no members of its own; it only extends RQLTransactionTypeWorkspaceNode.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.types;

import com.calnolio.summa.database.model.businessevent.transactiontype.rql.RQLTransactionTypeWorkspaceNode;

public interface RQLTransactionType extends RQLTransactionTypeWorkspaceNode {
	
}
