package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.notification.ModelCreateEvent;
import com.calnolio.summa.database.model.automaticbooking.CounterBooking;
import com.calnolio.summa.shared.notification.CounterBookingKey;

/**
 * Unlike the other create events here, this one does not override checkIsObsolete, so the
 * inherited behaviour applies.
 */
public class CounterBookingInsertEvent extends ModelCreateEvent {

    /**
     * The one and only constructor for this class.
     *
     * @param notificationKey The unique key for identifying observers.
     * @param createdObject   The Object that has been created.
     */
    public CounterBookingInsertEvent(CounterBookingKey notificationKey, CounterBooking createdObject) {
        super(notificationKey, createdObject);
    }

    public CounterBooking getNewCreatedCounterBooking(){
        // This cast holds because the constructor only accepts a CounterBooking.
        return (CounterBooking) this.getCreatedObject();
    }
}
