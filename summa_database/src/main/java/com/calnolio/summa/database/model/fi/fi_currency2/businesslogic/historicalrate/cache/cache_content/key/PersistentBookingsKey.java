/*
 * Identifies one bookings entry by six object IDs: valuation level, account, profit center, legal
 * entity partner, transaction type and transaction currency. equals and hashCode use all six, so
 * two keys built from the same IDs find the same map entry, while a key of any other class never
 * matches. As a @Persistent object, it also exposes each ID to the persistence layer under an
 * index from 0 to 5, following the declaration order. The _ln_ getter, setter, name and swapped
 * methods use these indices and must stay in step with one another and with the count of 6.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.key;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * this class serves as map key
 */
@Persistent
public final class PersistentBookingsKey extends DefaultPersistentObject implements BookingsKey,
        DefaultObjectGraphMember {
    /**
     * The declaration order here is the index order, 0 to 5, used by the static field indices and
     * every _ln_ switch.
     */
    private long valuationLevelOID;
    private long accountOID;
    private long profitCenterOID;
    private long legalEntityPartnerValueProviderOID;
    private long transactionTypeOID;
    private long transactionCurrencyOID;

    // Field indices of the persistent fields and their count
    private static int valuationLevelOIDFieldIndex = 0;
    private static int accountOIDFieldIndex = 1;
    private static int profitCenterOIDFieldIndex = 2;
    private static int legalEntityPartnerValueProviderOIDFieldIndex = 3;
    private static int transactionTypeOIDFieldIndex = 4;
    private static int transactionCurrencyOIDFieldIndex = 5;
    /**
     * persistentFieldCount and _ln_getFieldCount both give 6; adding a field means extending every
     * switch below as well.
     */
    private static int persistentFieldCount = 6;

    /**
     * Arguments must come in this order; the providers pass the legal entity partner's object ID
     * fourth, and it is stored in legalEntityPartnerValueProviderOID.
     */
    public PersistentBookingsKey(long valuationLevel,
                                 long account,
                                 long profitCenter,
                                 long legalEntityPartner,
                                 long transactionType,
                                 long transactionCurrency) {
        this.valuationLevelOID = valuationLevel;
        this.accountOID = account;
        this.profitCenterOID = profitCenter;
        this.legalEntityPartnerValueProviderOID = legalEntityPartner;
        this.transactionTypeOID = transactionType;
        this.transactionCurrencyOID = transactionCurrency;
    }

    @Override
    public boolean equals(Object o) {
        // Identity shortcut first, then instanceof, which also rejects null and keys of other
        // BookingsKey classes; because the class is final, equality stays symmetric.
        if (this == o) {
            return true;
        }
        if (!(o instanceof PersistentBookingsKey)) {
            return false;
        }

        PersistentBookingsKey that = (PersistentBookingsKey) o;

        // The fields are compared in a different order from the one used for hashing, but all six
        // take part, so equal keys always have equal hash codes; the first differing ID ends the
        // check.
        if (this.accountOID != that.accountOID) {
            return false;
        }
        if (this.legalEntityPartnerValueProviderOID != that.legalEntityPartnerValueProviderOID) {
            return false;
        }
        if (this.profitCenterOID != that.profitCenterOID) {
            return false;
        }
        if (this.transactionTypeOID != that.transactionTypeOID) {
            return false;
        }
        if (this.valuationLevelOID != that.valuationLevelOID) {
            return false;
        }
        return this.transactionCurrencyOID == that.transactionCurrencyOID;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its high and low halves, then combined with
        // factor 31 in declaration order. Example: with all IDs 0 except accountOID 1, the result
        // is 1 after the account step, then 31, 961, 29791 and finally 923521. An ID of 4294967296
        // folds to 1, the same as an ID of 1.
        int result = (int) (this.valuationLevelOID ^ (this.valuationLevelOID >>> 32));
        result = 31 * result + (int) (this.accountOID ^ (this.accountOID >>> 32));
        result = 31 * result + (int) (this.profitCenterOID ^ (this.profitCenterOID >>> 32));
        result = 31 * result + (int) (this.legalEntityPartnerValueProviderOID ^ (this.legalEntityPartnerValueProviderOID >>> 32));
        result = 31 * result + (int) (this.transactionTypeOID ^ (this.transactionTypeOID >>> 32));
        result = 31 * result + (int) (this.transactionCurrencyOID ^ (this.transactionCurrencyOID >>> 32));
        return result;
    }

    // Index based field access used by the persistence layer
    public Object _ln_getFieldValue(int i) {
        // Returns the ID boxed as a Long; indices outside 0 to 5 throw IllegalStateException.
        switch (i) {
            case 0:
                return this.valuationLevelOID;
            case 1:
                return this.accountOID;
            case 2:
                return this.profitCenterOID;
            case 3:
                return this.legalEntityPartnerValueProviderOID;
            case 4:
                return this.transactionTypeOID;
            case 5:
                return this.transactionCurrencyOID;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    public void _ln_setFieldValue(int i, Object o) {
        switch (i) {
            case 0:
                // Unboxing cast: an o that is not a Long throws ClassCastException, and a null o
                // throws NullPointerException.
                this.valuationLevelOID = (Long) o;
                return;
            case 1:
                this.accountOID = (Long) o;
                return;
            case 2:
                this.profitCenterOID = (Long) o;
                return;
            case 3:
                this.legalEntityPartnerValueProviderOID = (Long) o;
                return;
            case 4:
                this.transactionTypeOID = (Long) o;
                return;
            case 5:
                this.transactionCurrencyOID = (Long) o;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount() {
        // Matches the six cases in each switch.
        return 6;
    }

    public String _ln_getFieldName(int i) {
        // The names match the Java field names declared above.
        switch (i) {
            case 0:
                return "valuationLevelOID";
            case 1:
                return "accountOID";
            case 2:
                return "profitCenterOID";
            case 3:
                return "legalEntityPartnerValueProviderOID";
            case 4:
                return "transactionTypeOID";
            case 5:
                return "transactionCurrencyOID";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    public boolean _ln_isSwappedField(int i) {
        switch (i) {
            case 0:
                // No ID field is ever reported as swapped.
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object getFieldValue(int i, Transaction transaction) {
        // Own field indices start at 0 for the change manager, while the swap-data helpers offset
        // the index by the base class's field count.
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 0, transaction);
    }

    private void setFieldValue(Object o, int i, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, i + 0, o, transaction);
    }

    private Object readSwapData(int i, Transaction transaction) {
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapData(Object o, int i, Transaction transaction) {
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) o);
    }

    /**
     * Hands construction to DefaultPersistentObject and assigns none of the six IDs here, so they
     * keep their zero defaults unless _ln_setFieldValue sets them.
     */
    public PersistentBookingsKey(LogConstructorElement element) {
        super(element);
    }

    public PersistentBookingsKey(InstanceConstructorElement element) {
        super(element);
    }
}
