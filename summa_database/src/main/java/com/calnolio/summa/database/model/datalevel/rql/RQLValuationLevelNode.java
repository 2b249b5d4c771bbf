package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

/**
 * A {@link Resource} that is a valuation level node
 */
public interface RQLValuationLevelNode extends RQLHierarchyElement {
	
}
