package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.position.Position;

import java.util.List;

public class PositionInsertEvent extends IdentifiableInsertEvent {

    private final List<Long> parentPath;

    public PositionInsertEvent(NotificationKey id, Identifiable identifiable, Identifiable parent, int changeType) {
        super(id, identifiable, parent, changeType);
        // Unlike PositionEditEvent, this path ends with the inserted position itself.
        parentPath = (identifiable instanceof Position) ? PositionEditEvent.collectParentOIDs((Position) identifiable) : null;
    }

    public List<Long> getParentPath() {

        // A null or empty path is rebuilt from getParent() at call time. That path then ends with
        // the parent, not the position.
        if (parentPath == null || parentPath.isEmpty()) {
            return PositionEditEvent.collectParentOIDs((Position)getParent());
        } else {
            return parentPath;
        }
    }
}
