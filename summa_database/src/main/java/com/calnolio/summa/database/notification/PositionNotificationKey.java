/*
 * Key bound to one position model through its OID. Keys with the same modelOID are equal,
 * including subclass instances, because equals uses instanceof. PositionEditEvent reads the OID to
 * spot positions from another model.
 */
package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

public class PositionNotificationKey extends NotificationKey{
    private long modelOID;

    public PositionNotificationKey(long modelOID) {
        this.modelOID = modelOID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PositionNotificationKey)) return false;

        PositionNotificationKey that = (PositionNotificationKey) o;

        if (modelOID != that.modelOID) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit OID into an int in the same way as Long.hashCode.
        return (int) (modelOID ^ (modelOID >>> 32));
    }

    public long getModelOID() {
        return modelOID;
    }
}
