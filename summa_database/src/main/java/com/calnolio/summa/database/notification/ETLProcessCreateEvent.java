package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.notification.ModelCreateEvent;

public class ETLProcessCreateEvent extends ModelCreateEvent {

    public ETLProcessCreateEvent(Object createdObject) {
        super(ETLProcessNotificationKey.INSTANCE, createdObject);
    }

    /**
     * Returns the EtlProcess ID of the created etl process.
     * @return The id of the created etl process.
     */
    public Integer getETLProcessID(){
        // The constructor accepts any Object. A non-Integer created object fails only at this
        // cast.
        return (Integer) getCreatedObject();
    }
}
