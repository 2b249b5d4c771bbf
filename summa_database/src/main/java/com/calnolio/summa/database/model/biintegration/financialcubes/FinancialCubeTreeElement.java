/*
 * Marker interface with no members of its own; it joins BI integration tree elements with folder
 * elements, and FinancialCubeFolder implements it.
 */
package com.calnolio.summa.database.model.biintegration.financialcubes;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.database.model.biintegration.BIIntegrationTreeElement;

abstract public interface FinancialCubeTreeElement
 extends BIIntegrationTreeElement, FolderElement {
}
