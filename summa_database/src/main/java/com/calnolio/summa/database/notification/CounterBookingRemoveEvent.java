/*
 * Delete event that passes the owner of counter bookings to observers keyed by a
 * CounterBookingKey. It never reports itself obsolete, whatever the root model.
 */
package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.notification.ModelDeleteEvent;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.shared.notification.CounterBookingKey;

public class CounterBookingRemoveEvent extends ModelDeleteEvent {

    /**
     * Stored as given; the constructor does not check for null.
     */
    private final CounterBookingOwner owner;

    public CounterBookingRemoveEvent(CounterBookingKey notificationKey, CounterBookingOwner owner) {
        super(notificationKey);
        this.owner = owner;
    }

    public CounterBookingOwner getOwner(){
        return owner;
    }

    public boolean checkIsObsolete(AbstractModelRoot rootModel) {
        return false;
    }
}
