package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.database.model.biintegration.BIIntegrationTreeElement;

/**
 * Base interface for financial dimension tree structure elements
 */
public interface FinancialDimensionTreeElement extends BIIntegrationTreeElement, FolderElement {
}
