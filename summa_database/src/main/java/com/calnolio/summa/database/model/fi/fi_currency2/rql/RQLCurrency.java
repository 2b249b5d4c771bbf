/*
 * Marks currency REST elements as hierarchy and folder elements whose structure may be written
 * only by users holding the configure-currencies permission.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.shared.SummaPermissions;

public interface RQLCurrency extends RQLHierarchyElement, FolderElement {
	default boolean hasStructureWriteAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);
	}
}
