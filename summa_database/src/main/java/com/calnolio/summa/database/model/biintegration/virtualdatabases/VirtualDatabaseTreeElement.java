/*
 * Marks the elements that may sit in the virtual-database tree by joining the BI integration tree
 * and folder element contracts.
 */
package com.calnolio.summa.database.model.biintegration.virtualdatabases;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.database.model.biintegration.BIIntegrationTreeElement;

public interface VirtualDatabaseTreeElement extends BIIntegrationTreeElement, FolderElement {
}
