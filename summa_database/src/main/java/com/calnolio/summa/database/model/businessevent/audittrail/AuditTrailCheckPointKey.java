/*
 * Marker type joining Navigatable and PersistentListenerSubject without adding members.
 */
package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;

public interface AuditTrailCheckPointKey extends Navigatable, PersistentListenerSubject {
}
