/*
 * Stores one account value: a series of long values with an offset, keyed by a value holder, a
 * financial value holder and compact byte or short IDs for time level, valuation level, display
 * currency, legal entity partner and transaction type. The key parts live in plain fields and are
 * resolved back to objects through the current SummaRoot on each getter call. The series and
 * offset are read and written only through the current transaction's change manager via
 * getFieldSlot and setFieldSlot. applyLongArray, addValues and subtractValues all go through
 * updateValues, which either seeds an empty series or merges into the stored one. When the series
 * ends up empty, shiftOffset and clear hand removal to the subclass's deleteFromValueDatabase.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.function.Supplier;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.collections.ImmutableLongArray;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractPersistentValue extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

    /**
     * Slot numbers 0 to 8 shared by getFieldSlot and the _ln_ accessors; each must match its case
     * in _ln_getFieldValue, _ln_setFieldValue and _ln_getFieldName, or reads and writes land on
     * the wrong field.
     */
    private static int valueHolderIndex = 0;

    private ValueHolder valueHolder;

    private static int consolidatableIndex = 1;

    private FinancialValueHolder consolidatable;

    private static int timeLevelIndex = 2;

    /**
     * Byte ID of the time level, 0 when none was given; getTimeLevel resolves it on each call.
     */
    private byte timeLevelID;

    private static int valuationLevelIndex = 3;

    private byte valuationLevelID;

    private static int displayCurrencyIndex = 4;

    /**
     * Uses -123 rather than 0 to mark that no display currency was given, and getDisplayCurrency
     * checks for that marker.
     */
    private byte displayCurrencyID;

    private static int legalEntityPartnerIndex = 5;

    private short legalEntityPartnerID;

    private static int transactionTypeIndex = 6;

    private short transactionTypeID;

    private static int valuesIndex = 7;

    /**
     * Accessed in this class through the valuesIndex slot of the change manager, except in the
     * _ln_ accessors; a null slot means no values are stored.
     */
    private ImmutableLongArray values;

    private static int offsetIndex = 8;

    /**
     * Passed alongside the array to getValue, sum and diff; merges keep the smaller of two
     * offsets, and shiftOffset never leaves it negative.
     */
    private int offset;

    protected AbstractPersistentValue(ValueHolder valueHolder, FinancialValueHolder financialValueHolder, TimeLevel timeLevel, ValuationLevel valuationLevel, DisplayCurrency displayCurrency, LegalEntityPartner legalEntityPartner, TransactionType transactionType) {
        Transaction txn = Transaction.current();

        // The values slot is cleared through the current transaction first, so a new entry starts
        // with hasTotalValues false and the first update seeds it.
        setFieldSlot(null, valuesIndex, txn);
        
        this.valueHolder = valueHolder;
        this.consolidatable = financialValueHolder;
        // Absent levels, transaction type and partner are stored as ID 0.
        this.timeLevelID = timeLevel == null ? 0 : timeLevel.getByteID();
        this.valuationLevelID = valuationLevel == null ? 0 : valuationLevel.getByteID();
        this.displayCurrencyID = displayCurrency == null ? -123 : displayCurrency.getByteID();
        this.transactionTypeID = transactionType == null ? 0 : transactionType.getShortID();
        this.legalEntityPartnerID = legalEntityPartner == null ? 0 : legalEntityPartner.getShortID();
    }

    public FinancialValueHolder getFinancialValueHolder() {
        return consolidatable;
    }

    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    public TimeLevel getTimeLevel() {
        // Looked up through the current SummaRoot each time, so the result depends on the root
        // bound to the calling context.
        return (TimeLevel) SummaRoot.current().getTimeLevelModel().getIndexedIdentifiableManager().getIdentifiable(timeLevelID);
    }

    public ValuationLevel getValuationLevel() {
        return (ValuationLevel) SummaRoot.current().getValuationLevelModel().getIndexedIdentifiableManager().getIdentifiable(valuationLevelID);
    }

    public TransactionType getTransactionType() {
        return (TransactionType) SummaRoot.current().getTransactionTypeModel().getTransactionTypeIndexedIdentifiableManager().getIdentifiable(transactionTypeID);
    }
    
    public short getTransactionTypeID() {
        return this.transactionTypeID;
    }

    public LegalEntityPartner getLegalEntityPartner() {
        return (LegalEntityPartner) SummaRoot.current().getLegalEntityPartnerFacade().getIndexedIdentifiableManager().getIdentifiable(legalEntityPartnerID);
    }

    @Nullable
    public DisplayCurrency getDisplayCurrency() {
        // Returns null for the -123 marker instead of asking the currency facade.
        return displayCurrencyID != -123 ? SummaRoot.current().getCurrencyFacade().getDisplayCurrencyByByteID(displayCurrencyID) : null;
    }

    protected boolean isEmpty() {
        // Empty means either no values slot or an array whose containsValues is false.
        return !hasTotalValues();
    }

    public boolean hasTotalValues() {
        Transaction txn = Transaction.current();

        return getFieldSlot(valuesIndex, txn) != null && ((ImmutableLongArray) getFieldSlot(valuesIndex, txn)).containsValues();
    }

    public void shiftOffset(int delta) {
        Transaction txn = Transaction.current();

        // Example: offset 2 with delta -5 gives -3; the array is then cut with
        // createShorterArray(3) and the offset reset to 0.
        setFieldSlot((Integer) getFieldSlot(offsetIndex, txn) + delta, offsetIndex, txn);

        if ((Integer) getFieldSlot(offsetIndex, txn) < 0) {
            setValues(getValues().createShorterArray(-(Integer) getFieldSlot(offsetIndex, txn)));
            setFieldSlot(0, offsetIndex, txn);
        }

        // If the shift leaves no values, the entry is cleared and removed from its database.
        if (isEmpty()) {
            clear();
        }
    }

    public void clear() {
        Transaction txn = Transaction.current();

        // Clears the series before asking the subclass to remove the entry; the key fields stay
        // set.
        setFieldSlot(null, valuesIndex, txn);
        deleteFromValueDatabase();
    }

    public long getTotalValueAt(Month month) {
        Transaction txn = Transaction.current();

        TimeLevel timeLevel = getTimeLevel();
        // Makes the month relative to the first month of this entry's time level, as computed by
        // Month.subtract; getValue then applies the stored offset.
        int monthOffset = month.subtract(timeLevel.getMonthRange().getFirstMonth());

        return getValues().getValue(monthOffset, (Integer) getFieldSlot(offsetIndex, txn));
    }

    @Override
    public String toString() {
        Transaction txn = Transaction.current();

        return "PersistentValue" +
                "valueHolder=" + valueHolder +
                ", consolidatable=" + consolidatable +
                ", timeLevelID=" + timeLevelID +
                ", valuationLevelID=" + valuationLevelID +
                ", displayCurrencyID=" + displayCurrencyID +
                ", legalEntityPartnerValueProviderID=" + legalEntityPartnerID +
                ", transactionTypeID=" + transactionTypeID +
                ", values=" + getFieldSlot(valuesIndex,txn);
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers only the class, the five IDs and the two holders; values and offset are
        // ignored, so two entries with the same key are equal whatever they store.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AbstractPersistentValue that = (AbstractPersistentValue) o;

        if (displayCurrencyID != that.displayCurrencyID) {
            return false;
        }
        if (legalEntityPartnerID != that.legalEntityPartnerID) {
            return false;
        }
        if (timeLevelID != that.timeLevelID) {
            return false;
        }
        if (transactionTypeID != that.transactionTypeID) {
            return false;
        }
        if (valuationLevelID != that.valuationLevelID) {
            return false;
        }
        if (consolidatable != null ? !consolidatable.equals(that.consolidatable) : that.consolidatable != null) {
            return false;
        }

        return valueHolder != null ? valueHolder.equals(that.valueHolder) : that.valueHolder == null;

    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal entries always hash alike.
        int result = valueHolder != null ? valueHolder.hashCode() : 0;

        result = 31 * result + (consolidatable != null ? consolidatable.hashCode() : 0);
        result = 31 * result + timeLevelID;
        result = 31 * result + valuationLevelID;
        result = 31 * result + displayCurrencyID;
        result = 31 * result + legalEntityPartnerID;
        result = 31 * result + transactionTypeID;

        return result;
    }

    /**
     * Takes a month index already relative to the time level's first month, unlike getTotalValueAt
     * which takes a Month.
     */
    long getValueAt(int month) {
        Transaction txn = Transaction.current();

        return getValues().getValue(month, (Integer) getFieldSlot(offsetIndex, txn));
    }

    TechnicalValueArray getTechnicalValueArray() {
        Transaction txn = Transaction.current();

        // Pairs the result of getArrayClone with the current offset.
        return new TechnicalValueArray(getValues().getArrayClone(), (Integer) getFieldSlot(offsetIndex, txn));
    }
    
    /**
     * Removes this entry from its owning database; called by clear and, when empty, by
     * clearIfEmpty and shiftOffset.
     */
    protected abstract void deleteFromValueDatabase();

    ImmutableLongArray getValues() {
        Transaction txn = Transaction.current();

        // Never returns null: a missing slot yields a fresh empty array, so getTotalValueAt and
        // getValueAt need no null check.
        if (getFieldSlot(valuesIndex,txn) == null) {
            return new ImmutableLongArray();
        } else {
            return (ImmutableLongArray) getFieldSlot(valuesIndex, txn);
        }
    }

    void applyLongArray(LongArray values, boolean setAbsoluteValues) {
        // With nothing stored, the incoming array seeds the series and carries the
        // setAbsoluteValues flag; otherwise absolute mode merges with diff and relative mode with
        // sum, both against the current offset.
        updateValues(values.getOffset(),
                () -> new ImmutableLongArray(values.getArray(), setAbsoluteValues),
                () -> {
                    Transaction txn = Transaction.current();

                    return setAbsoluteValues ?
                            ((ImmutableLongArray) getFieldSlot(valuesIndex, txn)).diff(values, (Integer) getFieldSlot(offsetIndex, txn)) :
                            ((ImmutableLongArray) getFieldSlot(valuesIndex, txn)).sum(values, (Integer) getFieldSlot(offsetIndex, txn));
                });
    }

    void addValues(ImmutableLongArray values, int offset) {
        // An empty entry takes the given array as it is; otherwise the array is summed into the
        // stored one using both offsets.
        updateValues(offset,
                () -> values,
                () -> {
                    Transaction txn = Transaction.current();

                    return ((ImmutableLongArray) getFieldSlot(valuesIndex, txn)).sum(values, offset, (Integer) getFieldSlot(offsetIndex, txn));
                });
    }

    void subtractValues(ImmutableLongArray values, int offset) {
        // An empty entry stores the negated array, so subtracting from nothing gives negative
        // values; otherwise diff merges it.
        updateValues(offset,
                () -> values.neg(),
                () -> {
                    Transaction txn = Transaction.current();

                    return ((ImmutableLongArray) getFieldSlot(valuesIndex, txn)).diff(values, offset, (Integer) getFieldSlot(offsetIndex, txn));
                });
    }
    
    byte getTimeLevelID() {
    	return timeLevelID;
    }
    
    byte getValuationLevelID() {
    	return valuationLevelID;
    }
    
    byte getDisplayCurrencyID() {
    	return displayCurrencyID;
    }

    short getLegalEntityPartnerID() {
        return legalEntityPartnerID;
    }

    int getOffset() {
        Transaction txn = Transaction.current();

        return (Integer) getFieldSlot(offsetIndex, txn);
    }

    void clearIfEmpty() {
        // Unlike clear, leaves the values slot untouched and only removes the entry when it holds
        // no values.
        if (isEmpty()) {
            deleteFromValueDatabase();
        }
    }

    private void setValues(ImmutableLongArray values) {
        Transaction txn = Transaction.current();

        // The slot holds whatever the pool returns for the array, which may be an existing pooled
        // instance rather than the argument.
        setFieldSlot(LNValueStorage.current().putToArrayPoolIfAbsent(values), valuesIndex, txn);
    }

    /**
     * The outside supplier runs only when nothing is stored, the here supplier only when values
     * exist; the here suppliers cast and use the values slot directly, so they rely on that branch
     * choice.
     */
    private void updateValues(int offset, Supplier<ImmutableLongArray> outside, Supplier<ImmutableLongArray> here) {
        Transaction txn = Transaction.current();

        if (!hasTotalValues()) {
            setValues(outside.get());
            // Seeding takes the caller's offset unchanged.
            setFieldSlot(offset,offsetIndex, txn);
        } else {
            setValues(here.get());
            // Merging keeps the smaller offset: stored 3 and incoming 1 give 1.
            setFieldSlot(Math.min((Integer) getFieldSlot(offsetIndex, txn), offset),offsetIndex, txn);
        }
    }

    // Section for LN Interfaces

    public Object _ln_getFieldValue(int index) {
        try {
            // Reads the plain Java fields by slot number; an unknown index throws
            // IllegalStateException, passed through translateException.
            switch (index) {
                case 0:
                    return this.valueHolder;
                case 1:
                    return this.consolidatable;
                case 2:
                    return this.timeLevelID;
                case 3:
                    return this.valuationLevelID;
                case 4:
                    return this.displayCurrencyID;
                case 5:
                    return this.legalEntityPartnerID;
                case 6:
                    return this.transactionTypeID;
                case 7:
                    return this.values;
                case 8:
                    return this.offset;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException ise) {
            throw translateException(ise);
        }
    }

    public void _ln_setFieldValue(int index, Object obj) {
        try {
            // Casts must match the field types: byte for slots 2 to 4, short for 5 and 6, int for
            // 8; a value boxed as another type fails with ClassCastException.
            switch (index) {
                case 0:
                    this.valueHolder = (ValueHolder) obj;
                    break;
                case 1:
                    this.consolidatable = (FinancialValueHolder) obj;
                    break;
                case 2:
                    this.timeLevelID = (byte) obj;
                    break;
                case 3:
                    this.valuationLevelID = (byte) obj;
                    break;
                case 4:
                    this.displayCurrencyID = (byte) obj;
                    break;
                case 5:
                    this.legalEntityPartnerID = (short) obj;
                    break;
                case 6:
                    this.transactionTypeID = (short) obj;
                    break;
                case 7:
                    this.values = (ImmutableLongArray) obj;
                    break;
                case 8:
                    this.offset = (int) obj;
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException ise) {
            throw translateException(ise);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of slots, 0 to 8, handled by the switches below.
        return 9;
    }

    public String _ln_getFieldName(int index) {
        try {
            switch (index) {
                case 0:
                    return "valueHolder";
                case 1:
                    return "consolidatable";
                case 2:
                    return "timeLevelID";
                case 3:
                    return "valuationLevelID";
                case 4:
                    return "displayCurrencyID";
                case 5:
                    return "legalEntityPartnerItemID";
                case 6:
                    return "transactionTypeID";
                case 7:
                    return "values";
                case 8:
                    return "offset";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException ise) {
            throw translateException(ise);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        try {
            // No field of this class is swapped; every valid index returns false.
            switch (index) {
                case 0:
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
                case 6:
                    return false;
                case 7:
                    return false;
                case 8:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException ise) {
            throw translateException(ise);
        }
    }

    //Until here

    //Section for LNCT

    private Object getFieldSlot(int index, Transaction txn) {
        // The index is used unchanged, so change-manager slots share numbering with the _ln_
        // accessors.
        return _ln_getChangeManager(txn).getFieldValue(this, (index + 0), txn);
    }

    private void setFieldSlot(Object value, int index, Transaction txn){
        _ln_getChangeManager(txn).setFieldValue(this, (index + 0), value, txn);
    }

    private Object getSwapFieldSlot(int index, Transaction txn) {
        // Swap slots are numbered after the superclass's field count.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void setSwapFieldSlot(Object value, int index, Transaction txn){
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    //Until here

    @FunctionalInterface
    interface ValueUpdate {
        /**
         * Callback receiving a series with its offset month together with the key parts, extra
         * source data and a value source.
         */
        void execute(ImmutableLongArray values,
                     int offsetMonth,
                     TransactionType transactionType,
                     DisplayCurrency displayCurrency,
                     LegalEntityPartner legalEntityPartner,
                     AdditionalValueSourceDataMap additionalData,
                     ValueSource valueSource);
    }

    static private IllegalStateException translateException(IllegalStateException e) {
        // Returns the exception unchanged, so the _ln_ methods rethrow the original.
        return e;
    }

    public AbstractPersistentValue(LogConstructorElement lce) {
        // Persistence-layer constructor: restores through the superclass and skips the field setup
        // of the main constructor.
        super(lce);
    }

    public AbstractPersistentValue(InstanceConstructorElement ice) {
        super(ice);
    }
}
