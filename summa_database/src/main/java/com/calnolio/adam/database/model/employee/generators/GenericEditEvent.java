package com.calnolio.adam.database.model.employee.generators;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;

import ln.imdb.persistent.indices.ClassIndex;

/**
 * A repository edit event that includes the edited object and the removal index of that object.
 * Removal index is the object's position in sorted list based on object id to make it possible to
 * manage object position in filtered lists.
 */
public class GenericEditEvent extends IdentifiableEditEvent {

    public <E extends Identifiable> GenericEditEvent(NotificationKey dataKey,
                                                     ClassIndex<E> classIndex, E identifiable) {
        // The edit index reuses the remove-index rule: the object's position among the class
        // index's elements sorted by object id, or -1 if the object is not in the index.
        super(dataKey, identifiable, GenericRemoveEvent.computeRemoveIndex(classIndex, identifiable));
    }


}
