package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport;

import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Persistent value pair of a transaction currency and a display currency. Two tuples are equal
 * exactly when both currencies are equal, so instances can serve as set members or map keys.
 */
@Persistent
public final class TransactionCurrencyDisplayCurrencyTupel extends DefaultPersistentObject implements DefaultObjectGraphMember {
    private TransactionCurrency transactionCurrency;
    private DisplayCurrency displayCurrency;

    /**
     * Both arguments must be non-null, because equals and hashCode dereference both fields without
     * a null check.
     */
    public TransactionCurrencyDisplayCurrencyTupel(@NotNull TransactionCurrency transactionCurrency, @NotNull DisplayCurrency displayCurrency) {
        this.transactionCurrency = transactionCurrency;
        this.displayCurrency = displayCurrency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so the getClass comparison behaves like instanceof here. Only exact
        // tuples compare equal, and null gives false.
        if (o == null || getClass() != o.getClass()) return false;

        TransactionCurrencyDisplayCurrencyTupel tupel = (TransactionCurrencyDisplayCurrencyTupel) o;
        if (!displayCurrency.equals(tupel.displayCurrency)) return false;
        if (!transactionCurrency.equals(tupel.transactionCurrency)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Both fields feed the hash, as in equals, so equal tuples always hash alike. Changing
        // either field after the tuple is stored in a hash-based collection would make it
        // unfindable.
        int result = transactionCurrency.hashCode();
        result = 31 * result + displayCurrency.hashCode();
        return result;
    }

    /**
     * Returns the value of the field with the given index
     * of the field-table.
     *
     * @param anIndex the index
     * @return the value of the field
     */
    public Object _ln_getFieldValue(final int anIndex) {
        // The field table order (0 transactionCurrency, 1 displayCurrency) must stay the same in
        // every _ln_ method and in the static index constants below.
        switch (anIndex) {
            case 0:
                return transactionCurrency;
            case 1:
                return displayCurrency;
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }

    /**
     * Sets the value of the field with the given index
     * of the field-table.
     *
     * @param anIndex              the index
     * @param aValue               the value
     */
    public void _ln_setFieldValue(final int anIndex, final Object aValue) {
        switch (anIndex) {
            case 0:
                transactionCurrency = (TransactionCurrency) aValue;
                return;
            case 1:
                displayCurrency = (DisplayCurrency) aValue;
                return;
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }

    /**
     * Returns the number of persistent fields.
     *
     * @return the number of fields
     */
    @Override
    public int _ln_getFieldCount() {
        return 2;
    }

    /**
     * Returns the name of the field with the given index
     * of the field-table.
     *
     * @param anIndex the index
     * @return the name of the field
     */
    public String _ln_getFieldName(final int anIndex) {
        switch (anIndex) {
            case 0:
                return "transactionCurrency";
            case 1:
                return "displayCurrency";
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }

    /**
     * Returns true if the field with the given index int
     * the field-table is stored in the swap space. Otherwise,
     * false is returned.
     *
     * @param anIndex the index
     * @return true if the fiel is in the swap space
     */
    public boolean _ln_isSwappedField(final int anIndex) {
        switch (anIndex) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }


    private Object readField(final int aFieldIndex, final Transaction aTransaction) {
        return _ln_getChangeManager(aTransaction).getFieldValue(this, aFieldIndex + 0, aTransaction);
    }

    /**
     * Writes a field.
     *
     * @param aData       the value for the field
     * @param aFieldIndex the index of the field
     * @param aTransaction the transaction
     */
    private void writeField(final Object aData, final int aFieldIndex, final Transaction aTransaction) {
        _ln_getChangeManager(aTransaction).setFieldValue(this, aFieldIndex + 0, aData, aTransaction);
    }

    /**
     * Reads a field that is located in the swap space.
     *
     * @param aFieldIndex the index of the field
     * @param aTransaction the transaction
     * @return the value of the field
     */
    private Object readSwapField(final int aFieldIndex, final Transaction aTransaction) {
        // Swap fields are numbered after the superclass's persistent fields. If super reports 3
        // fields, swap field 0 is slot 3.
        return aTransaction.readSwapData(this, aFieldIndex + super._ln_getFieldCount());
    }

    /**
     * Writes a swap field.
     *
     * @param aData        the value for the swap field
     * @param aFieldIndex  the index of the field
     * @param aTransaction the transaction
     */
    private void writeSwapField(final Object aData, final int aFieldIndex, final Transaction aTransaction) {
        aTransaction.writeSwapData(this, aFieldIndex + super._ln_getFieldCount(), (Data) aData);
    }

    /**
     * Indices follow declaration order: 0, 1, and unusedIndex 2, which equals _ln_getFieldCount().
     */
    private static int transactionCurrencyIndex = 0;
    private static int displayCurrencyIndex = transactionCurrencyIndex + 1;
    private static int unusedIndex = displayCurrencyIndex + 1;

    /**
     * These constructors only delegate to super and assign no fields here.
     */
    public TransactionCurrencyDisplayCurrencyTupel(final LogConstructorElement aConstructorElement) {
        super(aConstructorElement);
    }

    public TransactionCurrencyDisplayCurrencyTupel(final InstanceConstructorElement aConstructorElement) {
        super(aConstructorElement);
    }
}
