/*
 * A folder element for audit trails that provides panel data and reports the TimeLevel it belongs
 * to.
 */
package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

public interface AuditTrailElement extends FolderElement, PanelDataCapable, PanelDataProvider {
    TimeLevel getTimeLevel();
}
