/*
 * Member-less marker that places transaction type workspace nodes under the shared RQL hierarchy
 * element type.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

public interface RQLTransactionTypeWorkspaceNode extends RQLHierarchyElement {

}
