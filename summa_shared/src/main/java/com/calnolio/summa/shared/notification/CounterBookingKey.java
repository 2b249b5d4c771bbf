/*
 * Journal key for counter bookings that may also name an owner. An owner OID of -1, set by the
 * two-argument constructor, acts as a wildcard in equality.
 */
package com.calnolio.summa.shared.notification;

public class CounterBookingKey extends AbstractJournalKey {

    private final long ownerOID;

    public CounterBookingKey(long financialAreaOID, long timeLevelOID, long ownerOID) {
        super(financialAreaOID, timeLevelOID);
        this.ownerOID = ownerOID;
    }

    public CounterBookingKey(long financialAreaOID, long timeLevelOID) {
        super(financialAreaOID, timeLevelOID);
        this.ownerOID = -1;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        // we need to call the super class for all the other values
        if (!super.equals(other)) {
            return false;
        }

        final CounterBookingKey k = (CounterBookingKey) other;
        // A side without an owner matches any owner. So keys (1, 2, 5) and (1, 2) are equal, while
        // (1, 2, 5) and (1, 2, 7) are not.
        if (ownerOID == -1 || k.ownerOID == -1) {
            return true;
        }

        if (ownerOID != k.ownerOID) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Leaves the owner out, because a wildcard key must hash like every owner-specific key it
        // equals.
        return super.hashCode();
    }

    public long getOwnerOID() {
        return this.ownerOID;
    }
}
