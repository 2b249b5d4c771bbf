/*
 * Collects, for each dimension, the object id that should stand in for a dimension a comment
 * points to, on both the master and the comparative side, plus a flag for a deleted direct
 * reference. A value of 0 means there is no replacement. The key data providers read the plain
 * getters for the master side and the comparative getters for the difference side, and use a
 * stored id in place of the comment's own dimension id. hasChanges tells whether anything was
 * recorded at all.
 */
package com.calnolio.summa.database.model.financial.comment;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;

/**
 * Structure change hint that contains hints about deleted dimensions and their corresponding replacement dimension if
 * one exists.
 */
public class DeletedDimensionStructureChangeHint implements OptionalStructureChangeHint {

    /**
     * Master-side replacement ids; 0, the default, leaves the comment's own dimension in use.
     */
    private long valuationLevelOID;
    private long partnerOID;
    private long transactionTypeOID;
    private long timeLevelOID;
    private long displayCurrencyOID;
    private long transactionCurrencyOID;

    /**
     * Comparative-side replacement ids, read by the difference key provider.
     */
    private long comparativeValuationLevelOID;
    private long comparativePartnerOID;
    private long comparativeTransactionTypeOID;
    private long comparativeTimeLevelOID;
    private long comparativeDisplayCurrencyOID;
    private long comparativeTransactionCurrencyOID;

    /**
     * Can only be switched on through hasDeletedDirectReference and is never reset. It has no
     * getter, so it is observable only through hasChanges.
     */
    private boolean deletedDirectReference;

    /**
     * True if the flag is set or any of the twelve ids is non-zero. For example, a hint whose only
     * entry is a partnerOID of 17 reports a change, while a freshly constructed hint reports none.
     * A negative id also counts as a change here.
     */
    boolean hasChanges() {
        return deletedDirectReference || valuationLevelOID != 0 || partnerOID != 0 || transactionTypeOID != 0 ||
                timeLevelOID != 0 || displayCurrencyOID != 0 || transactionCurrencyOID != 0 ||
                comparativeValuationLevelOID != 0 || comparativePartnerOID != 0 || comparativeTransactionTypeOID != 0 ||
                comparativeTimeLevelOID != 0 || comparativeDisplayCurrencyOID != 0 ||
                comparativeTransactionCurrencyOID != 0;
    }

    /**
     * Despite its query-like name this is a mutator: calling it marks the hint as changed, and
     * calling it again has no further effect.
     */
    public void hasDeletedDirectReference() {
        this.deletedDirectReference = true;
    }

    public long getValuationLevelOID() {
        return valuationLevelOID;
    }

    public void setValuationLevelOID(long valuationLevelOID) {
        this.valuationLevelOID = valuationLevelOID;
    }

    public long getPartnerOID() {
        return partnerOID;
    }

    public void setPartnerOID(long partnerOID) {
        this.partnerOID = partnerOID;
    }

    public long getTransactionTypeOID() {
        return transactionTypeOID;
    }

    public void setTransactionTypeOID(long transactionTypeOID) {
        this.transactionTypeOID = transactionTypeOID;
    }

    public long getTimeLevelOID() {
        return timeLevelOID;
    }

    public void setTimeLevelOID(long timeLevelOID) {
        this.timeLevelOID = timeLevelOID;
    }

    public long getDisplayCurrencyOID() {
        return displayCurrencyOID;
    }

    public void setDisplayCurrencyOID(long displayCurrencyOID) {
        this.displayCurrencyOID = displayCurrencyOID;
    }

    public long getTransactionCurrencyOID() {
        return transactionCurrencyOID;
    }

    public void setTransactionCurrencyOID(long transactionCurrencyOID) {
        this.transactionCurrencyOID = transactionCurrencyOID;
    }

    public long getComparativeValuationLevelOID() {
        return comparativeValuationLevelOID;
    }

    public void setComparativeValuationLevelOID(long comparativeValuationLevelOID) {
        this.comparativeValuationLevelOID = comparativeValuationLevelOID;
    }

    public long getComparativePartnerOID() {
        return comparativePartnerOID;
    }

    public void setComparativePartnerOID(long comparativePartnerOID) {
        this.comparativePartnerOID = comparativePartnerOID;
    }

    public long getComparativeTransactionTypeOID() {
        return comparativeTransactionTypeOID;
    }

    public void setComparativeTransactionTypeOID(long comparativeTransactionTypeOID) {
        this.comparativeTransactionTypeOID = comparativeTransactionTypeOID;
    }

    public long getComparativeTimeLevelOID() {
        return comparativeTimeLevelOID;
    }

    public void setComparativeTimeLevelOID(long comparativeTimeLevelOID) {
        this.comparativeTimeLevelOID = comparativeTimeLevelOID;
    }

    public long getComparativeDisplayCurrencyOID() {
        return comparativeDisplayCurrencyOID;
    }

    public void setComparativeDisplayCurrencyOID(long comparativeDisplayCurrencyOID) {
        this.comparativeDisplayCurrencyOID = comparativeDisplayCurrencyOID;
    }

    public long getComparativeTransactionCurrencyOID() {
        return comparativeTransactionCurrencyOID;
    }

    public void setComparativeTransactionCurrencyOID(long comparativeTransactionCurrencyOID) {
        this.comparativeTransactionCurrencyOID = comparativeTransactionCurrencyOID;
    }
}
