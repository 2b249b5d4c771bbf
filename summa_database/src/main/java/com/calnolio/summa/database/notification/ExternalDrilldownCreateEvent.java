package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.notification.ModelCreateEvent;

/**
 * Event that is generated for newly created external drilldowns.
 *
 */
public class ExternalDrilldownCreateEvent extends ModelCreateEvent{

    public ExternalDrilldownCreateEvent(Object createdObject) {
        super(ExternalDrilldownNotificationKey.INSTANCE, createdObject);
    }

    /**
     * Returns the ExternalDrilldown ID of the created drill down.
     * @return The id of the created ExternalDrilldown.
     */
    public Integer getDrilldownID(){
        // The constructor accepts any Object. A created object that is not an Integer fails only
        // at this cast.
        return (Integer) getCreatedObject();
    }
}
