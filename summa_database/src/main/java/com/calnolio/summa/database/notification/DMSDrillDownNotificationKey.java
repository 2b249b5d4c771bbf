package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * NotificationKey used to listen on all events related to DMSDrillDowns.
 *
 */
public class DMSDrillDownNotificationKey extends NotificationKey{

    /**
     * The private constructor leaves INSTANCE as the only key. Equality is by type alone, so every
     * instance of this class matches.
     */
    private DMSDrillDownNotificationKey(){
    }

    /**
     * Instance of this class.
     */
    public static final NotificationKey INSTANCE = new DMSDrillDownNotificationKey();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o){
        return o instanceof DMSDrillDownNotificationKey;
    }

   /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // A fixed hash matches the type-only equals: all equal keys share it.
        return -62465;
    }
}
