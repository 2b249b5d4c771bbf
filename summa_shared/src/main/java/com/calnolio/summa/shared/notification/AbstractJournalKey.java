/*
 * Base notification key that identifies a journal by financial area OID and time level OID. The
 * package-private constructor limits subclasses to this package, and their equality demands the
 * exact same runtime class.
 */
package com.calnolio.summa.shared.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

import java.io.Serializable;

public abstract class AbstractJournalKey extends NotificationKey implements Serializable {

    private long financialAreaOID;
    private long timeLevelOID;

    AbstractJournalKey(long financialAreaOID, long timeLevelOID) {
        this.financialAreaOID = financialAreaOID;
        this.timeLevelOID = timeLevelOID;
    }

    public long getFinancialAreaOID() {
        return financialAreaOID;
    }

    public long getTimeLevelOID() {
        return timeLevelOID;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        // Requires the exact same class, so a JournalKey and a SalesTaxKey with the same OIDs are
        // unequal.
        if (!other.getClass().equals(this.getClass())) {
            return false;
        }

        AbstractJournalKey k = (AbstractJournalKey) other;
        if (this.financialAreaOID != k.financialAreaOID) {
            return false;
        }
        if (this.timeLevelOID != k.timeLevelOID) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int flac = 29;
        // Folds each long into an int by XOR of its two halves, then combines them as 29 * area +
        // time level; for area 1 and time level 2 this gives 31.
        return flac * ((int) (this.financialAreaOID ^ (this.financialAreaOID >>> 32)))
                + ((int) (this.timeLevelOID ^ (this.timeLevelOID >>> 32)));
    }


}
