package com.calnolio.adam.database.model.employee.generators;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelCreateEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;

import java.util.Collections;
import java.util.List;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.indices.ClassIndex;

/**
 * A repository insert event that includes the object inserted and index of that object.
 * Insert index is the object's position in sorted list based on object id to make it possible to
 * manage object position in filtered lists.
 */
public class GenericInsertEvent extends ModelCreateEvent {

    private final int insertIndex;


    private final long objectId;

    public <E extends Identifiable> GenericInsertEvent(NotificationKey dataKey, ClassIndex<E> classIndex,
                                                       E identifiable) {
        super(dataKey, identifiable);
        // The index is computed once, from the class index contents at construction time, and is
        // not updated if the index changes later.
        this.insertIndex = computeInsertIndex(classIndex, identifiable);
        this.objectId = identifiable.getObjectID();
    }

    public int getInsertIndex() {
        return insertIndex;
    }

    @Override
    public Identifiable getCreatedObject() {
        return (Identifiable) super.getCreatedObject();
    }

    /**
     * Computes the index of the inserted object. Uses the object's {@link Identifiable#getObjectID()
     * object id} to compare which object was inserted before which.
     *
     * @param classIndex   object class index
     * @param identifiable the object to be inserted
     * @param <E>          the type of the object
     * @return Index of the inserted object
     */
    static <E extends Identifiable> int computeInsertIndex(ClassIndex<E> classIndex, E identifiable) {
        List<E> all = IteratorUtil.buildList(classIndex.getAllElements());

        // Adding the object only when it is absent keeps it from appearing twice. An object not
        // yet indexed still gets a position rather than -1.
        if (!all.contains(identifiable)) {
            all.add(identifiable);
        }

        // Sorts ascending by object id. For example, with ids 3, 7 and 12 present, inserting id 9
        // gives index 2.
        Collections.sort(all, (first, second) -> Long.valueOf(first.getObjectID()).compareTo(second.getObjectID()));

        return all.indexOf(identifiable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Besides the superclass state, two events are equal only if they have the same insert
        // index and the same object id.
        if (!super.equals(o)) return false;

        GenericInsertEvent that = (GenericInsertEvent) o;

        if (insertIndex != that.insertIndex) return false;
        return objectId == that.objectId;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + insertIndex;
        result = 31 * result + (int) (objectId ^ (objectId >>> 32));
        return result;
    }
}
