/*
 * Single shared key under which SuSa parser create events are observed. The private constructor
 * leaves INSTANCE as the only instance, and equals matches any object of this class.
 */
package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

public class SuSaParserNotificationKey extends NotificationKey {
    
    private SuSaParserNotificationKey(){	
	}

    /**
     * Instance of this class.
     */
    public static final NotificationKey INSTANCE = new SuSaParserNotificationKey();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o){
        return o instanceof SuSaParserNotificationKey;
    }

   /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The fixed hash keeps equal keys hashing alike.
        return 	-53103;
    }
}
