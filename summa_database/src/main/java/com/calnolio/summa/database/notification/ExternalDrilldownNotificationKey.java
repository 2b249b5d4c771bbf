/*
 * Single shared key for external drilldown create events. The private constructor leaves INSTANCE
 * as the only instance, and equals compares only the type, so any two keys of this class match.
 */
package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

public class ExternalDrilldownNotificationKey extends NotificationKey{
	
	private ExternalDrilldownNotificationKey(){	
	}

    /**
     * Instance of this class.
     */
    public static final NotificationKey INSTANCE = new ExternalDrilldownNotificationKey();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o){
        return o instanceof ExternalDrilldownNotificationKey;
    }

   /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // A constant hash agrees with the type-only equals above.
        return -46841;
    }
}
