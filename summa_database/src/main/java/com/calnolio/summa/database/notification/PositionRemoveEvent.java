/*
 * Remove event for a position that also records the OIDs from the root down to the removed
 * position's parent. The path is built once at construction by
 * PositionEditEvent.collectParentOIDs, and only when that parent is a Position.
 */
package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.position.Position;

import java.util.List;

public class PositionRemoveEvent extends IdentifiableRemoveEvent {

    private final List<Long> parentPath;

    public PositionRemoveEvent(NotificationKey id, Identifiable identifiable, Identifiable parent, int changeType) {
        super(id, parent, identifiable, changeType);
        // Like the insert event, the path ends with the parent of the removed position.
        parentPath = (parent instanceof Position) ? PositionEditEvent.collectParentOIDs((Position) parent) : null;
    }

    public List<Long> getParentPath() {

        // With no stored path, the path is rebuilt from getParent() on each call, which casts the
        // parent to Position. A null parent yields an empty list.
        if (parentPath == null || parentPath.isEmpty()) {
            return PositionEditEvent.collectParentOIDs((Position)getParent());
        } else {
            return parentPath;
        }
    }
}
