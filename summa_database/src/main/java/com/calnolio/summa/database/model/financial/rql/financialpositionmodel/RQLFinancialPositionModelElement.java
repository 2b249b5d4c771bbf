package com.calnolio.summa.database.model.financial.rql.financialpositionmodel;

import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

/**
 * <p>Use this as super-type interface for resources describing {@link FinancialPositionModelElement}s.
 */
public interface RQLFinancialPositionModelElement extends DefaultIdentifableBasedResource, RQLHierarchyElement {

}
