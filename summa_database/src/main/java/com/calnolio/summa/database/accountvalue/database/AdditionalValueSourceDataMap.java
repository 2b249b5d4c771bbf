/*
 * Pairs an object ID with an optional transaction group byte ID, where group 0 means no group;
 * contains treats group 0 as matching any group, while equals and hashCode require both parts to
 * match.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.SummaRoot;

/**
 * Useful representation of AdditionalValueSourceData.
 */
public class AdditionalValueSourceDataMap {

    private final long oid;

    /**
     * Stays 0 when built with the one-argument constructor.
     */
    private byte transactionGroupID;

    public AdditionalValueSourceDataMap(long oid) {
        this.oid = oid;
    }

    public AdditionalValueSourceDataMap(long oid, byte transactionGroupID) {
        this.oid = oid;
        this.transactionGroupID = transactionGroupID;
    }

    public long getOid() {
        return oid;
    }

    public byte getTransactionGroupID() {
        return transactionGroupID;
    }

    public void setTransactionGroupID(byte transactionGroupID) {
        this.transactionGroupID = transactionGroupID;
    }

    public boolean contains(AdditionalValueSourceDataMap that) {
        // Example: (7, group 0) contains (7, group 3), but (7, group 2) does not; null never
        // matches.
        return that != null && this.oid == that.getOid() && (this.transactionGroupID == 0 || this.transactionGroupID == that.getTransactionGroupID());
    }

    @Override
    public String toString() {
        // Resolves both IDs through current context managers, so printing needs that context.
        return "AdditionalData: " + loadIdentifiable() + ", TransactionGroup: " + loadTransactionGroup();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AdditionalValueSourceDataMap that = (AdditionalValueSourceDataMap) o;

        if (this.oid != that.oid) {
            return false;
        }
        if (this.transactionGroupID != that.transactionGroupID) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the long ID into an int by XORing its high and low halves before mixing in the
        // group.
        int result = (int) (oid ^ (oid >>> 32));

        result = 31 * result + transactionGroupID;

        return result;
    }

    private Identifiable loadIdentifiable() {
        // OID 0 is shown as null without a lookup.
        if (oid != 0) {
            return IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
        } else {
            return null;
        }
    }

    private Identifiable loadTransactionGroup() {
        // Group 0 is shown as null without a lookup.
        if (transactionGroupID != 0) {
            return SummaRoot.current().getTransactionTypeModel().getTransactionGroupIndexedIdentifiableManager().getIdentifiable(transactionGroupID);
        } else {
            return null;
        }
    }
}
