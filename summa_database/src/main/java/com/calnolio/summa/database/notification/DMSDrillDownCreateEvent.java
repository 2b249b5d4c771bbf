package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.notification.ModelCreateEvent;

/**
 * Event that is generated for newly created DMSDrilldowns.
 *
 */
public class DMSDrillDownCreateEvent extends ModelCreateEvent{

    public DMSDrillDownCreateEvent(Object createdObject) {
        super(DMSDrillDownNotificationKey.INSTANCE, createdObject);
    }

    /**
     * Returns the DMSDrilldown ID of the created drill down.
     * @return The id of the created DMSDrilldown.
     */
    public Integer getDMSDrillDownID(){
        // The constructor accepts any Object. A created object that is not an Integer only fails
        // here, with a ClassCastException.
        return (Integer) getCreatedObject();
    }
}
