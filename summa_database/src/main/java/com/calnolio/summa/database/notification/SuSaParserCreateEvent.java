package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.notification.ModelCreateEvent;

public class SuSaParserCreateEvent extends ModelCreateEvent {

    public SuSaParserCreateEvent(Object createdObject) {
        super(SuSaParserNotificationKey.INSTANCE, createdObject);
    }

    /**
     * Return the SuSaParser ID of the created SuSa parser
     * @return The ID of the created SuSaParser
     */
    public Integer getParserID(){
        // The constructor accepts any Object. A non-Integer created object fails only at this
        // cast.
        return (Integer) getCreatedObject();
    }
}
