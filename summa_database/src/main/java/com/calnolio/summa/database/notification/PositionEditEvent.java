package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.position.Position;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores the OIDs from the root down to the direct parent of the edited position.
 */
public class PositionEditEvent extends IdentifiableEditEvent {
    private final List<Long> parentPath;

    public PositionEditEvent(NotificationKey id, Identifiable identifiable, int changeType) {
        super(id, identifiable, changeType);

        // The path is taken at construction, so it reflects the tree as it was then. For an
        // identifiable that is not a Position it stays null.
        parentPath = (identifiable instanceof Position) ? collectParentOIDs(((Position) identifiable).getParent()) : null;
    }

    @Override
    public boolean checkIsObsolete(AbstractModelRoot rootModel) {
        // The event is also obsolete when the position now belongs to a model other than the one
        // in its key.
        return super.checkIsObsolete(rootModel) || hasModelMismatch();
    }

    /**
     * @return the OIDs of the parents, from the root down to the direct parent
     * @see #collectParentOIDs(Position)
     */
    public List<Long> getParentPath() {
        // A null or empty stored path, as for a root position, is rebuilt from the parent chain at
        // call time.
        if (parentPath == null || parentPath.isEmpty()) {
            return collectParentOIDs(((Position) getIdentifiable()).getParent());
        } else {
            return parentPath;
        }
    }

    /**
     * Collects the OID of the given position and of all its parents.
     * @param position subject position
     * @return the OIDs from the root down to the given position
     */
    @NotNull static List<Long> collectParentOIDs(@Nullable Position position) {
        List<Long> parentPath = new ArrayList<Long>();
        while (position != null) {
            // Inserting at index 0 while climbing gives root-first order. For example, C with
            // parent B with root A yields [A, B, C].
            parentPath.add(0, position.getObjectID());
            position = position.getParent();
        }
        return parentPath;
    }

    /**
     * @return true if the position belongs to another model than the one the notification key is bound to.
     */
    private boolean hasModelMismatch() {
        NotificationKey id = getNotificationKey();
        // The assert only runs when assertions are enabled. Without them, another key type fails
        // at the cast below.
        assert id instanceof PositionNotificationKey : "A NotificationKey for a Position must be of type:" + PositionNotificationKey.class.getName();

        long modelOID = ((PositionNotificationKey) id).getModelOID();
        return modelOID != ((Position) getIdentifiable()).getPositionModel().getObjectID();
    }
}
