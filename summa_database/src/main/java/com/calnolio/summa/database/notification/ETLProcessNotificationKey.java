/*
 * Single shared key under which ETL process create events are observed. Because equals tests only
 * the type, all instances are equal, and the private constructor leaves INSTANCE as the only one.
 */
package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

public class ETLProcessNotificationKey extends NotificationKey{

    private ETLProcessNotificationKey(){
    }

    @Override
    public boolean equals(Object o){
        return o instanceof ETLProcessNotificationKey;
    }

    /**
     * Instance of this class.
     */
    public static final NotificationKey INSTANCE = new ETLProcessNotificationKey();

     /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // A fixed value keeps the hash consistent with the type-only equals.
        return -59458;
    }
}
