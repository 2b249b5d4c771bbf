package com.calnolio.adam.database.model.employee.generators;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelDeleteEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;

import java.util.Collections;
import java.util.List;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.indices.ClassIndex;

/**
 * A repository delete event that includes index of the removed object.
 * Remove index is the object's position in sorted list based on object id to make it possible to
 * manage object position in filtered lists.
 */
public class GenericRemoveEvent extends ModelDeleteEvent {

    private final int removedIndex;
    private final long objectId;

    public <E extends Identifiable> GenericRemoveEvent(NotificationKey dataKey, ClassIndex<E> classIndex,
                                                       E identifiable) {
        // Only the key reaches the superclass, so the removed object is not kept. The event keeps
        // only its index and id.
        super(dataKey);
        // This must run while the object is still in the class index. Once the object is gone,
        // indexOf yields -1.
        this.removedIndex = computeRemoveIndex(classIndex, identifiable);
        this.objectId = identifiable.getObjectID();
    }

    public int getRemovedIndex() {
        return removedIndex;
    }

    /**
     * This always returns false, whatever model root is passed.
     */
    public boolean checkIsObsolete(AbstractModelRoot abstractModelRoot) {
        return false;
    }

    /**
     * Computes the index of the removed object. Uses the object's {@link Identifiable#getObjectID()
     * object id} to compare which object was inserted before which.
     *
     * @param classIndex   object class index
     * @param identifiable the object about to be removed
     * @param <E>          the type of the object
     * @return Index of the removed object
     */
    static <E extends Identifiable> int computeRemoveIndex(ClassIndex<E> classIndex, E identifiable) {
        // Unlike the insert rule, the object is not added if it is missing, so an absent object
        // gives -1.
        List<E> all = IteratorUtil.buildList(classIndex.getAllElements());

        // Sorts ascending by object id. For example, with ids 3, 7 and 12, removing id 7 gives
        // index 1.
        Collections.sort(all, (first, second) -> Long.valueOf(first.getObjectID()).compareTo(second.getObjectID()));

        return all.indexOf(identifiable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GenericRemoveEvent that = (GenericRemoveEvent) o;

        if (removedIndex != that.removedIndex) return false;
        return objectId == that.objectId;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + removedIndex;
        result = 31 * result + (int) (objectId ^ (objectId >>> 32));
        return result;
    }
}
